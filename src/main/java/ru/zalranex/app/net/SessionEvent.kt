/*
 * Session events: staged progress with percent and samples, a finished report, or a failure
 * reason.
 */
package ru.zalranex.app.net

import ru.zalranex.app.report.Report
import ru.zalranex.app.rules.Sample

sealed interface SessionEvent {
    data class Progress(val stage: Stage, val percent: Int, val samples: List<Sample>) : SessionEvent
    data class Done(val report: Report) : SessionEvent
    data class Failed(val reason: String) : SessionEvent
}
