package ru.zalranex.app.net

import ru.zalranex.app.rules.Band

/** Каналы WiFi и их пересечения — для подбора канала с наименьшей помехой. */
object Channels {

    fun band(freqMhz: Int): Band = when (freqMhz) {
        in 2400..2500 -> Band.B24
        in 4900..5895 -> Band.B5
        in 5896..7125 -> Band.B6
        else -> Band.UNKNOWN
    }

    /** Номер канала по частоте. */
    fun channel(freqMhz: Int): Int? = when (band(freqMhz)) {
        // Channel 14 sits off the 5 MHz grid. Example: 2437 gives (2437-2407)/5 = 6.
        Band.B24 -> if (freqMhz == 2484) 14 else (freqMhz - 2407) / 5
        Band.B5  -> (freqMhz - 5000) / 5
        // 5935 lies below the 5950 base, so channel 2 is special-cased.
        Band.B6  -> if (freqMhz == 5935) 2 else (freqMhz - 5950) / 5
        Band.UNKNOWN -> null
    }

    /** Канал попадает в DFS-диапазоны (52–64 и 100–144). */
    fun isDfs(freqMhz: Int): Boolean {
        if (band(freqMhz) != Band.B5) return false
        val ch = channel(freqMhz) ?: return false
        return ch in 52..64 || ch in 100..144
    }

    /** Занятый диапазон частот точки: по реальной ширине канала и центральной частоте,
     * если они известны, иначе по классическим 20 МГц вокруг основной частоты. */
    fun occupied(freqMhz: Int, widthMhz: Int, centerFreqMhz: Int): IntRange {
        // Zero or negative width or centre means unknown, so it falls back to 20 MHz around the
        // primary frequency.
        val w = if (widthMhz > 0) widthMhz else 20
        val c = if (centerFreqMhz > 0) centerFreqMhz else freqMhz
        // Example: width 40 and centre 5190 give 5170..5210.
        return (c - w / 2)..(c + w / 2)
    }

    /**
     * Ranges are closed, so touching edges overlap. Channel 36 (5170..5190) and channel 40
     * (5190..5210) count as interfering.
     */
    fun overlaps(a: IntRange, b: IntRange): Boolean = a.first <= b.last && b.first <= a.last

    /** Вес влияния соседа по уровню сигнала: ближе — громче → сильнее мешает. */
    fun weight(level: Int): Int = when {
        level > -65  -> 4   // очень близко
        level > -75  -> 3
        level > -85  -> 2
        else         -> 1   // далеко, слабая помеха
    }

    data class Pick(
        /** Номер канала. */
        val channel: Int,
        /** Центральная частота канала, МГц. */
        val frequencyMhz: Int,
        /** Суммарный вес помех на этом канале (0 — свободно). */
        val score: Int,
        /** Помехи всех кандидатов — чтобы было с чем сравнить. */
        val scores: Map<Int, Int>,
    ) {
        val free: Boolean get() = score == 0
        val label: String get() = "$channel ($frequencyMhz МГц)"
    }

    /**
     * Оценка помех каждого кандидатного канала: число пересекающихся соседей и сумма их весов.
     * Сосед пересекается с каналом, если их занятые диапазоны встречаются.
     */
    fun load(
        candidates: Map<Int, Int>,                                 // канал -> центральная частота
        neighbors: List<Pair<IntRange, Int>>,                      // (занятый диапазон, уровень сигнала)
    ): Map<Int, Pair<Int, Int>> {
        val out = LinkedHashMap<Int, Pair<Int, Int>>()
        for ((ch, freq) in candidates) {
            // Candidates are always scored as 20 MHz around their own frequency, whatever width
            // the neighbour uses.
            val cRange = occupied(freq, 20, 0)
            val affecting = neighbors.filter { overlaps(cRange, it.first) }
            // The pair is (number of overlapping neighbours, sum of their weights).
            out[ch] = affecting.size to affecting.sumOf { weight(it.second) }
        }
        return out
    }

    /**
     * Выбирает оптимальный канал в диапазоне.
     * При равном минимуме помех оставляет текущий канал, иначе берёт наименьший номер.
     */
    private fun pick(
        candidates: Map<Int, Int>,
        neighbors: List<Pair<IntRange, Int>>,
        current: Int?,
    ): Pick {
        val scores = LinkedHashMap<Int, Int>()
        for ((ch, freq) in candidates) {
            val cRange = occupied(freq, 20, 0)
            scores[ch] = neighbors
                .filter { overlaps(cRange, it.first) }
                .sumOf { weight(it.second) }
        }
        // min() throws on an empty map. Both candidate maps are non-empty.
        val min = scores.values.min()
        val tied = scores.filterValues { it == min }.keys
        // On a tie, keeping the current channel avoids a switch that gains nothing.
        val chosen = if (current != null && current in tied) current else tied.min()
        // getValue cannot fail because chosen is always a key of candidates.
        return Pick(chosen, candidates.getValue(chosen), min, scores)
    }

    /**
     * These are the three non-overlapping 2.4 GHz channels.
     */
    val CANDIDATES_24: Map<Int, Int> = linkedMapOf(1 to 2412, 6 to 2437, 11 to 2462)
    val CANDIDATES_5: Map<Int, Int> = linkedMapOf(36 to 5180, 40 to 5200, 44 to 5220, 48 to 5240, 149 to 5745, 153 to 5765, 157 to 5785, 161 to 5805)

    fun best24(neighbors: List<Pair<IntRange, Int>>, current: Int?) = pick(CANDIDATES_24, neighbors, current)
    fun best5(neighbors: List<Pair<IntRange, Int>>, current: Int?) = pick(CANDIDATES_5, neighbors, current)

    /** Частота канала по номеру и диапазону.
     *  null для номеров, которых в диапазоне нет. */
    fun frequencyOf(channel: Int, band: Band): Int? = when (band) {
        Band.B24 -> when {
            channel == 14 -> 2484
            // Example: 2407 + 5*6 = 2437.
            channel in 1..13 -> 2407 + 5 * channel
            else -> null
        }
        Band.B5 -> if (channel in 32..177) 5000 + 5 * channel else null
        Band.B6 -> when {
            channel == 2 -> 5935
            channel in 1..233 -> 5950 + 5 * channel
            else -> null
        }
        Band.UNKNOWN -> null
    }
}
