/*
 * Turns one Measurement into an Assessment. facts() reduces the signal samples, pings, download,
 * DNS and neighbor scan into a Facts record of flags and thresholds. evaluate() picks a Verdict
 * from those flags, then builds a summary line, a list of observations and a list of advice from
 * the same Facts. The order of checks matters: Wi-Fi trouble is tested before trouble past the
 * router, so a bad local link wins even when the internet side also looks bad. advice() and
 * findings() only read Measurement and Facts and keep no state between calls. signalWord and
 * bandName are formatters shared by both text builders.
 */
package ru.zalranex.app.rules

import ru.zalranex.app.net.Channels
import ru.zalranex.app.net.Stats

/**
 * Правила: факты → вывод → список рекомендаций.
 */
object RulesEngine {

    /**
     * Facts is computed once and passed to every step, so the verdict, summary, findings and
     * advice all rest on the same thresholds.
     */
    fun evaluate(m: Measurement): Assessment {
        val f = facts(m)
        // без сигнала или без единого замера до сети выводов не делаем
        val sufficient = f.rssiMedian != null && !(m.gateway == null && m.server == null && m.download == null)
        // The branch order is a priority. wifiBad is tested before wanBad, so a case where both
        // are true ends as WIFI_PROBLEM. Two marginal sides together also count as a Wi-Fi
        // problem, while a single marginal side stays OK.
        val verdict = when {
            !sufficient -> Verdict.INSUFFICIENT
            f.wifiBad -> Verdict.WIFI_PROBLEM
            f.wanBad -> Verdict.BEYOND_ROUTER
            f.wifiMarginal && f.wanMarginal -> Verdict.WIFI_PROBLEM
            else -> Verdict.OK
        }
        // Within one verdict, the first matching flag picks the wording, so for WIFI_PROBLEM the
        // marginal-Wi-Fi text takes precedence over the bad-WAN text.
        val summary = when (verdict) {
            Verdict.INSUFFICIENT -> "Не удалось собрать достаточно замеров, чтобы делать выводы"
            Verdict.WIFI_PROBLEM -> when {
                f.wifiMarginal -> "Wi-Fi слабоват, и это мешает оценить всё остальное"
                f.wanBad -> "Связь с роутером плохая; к участку за роутером тоже есть вопросы"
                else -> "Связь телефона с роутером плохая — до провайдера претензия не доходит"
            }
            Verdict.BEYOND_ROUTER -> "До роутера всё хорошо, а дальше нет: линия провайдера, " +
                "тариф или сам роутер"
            Verdict.OK -> when {
                f.wifiMarginal -> "Всё работает, но Wi-Fi можно улучшить"
                f.wanMarginal -> "Wi-Fi в порядке; до интернета скорость или задержка средние"
                else -> "Связь с роутером хорошая, интернет за роутером отвечает нормально"
            }
        }
        // The verdict goes into advice() only to decide whether the WAN or the Wi-Fi advice comes
        // first.
        return Assessment(verdict, summary, f, findings(m, f), advice(m, f, verdict))
    }

    // ---- факты -------------------------------------------------------

    fun facts(m: Measurement): Facts {
        // Median, min and max all come from the same per-sample RSSI list; an empty list gives a
        // null median, null min and max, and a swing of 0.
        val rssi = m.samples.map { it.rssi }
        val median = Stats.medianInt(rssi)
        val rssiMin = rssi.minOrNull()
        val rssiMax = rssi.maxOrNull()
        val swing = if (rssiMin != null && rssiMax != null) rssiMax - rssiMin else 0
        // A spread of 20 dB or more between the weakest and strongest sample marks the signal
        // unstable; for example, samples from -50 to -72 give a swing of 22.
        val unstable = swing >= Thresholds.UNSTABLE_SWING_DB

        val freq = m.frequencyMhz
        // Without a known frequency, band is UNKNOWN, channel is null and dfs is false, which
        // turns off all channel-based advice later on.
        val band = freq?.let { Channels.band(it) } ?: Band.UNKNOWN
        val channel = freq?.let { Channels.channel(it) }
        val dfs = freq != null && Channels.isDfs(freq)

        // Чужие сети мешают, только если перекрывают нашу полосу
        val myRange = freq?.let { Channels.occupied(it, m.widthMhz ?: 20, m.centerFreqMhz) }
        val overlapping = if (myRange == null) emptyList()
            else m.neighbors.filter {
                !it.sameSsid && !it.sameRouter &&
                Channels.overlaps(myRange, Channels.occupied(it.frequencyMhz, it.widthMhz, it.centerFreqMhz))
            }
        // Only overlapping neighbors at -75 dBm or stronger count as strong.
        val overlappingStrong = overlapping.filter { it.level >= Thresholds.NEIGHBOR_STRONG }
        // Занятый канал: много сильных соседей в нашей полосе (на 2,4 ГГц — или просто много соседей)
        val congested = when (band) {
            // On 2.4 GHz, either three strong overlapping neighbors or six overlapping ones of any
            // level make the channel congested; on 5 and 6 GHz, two strong ones are enough.
            Band.B24 -> overlappingStrong.size >= Thresholds.CO_CHANNEL_CROWDED_FROM || overlapping.size >= Thresholds.OVERLAP_CROWDED_FROM
            Band.B5, Band.B6 -> overlappingStrong.size >= 2
            else -> false
        }

        // занятые полосы чужих сетей в диапазоне вместе с их уровнем
        fun rangesIn(b: Band): List<Pair<IntRange, Int>> = m.neighbors
            .filter { Channels.band(it.frequencyMhz) == b && !it.sameSsid && !it.sameRouter }
            .map { Channels.occupied(it.frequencyMhz, it.widthMhz, it.centerFreqMhz) to it.level }

        // лучший канал ищем, только если соседи известны
        val best24 = if (m.neighborsKnown && (band == Band.B24 || rangesIn(Band.B24).isNotEmpty()))
            // The best-channel search runs only after a neighbor scan, and only if we are on that
            // band or foreign networks exist there. The current channel is passed only when we are
            // on that band. rangesIn leaves out own-network points, so they never count against a
            // channel.
            Channels.best24(rangesIn(Band.B24), if (band == Band.B24) channel else null) else null
        val best5 = if (m.neighborsKnown && (band == Band.B5 || rangesIn(Band.B5).isNotEmpty()))
            Channels.best5(rangesIn(Band.B5), if (band == Band.B5) channel else null) else null

        // точки своей сети: то же имя или тот же роутер
        val ownAps = m.neighbors.filter { it.sameSsid || it.sameRouter }
        // Own points are narrowed to the current band; the strongest level among them feeds the
        // sticky-AP check, and any own point on 5 or 6 GHz tells advice() that a 5 GHz network
        // exists.
        val ownApsSame = ownAps.filter { Channels.band(it.frequencyMhz) == band }
        val ownStrongestSame = ownApsSame.maxOfOrNull { it.level }
        val ownOn5 = ownAps.any {
            val b = Channels.band(it.frequencyMhz)
            b == Band.B5 || b == Band.B6
        }

        // gw is true only when a gateway ping exists and answered. gwBad needs an answer plus any
        // of: average over 60 ms, loss of 5% or more, or jitter over 20 ms. gwGood needs average
        // ≤30 ms, loss <1% and jitter ≤15 ms, so values in between are neither good nor bad.
        val gw = m.gateway?.answered == true
        val gwBad = m.gateway != null && m.gateway.answered &&
            (m.gateway.avgMs > Thresholds.LAN_BAD_ABOVE || m.gateway.lossPct >= Thresholds.LOSS_BAD_FROM ||
                m.gateway.jitterMs > Thresholds.LAN_JITTER_BAD_ABOVE)
        // без ответа шлюза плохим его не считаем
        val gwGood = m.gateway == null || !m.gateway.answered ||
            (m.gateway.avgMs <= Thresholds.LAN_OK && m.gateway.lossPct < Thresholds.LOSS_CLEAN_BELOW &&
                m.gateway.jitterMs <= Thresholds.LAN_JITTER_OK)
        val srvOk = m.server?.answered == true
        // wanDelta is the server average minus the gateway average, and exists only when both
        // answered; for example, gateway 5 ms and server 170 ms give 165.
        val wanDelta = if (gw && srvOk) m.server!!.avgMs - m.gateway!!.avgMs else null
        // интернет доказан удачной загрузкой или ответом сервера без больших потерь
        val internetProven = m.download?.ok == true || (srvOk && m.server!!.lossPct < 50)

        // A null dnsOk does not make DNS bad, but a reply slower than 1000 ms does. dnsSlow covers
        // the band from just above 300 ms up to and including 1000 ms.
        val dnsBad = m.dnsOk == false || (m.dnsMs != null && m.dnsMs > Thresholds.DNS_BAD_ABOVE)
        val dnsSlow = m.dnsMs != null && m.dnsMs > Thresholds.DNS_WARN_ABOVE && m.dnsMs <= Thresholds.DNS_BAD_ABOVE

        // Any one condition makes Wi-Fi bad: median below -76, a bad gateway, a link rate of 1–19
        // Mbit/s, own-channel utilization of 70% or more, or an unstable signal with loss to an
        // answering gateway. A link rate below 1 is not counted here.
        val wifiBad = (median != null && median < Thresholds.RSSI_BAD_BELOW) || gwBad ||
            m.linkTxMbps in 1 until Thresholds.LINK_VERY_LOW ||
            (m.ownUtilizationPct != null && m.ownUtilizationPct >= Thresholds.UTIL_BAD_FROM) ||
            (unstable && gw && m.gateway!!.lossPct > 0)
        // wifiGood needs all of these: median at least -70, a good gateway, a link rate that is
        // negative or at least 50, utilization unknown or under 50%, and a stable signal. A zero
        // link rate fails this test.
        val wifiGood = median != null && median >= Thresholds.RSSI_CLEAN_FROM && gwGood &&
            (m.linkTxMbps < 0 || m.linkTxMbps >= Thresholds.LINK_CLEAN_FROM) &&
            (m.ownUtilizationPct == null || m.ownUtilizationPct < Thresholds.UTIL_WARN_FROM) && !unstable

        // No internet only when neither the download nor the server proved it, the system has not
        // validated the network, and there is no captive portal.
        val noInternet = !internetProven && !m.validated && !m.captivePortal
        // половина канальной скорости — столько Wi-Fi может отдать на деле
        val halfLink = if (m.linkTxMbps > 0) m.linkTxMbps * 0.5 else null
        // The download blames the WAN only when it succeeded and notWifiBottleneck holds. With
        // halfLink 100, a 40 Mbit/s download qualifies (80 < 100) while 60 does not; with a null
        // halfLink, any successful download with good Wi-Fi qualifies.
        val downloadBlamesWan = m.download != null && m.download.ok &&
            notWifiBottleneck(wifiBad, gwGood, halfLink, m.download.mbps)
        // загрузка не удалась, хотя Wi-Fi и роутер в порядке
        val downloadFailedBeyond = m.download != null && !m.download.ok && !wifiBad && gwGood

        // Other WAN-bad triggers are a blamed download under 5 Mbit/s, a delta over 150 ms, a
        // clean gateway with 5% or more server loss, or bad DNS while the gateway is good.
        val wanBad = noInternet || downloadFailedBeyond ||
            (downloadBlamesWan && m.download!!.mbps < Thresholds.DOWNLOAD_BAD_BELOW) ||
            (wanDelta != null && wanDelta > Thresholds.WAN_DELTA_BAD) ||
            (gw && srvOk && m.gateway!!.lossPct < Thresholds.LOSS_CLEAN_BELOW && m.server!!.lossPct >= Thresholds.LOSS_BAD_FROM) ||
            (dnsBad && gwGood)
        // wanMarginal is never set together with wanBad. Its triggers are a delta over 80 ms (e.g.
        // 100), a blamed download under 20 Mbit/s, or slow DNS.
        val wanMarginal = !wanBad && ((wanDelta != null && wanDelta > Thresholds.WAN_DELTA_WARN) ||
            (downloadBlamesWan && m.download!!.mbps < Thresholds.DOWNLOAD_LOW_BELOW) || dnsSlow)

        // HIGH needs a gateway answer, a server answer or successful download, and a neighbor
        // scan. LOW applies when the gateway gave no answer and no download was attempted.
        // Everything else is MEDIUM.
        val confidence = when {
            gw && (srvOk || m.download?.ok == true) && m.neighborsKnown -> Confidence.HIGH
            !gw && m.download == null -> Confidence.LOW
            else -> Confidence.MEDIUM
        }

        // Facts is built by position, so this argument order must match its constructor; swapping
        // two adjacent Booleans would still compile but silently change their meaning.
        return Facts(
            median, rssiMin, rssiMax, swing, unstable,
            band, channel, dfs,
            overlapping.size, overlappingStrong.size, overlapping.maxOfOrNull { it.level },
            congested, best24, best5,
            ownApsSame.size, ownStrongestSame, ownOn5,
            gw, gwGood, gwBad, srvOk, wanDelta, internetProven,
            downloadBlamesWan, downloadFailedBeyond,
            wifiGood, wifiBad, wanBad, wanMarginal,
            confidence
        )
    }

    // Загрузка упирается не в Wi-Fi: связь с роутером в порядке, а поток заметно ниже возможностей канала.
    private fun notWifiBottleneck(
        wifiBad: Boolean,
        gatewayGood: Boolean,
        halfLinkMbps: Double?,
        downloadMbps: Double
    ): Boolean = !wifiBad && gatewayGood && (halfLinkMbps == null || downloadMbps * 2 < halfLinkMbps)

    // ---- рекомендации --------------------------------------------------

    private fun advice(m: Measurement, f: Facts, verdict: Verdict): List<Advice> {
        // Wi-Fi и сам роутер
        val wifi = mutableListOf<Advice>()
        // участок за роутером: идёт первым, когда вердикт «за роутером»
        val wan = mutableListOf<Advice>()
        // всегда в конце
        val tail = mutableListOf<Advice>()
        val median = f.rssiMedian

        // Repeats the noInternet condition from facts(), read from the raw fields.
        if (!f.internetProven && !m.validated && !m.captivePortal) {
            wan += Advice(AdviceId.NO_INTERNET, "Телефон подключён к роутеру, но интернета через него нет. " +
                "Проверьте, вставлен ли кабель провайдера и горит ли на роутере значок интернета, " +
                "и перезагрузите роутер. Если не помогло — проблема на стороне провайдера.")
        }
        if (m.captivePortal) {
            wan += Advice(AdviceId.CAPTIVE_PORTAL, "Сеть требует входа через браузер — это гостевая или " +
                "общественная сеть, а не ваш домашний роутер. Проверьте, к той ли сети подключён телефон.")
        }
        // Skipped under a captive portal, since that advice already explains why Wi-Fi is not the
        // default route.
        if (!m.wifiIsDefault && !m.captivePortal) {
            // интернет идёт мимо Wi-Fi
            wan += Advice(AdviceId.WIFI_NOT_DEFAULT, "Телефон считает эту сеть непригодной и выходит в интернет " +
                "через мобильную связь. Обычно так бывает, когда за роутером интернета нет.")
        }
        // Uses the 80 ms marginal threshold, so this advice appears for both marginal and bad
        // delay past the router.
        if (f.wanDeltaMs != null && f.wanDeltaMs > Thresholds.WAN_DELTA_WARN && m.gateway != null && m.server != null) {
            wan += Advice(AdviceId.WAN_LATENCY, "До роутера ${Fmt.ms(m.gateway.avgMs)}, а до сервера в " +
                "интернете ${Fmt.ms(m.server.avgMs)}. Задержка появляется за роутером — на линии " +
                "провайдера, а не в Wi-Fi.")
        }
        // Mirrors the loss condition of wanBad: a gateway with under 1% loss while 5% or more is
        // lost to the server.
        if (f.gatewayAnswered && f.serverAnswered &&
            m.gateway!!.lossPct < Thresholds.LOSS_CLEAN_BELOW && m.server!!.lossPct >= Thresholds.LOSS_BAD_FROM
        ) {
            wan += Advice(AdviceId.WAN_LOSS, "Роутер отвечает без потерь, а до сервера в интернете " +
                "теряется ${Fmt.pct(m.server.lossPct)} пакетов. Это потери на линии провайдера.")
        }
        // Fires below 20 Mbit/s, which covers both the bad (<5) and the marginal WAN download
        // cases.
        if (f.downloadBlamesWan && m.download != null && m.download.mbps < Thresholds.DOWNLOAD_LOW_BELOW) {
            wan += Advice(AdviceId.WAN_SLOW, "Связь с роутером позволяет больше, а из интернета качается " +
                "${Fmt.mbps(m.download.mbps)}. Узкое место за роутером: тариф, кабель провайдера или его сеть.")
        }
        // Any DNS time over 300 ms, including one over 1000 ms, gives this advice as long as the
        // gateway is good.
        if (m.dnsMs != null && m.dnsMs > Thresholds.DNS_WARN_ABOVE && f.gatewayGood) {
            wan += Advice(AdviceId.DNS_SLOW, "Медленно отвечает DNS (${m.dnsMs} мс): страницы будут " +
                "открываться с задержкой даже при нормальной скорости. В настройках роутера укажите " +
                "DNS провайдера или публичные — 77.88.8.8 либо 8.8.8.8.")
        }

        // The -72 threshold is stricter than the -76 used for wifiBad, so a middling signal can
        // get this advice under an OK verdict.
        if (median != null && median <= Thresholds.RSSI_MOVE_CLOSER) {
            wifi += Advice(AdviceId.MOVE_CLOSER, "Сигнал ${signalWord(median)} (${Fmt.dbm(median)}). " +
                "Подойдите ближе к роутеру или переставьте его: выше, открыто, дальше от стен, зеркал, " +
                "металла и микроволновки. Через две капитальные стены сигнал почти всегда такой.")
        }
        // Uses the same 20 dB unstable flag as facts(), and shows the observed range.
        if (f.unstable && f.rssiMin != null && f.rssiMax != null) {
            wifi += Advice(AdviceId.UNSTABLE_SIGNAL, "Сигнал скачет: за проверку от ${Fmt.dbm(f.rssiMin)} " +
                "до ${Fmt.dbm(f.rssiMax)}. Так бывает от микроволновки, людей между телефоном и " +
                "роутером или помех от соседей.")
        }
        val ownStrongest = f.strongestOwnApLevel
        // For example, an own point at -55 while the median is -70 gives a 15 dB gap, which clears
        // the 10 dB trigger.
        if (median != null && ownStrongest != null && ownStrongest - median >= Thresholds.STICKY_ADVANTAGE_DB) {
            // рядом более сильная точка своей сети, но телефон не переключается
            wifi += Advice(AdviceId.STICKY_AP, "Рядом есть точка вашей же сети с сигналом " +
                "${Fmt.dbm(ownStrongest)} против ваших ${Fmt.dbm(median)}, но телефон " +
                "держится за дальнюю. Выключите и снова включите Wi-Fi на телефоне — он перецепится " +
                "к ближней."
            )
        }
        // The repeater guess needs a strong signal (≥-67), a bad gateway, and another own point on
        // the same band.
        val repeater = f.ownApsSameBand > 0 && median != null && median >= Thresholds.RSSI_GOOD && f.gatewayBad
        if (repeater) {
            wifi += Advice(AdviceId.REPEATER_HINT, "Сигнал сильный, а роутер отвечает плохо — похоже, " +
                "телефон подключён к репитеру, а не к самому роутеру. Репитер примерно вдвое режет " +
                "скорость: переставьте его ближе к роутеру или подключитесь к основной сети.")
        }
        // Reboot advice never appears together with the repeater hint and needs an even stronger
        // signal, -60 or better.
        if (!repeater && median != null && median >= -60 && f.gatewayBad && m.gateway != null) {
            wifi += Advice(AdviceId.REBOOT_ROUTER, "Сигнал отличный, а роутер отвечает с задержкой " +
                "${Fmt.ms(m.gateway.avgMs)} и потерями ${Fmt.pct(m.gateway.lossPct)} — он " +
                "перегружен или завис. Выключите его на десять секунд и включите снова.")
        }
        // && binds tighter than ||, so this reads as utilization ≥50% or station count ≥20, with
        // each side guarding its own null.
        if (m.ownUtilizationPct != null && m.ownUtilizationPct >= Thresholds.UTIL_WARN_FROM ||
            m.ownStationCount != null && m.ownStationCount >= Thresholds.STATIONS_CROWDED_FROM
        ) {
            // When only the station count triggered the advice, the utilization text falls back to
            // a generic word.
            val busy = m.ownUtilizationPct?.let { "занят на $it %" } ?: "загружен"
            val stations = m.ownStationCount?.let { " Устройств на роутере: $it." } ?: ""
            wifi += Advice(AdviceId.ROUTER_BUSY, "Канал роутера $busy.$stations Кто-то рядом качает " +
                "или смотрит видео, либо мешают соседи на том же канале.")
        }
        // Needs a 2.4 GHz link, a phone that supports 5 GHz, and some own point seen on 5 or 6
        // GHz.
        if (f.band == Band.B24 && m.phone5GHz && f.ownNetworkOn5GHz) {
            wifi += Advice(AdviceId.SWITCH_TO_5GHZ, "Подключитесь к сети 5 ГГц: сейчас телефон на " +
                "2,4 ГГц, где больше помех и ниже скорость. У вашего роутера диапазон 5 ГГц есть — " +
                "обычно это сеть с тем же именем и окончанием «5G».")
        }
        if (f.band == Band.B24 && !m.phone5GHz) {
            wifi += Advice(AdviceId.PHONE_NO_5GHZ, "Телефон не поддерживает 5 ГГц, и ему доступен " +
                "только загруженный диапазон 2,4 ГГц. Это ограничение телефона, а не роутера и не провайдера.")
        }

        // канал: переносим, только если другой канал заметно свободнее текущего
        val channel = f.channel
        // Only 2.4 and 5 GHz have a best-channel search; 6 GHz and unknown bands get no target.
        val target = when (f.band) {
            Band.B24 -> f.best24
            Band.B5 -> f.best5
            else -> null
        }
        // The check below treats a lower score as freer: a move is advised only when the current
        // channel's score exceeds the target's by 3 or more, e.g. 7 against 3. A missing entry for
        // the current channel counts as 0.
        val ownScore = if (target != null && channel != null) target.scores[channel] ?: 0 else 0
        val changeChannel = f.congested && target != null && channel != null && target.channel != channel &&
            ownScore - target.score >= 3
        if (changeChannel) {
            when (f.band) {
                Band.B24 -> wifi += Advice(AdviceId.CHANGE_CHANNEL_24, "Переведите роутер на канал " +
                    "${target.label}: там ${if (target.free) "сейчас пусто" else "заметно свободнее"}, " +
                    "а на вашем $channel-м рядом ${Fmt.networks(f.overlapping)}. Настройка в роутере: " +
                    "«Беспроводная сеть» → «Канал». На 2,4 ГГц имеет смысл только 1, 6 или 11 — " +
                    "остальные накладываются на соседние и мешают всем.")
                // On a DFS channel no CHANGE_CHANNEL_5 is added here; the DFS branch further down
                // gives channel advice instead.
                Band.B5 -> if (!f.dfs) wifi += Advice(AdviceId.CHANGE_CHANNEL_5, "На 5 ГГц переведите " +
                    "роутер на канал ${target.label}: рядом с вашим $channel-м стоит ${Fmt.networks(f.overlapping)}. " +
                    "Настройка в роутере: «Беспроводная сеть 5 ГГц» → «Канал».")
                else -> {}
            }
        }
        // Unknown width is taken as 20, so this needs a known width of 40 or more and at least
        // three overlapping networks; the message then prints that known width.
        if (f.band == Band.B24 && (m.widthMhz ?: 20) >= 40 && f.overlapping >= 3) {
            wifi += Advice(AdviceId.SET_20MHZ, "На 2,4 ГГц поставьте ширину канала 20 МГц: сейчас " +
                "${m.widthMhz} МГц, а широкий канал при соседях ловит больше помех и работает хуже, " +
                "а не лучше.")
        }
        // When there is congestion but no channel move, a general note is added, and escape
        // chooses at most one extra hint for it.
        if (f.congested && !changeChannel) { // смену канала не советовали
            val escape = when {
                f.band == Band.B24 && m.phone5GHz && f.ownNetworkOn5GHz -> " Надёжнее всего уйти " +
                    "на 5 ГГц: там каналов больше и они шире разнесены."
                f.band == Band.B24 && m.phone5GHz -> " Если роутер умеет 5 ГГц, включите этот " +
                    "диапазон — там свободнее."
                // Unknown width counts as 0 here, so there is no narrowing hint without a known
                // width of 80 MHz or more.
                f.band != Band.B24 && (m.widthMhz ?: 0) >= 80 -> " Попробуйте сузить канал до 40 МГц: " +
                    "широкая полоса захватывает больше соседей сразу."
                else -> ""
            }
            wifi += Advice(AdviceId.MANY_NEIGHBORS, "Вокруг вас ${Fmt.networks(f.overlapping)} " +
                "на вашем и соседних каналах — эфир занят.$escape")
        }
        // Suggests best5 when the 5 GHz search ran, and otherwise falls back to fixed channel
        // ranges.
        if (f.dfs && f.channel != null) {
            val best5 = f.best5
            val hint = if (best5 == null) "Выберите канал из 36–48 или 149–161."
                       else "Поставьте канал ${best5.label}."
            wifi += Advice(AdviceId.AVOID_DFS, "Роутер стоит на канале ${f.channel} — это канал с " +
                "радаром (DFS): при появлении сигнала радара роутер обязан замолчать и сменить " +
                "канал сам, а часть телефонов такие каналы вовсе не видит. $hint")
        }
        // When neither standard is LEGACY, the only flag raised is an AC-or-newer router linked at
        // N. Otherwise at least one side is LEGACY and the old-standard advice applies.
        if (m.linkStd != WifiStd.LEGACY && m.apStd != WifiStd.LEGACY) {
            if (m.apStd.rank >= WifiStd.AC.rank && m.linkStd == WifiStd.N) {
                wifi += Advice(AdviceId.PHONE_OLD_STANDARD, "Роутер поддерживает ${m.apStd.label}, " +
                    "а телефон подключился по ${m.linkStd.label}. Это возможности телефона, " +
                    "выше их не поднять.")
            }
        } else {
            // The label uses the link standard unless it is UNKNOWN, in which case it uses the
            // router's.
            val std = if (m.linkStd != WifiStd.UNKNOWN) m.linkStd else m.apStd
            wifi += Advice(AdviceId.OLD_STANDARD, "Соединение идёт по старому стандарту (${std.label}) — " +
                "скорость ограничена им, а не тарифом. В настройках роутера включите смешанный режим " +
                "(b/g/n или n/ac/ax); роутеру старше семи-восьми лет пора на замену.")
        }
        // A link rate of 1–53 Mbit/s with a good signal (≥-67) points to interference or router
        // settings rather than distance.
        if (m.linkTxMbps in 1 until Thresholds.LINK_LOW && median != null && median >= Thresholds.RSSI_GOOD) {
            wifi += Advice(AdviceId.LINK_SPEED_LOW, "Скорость соединения с роутером низкая " +
                "(${m.linkTxMbps} Мбит/с) при хорошем сигнале — это помехи или ограничение в " +
                "настройках роутера. Перезагрузите роутер, а если повторится — смените канал.")
        }
        // Placed in the tail so it always follows all the Wi-Fi and WAN advice.
        if (!m.neighborsKnown) tail += Advice(AdviceId.NEIGHBORS_UNKNOWN, "Соседние сети не видны: " +
            "нет доступа к местоположению или выключена геолокация. Разрешите и проверьте ещё раз — " +
            "тогда станет видно, мешают ли соседи.")

        // A BEYOND_ROUTER verdict moves the WAN advice ahead of the Wi-Fi advice.
        val ordered = if (verdict == Verdict.BEYOND_ROUTER) wan + wifi else wifi + wan
        // take(MAX_ADVICE) trims from the end, so when eight or more earlier items exist, the tail
        // advice is the first to be dropped.
        return (ordered + tail).take(Thresholds.MAX_ADVICE) // не больше восьми советов
    }

    // ---- списки «что мы видим» --------------------------------------------------------

    private fun findings(m: Measurement, f: Facts): List<String> {
        val out = mutableListOf<String>()
        if (f.rssiMedian != null) {
            // The min–max range is shown only when the swing is over 2 dB.
            val swing = if (f.rssiMin != null && f.rssiMax != null && f.swingDb > 2)
                " (от ${f.rssiMin} до ${f.rssiMax})" else ""
            out += "Сигнал: ${Fmt.dbm(f.rssiMedian)}, ${signalWord(f.rssiMedian)}$swing"
        }
        // bandName returns null for UNKNOWN, which drops the whole connection line; inside it,
        // listOfNotNull skips any unknown part.
        bandName(f.band)?.let { out += "Соединение: " + listOfNotNull(it,
            f.channel?.let { ch -> "канал $ch" + if (f.dfs) " (DFS)" else "" },
            m.widthMhz?.let { w -> "$w МГц" },
            if (m.linkStd != WifiStd.UNKNOWN) m.linkStd.label else null
        ).joinToString(", ") }
        // The link rate is shown only when positive, and the receive rate is added only when it is
        // positive too.
        if (m.linkTxMbps > 0) {
            val rx = if (m.linkRxMbps > 0) " (от роутера ${m.linkRxMbps})" else ""
            out += "Скорость связи с роутером: ${m.linkTxMbps} Мбит/с$rx"
        }
        if (m.gateway != null) out += "До роутера: ${pingLine(m.gateway)}"
        if (m.server != null) out += "До интернета: ${pingLine(m.server)}"
        if (m.download != null) {
            out += if (m.download.ok) "Скорость из интернета: ${Fmt.mbps(m.download.mbps)}"
                   else "Скорость из интернета: замерить не удалось"
        }
        // When dnsMs exists but dnsOk is not true, whether false or null, the line reports that
        // DNS did not answer.
        if (m.dnsMs != null) out += if (m.dnsOk == true) "Отклик DNS: ${m.dnsMs} мс"
                                    else "DNS не ответил"
        if (m.neighborsKnown) {
            val strongest = f.strongestNeighborLevel
            val pad = if (strongest != null) ", сильнейшая " + Fmt.dbm(strongest) else ""
            // The first figure counts every scanned foreign network; the second counts only those
            // overlapping our band.
            out += "Чужих сетей рядом: ${m.neighbors.count { !it.sameSsid && !it.sameRouter }}, на вашей полосе ${f.overlapping}$pad"
        } else out += "Соседние сети не видны: нет доступа к местоположению"
        m.ownUtilizationPct?.let { util ->
            val stations = m.ownStationCount?.let { ", устройств $it" } ?: ""
            out += "Занятость канала по данным роутера: $util %$stations"
        }
        // The count shown is one more than ownApsSameBand.
        if (f.ownApsSameBand > 0) {
            out += "Точек вашей сети рядом: ${f.ownApsSameBand + 1} — mesh или репитер"
        }
        return out
    }

    private fun pingLine(p: PingFact): String {
        // An unanswered probe returns early with only the probe count, and no latency or loss
        // figures.
        if (!p.answered) return "не ответил (${p.sent} проб)"
        val loss = when {
            p.lossPct > 0 -> "потери ${Fmt.pct(p.lossPct)}"
            else -> "без потерь"
        }
        // A "tcp" method adds a TCP suffix; any other method adds nothing.
        val tcp = if (p.method == "tcp") ", по TCP" else ""
        return "${Fmt.ms(p.avgMs)}, разброс ${Fmt.ms(p.jitterMs)}, $loss (${p.sent} проб)$tcp"
    }

    /**
     * Each branch is a lower bound checked top-down; for example, -70 fails -67 but passes -75,
     * giving "средний".
     */
    fun signalWord(rssi: Int): String = when {
        rssi >= Thresholds.RSSI_EXCELLENT -> "отличный"
        rssi >= Thresholds.RSSI_GOOD -> "хороший"
        rssi >= Thresholds.RSSI_FAIR -> "средний"
        rssi >= Thresholds.RSSI_WEAK -> "слабый"
        else -> "очень слабый"
    }

    /**
     * UNKNOWN gives null, which findings uses to skip the connection line.
     */
    fun bandName(band: Band): String? = when (band) {
        Band.B24 -> "2,4 ГГц"
        Band.B5 -> "5 ГГц"
        Band.B6 -> "6 ГГц"
        Band.UNKNOWN -> null
    }
}
