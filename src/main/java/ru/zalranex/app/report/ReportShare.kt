package ru.zalranex.app.report

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent

/** Отправка отчёта через системное меню «Поделиться» и копирование в буфер обмена. */
object ReportShare {

    /** Открывает выбор приложения; false, если отчёт некому принять. */
    fun share(context: Context, report: Report): Boolean {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, report.subject())
            .putExtra(Intent.EXTRA_TEXT, report.toText())
        if (send.resolveActivity(context.packageManager) == null) return false
        val chooser = Intent.createChooser(send, "Отправить отчёт")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return runCatching { context.startActivity(chooser) }.isSuccess
    }

    fun copy(context: Context, report: Report): Boolean {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            ?: return false
        return runCatching {
            clipboard.setPrimaryClip(ClipData.newPlainText(report.subject(), report.toText()))
        }.isSuccess
    }
}
