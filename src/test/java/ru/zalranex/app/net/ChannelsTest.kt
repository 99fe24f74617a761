/*
 * Pins down the channel arithmetic in Channels: band by frequency, channel number and back, DFS
 * membership, the range a network occupies, overlap of two ranges, and the best-channel pick with
 * its per-channel scores. Every test calls pure functions with fixed numbers, so the tests share
 * no state.
 */
package ru.zalranex.app.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.zalranex.app.rules.Band

class ChannelsTest {

    @Test
    fun bandsAndChannelNumbers() {
        assertEquals(Band.B24, Channels.band(2412))
        // 5895 and 5896 MHz fix the edge between the 5 and 6 GHz bands; a frequency outside all
        // bands yields UNKNOWN.
        assertEquals(Band.B5, Channels.band(5895))
        assertEquals(Band.B6, Channels.band(5896))
        assertEquals(Band.UNKNOWN, Channels.band(60_000))
        assertEquals(6, Channels.channel(2437))
        assertEquals(14, Channels.channel(2484))
        // The expected numbers match (2437 − 2407) / 5 = 6 and (5180 − 5000) / 5 = 36; 2484 MHz is
        // channel 14, which lies off that 5 MHz step.
        assertEquals(36, Channels.channel(5180))
        assertEquals(2, Channels.channel(5935))
        assertEquals(1, Channels.channel(5955))
        assertNull(Channels.channel(900))
        assertEquals(2437, Channels.frequencyOf(6, Band.B24))
        assertEquals(5935, Channels.frequencyOf(2, Band.B6))
        assertNull(Channels.frequencyOf(15, Band.B24))
    }

    @Test
    fun dfsChannels() {
        assertTrue(Channels.isDfs(5260))
        assertTrue(Channels.isDfs(5720))
        assertFalse(Channels.isDfs(5240))
        assertFalse(Channels.isDfs(5745))
        assertFalse(Channels.isDfs(2437))
    }

    @Test
    fun occupiedRangesAndOverlap() {
        // A 40 MHz network centred on 5190 spans 5190 ± 20. Width 0 with centre 0 falls back to 20
        // MHz around the primary 2437, which is ± 10.
        assertEquals(5170..5210, Channels.occupied(5180, 40, 5190))
        assertEquals(2427..2447, Channels.occupied(2437, 0, 0))
        // Touching edges count as overlapping.
        assertTrue(Channels.overlaps(5170..5190, 5190..5210))
        assertFalse(Channels.overlaps(2402..2422, 2427..2447))
    }

    @Test
    fun bestChannelPickAndItsTieRule() {
        // One -50 dBm network on channel 6 gives that channel a score of 4, so the free channel 1
        // beats the current channel 6.
        val on6 = listOf(Channels.occupied(2437, 20, 0) to -50)
        val pick = Channels.best24(on6, current = 6)
        assertEquals(1, pick.channel)
        assertTrue(pick.free)
        assertEquals(4, pick.scores[6])
        // A tie keeps the current channel; without one the lowest number wins.
        assertEquals(11, Channels.best24(emptyList(), current = 11).channel)
        assertEquals(1, Channels.best24(emptyList(), current = null).channel)
        assertEquals(36, Channels.best5(emptyList(), current = 100).channel)
        val weights = Channels.best24(listOf(Channels.occupied(2412, 20, 0) to -90, Channels.occupied(2462, 20, 0) to -60), 1)
        assertEquals(6, weights.channel)
        // 2402..2422 and 2452..2472 both miss channel 6, so its load is (0 networks, score 0). The
        // -90 dBm network weighs 1 and the -60 dBm one weighs 4, so channel 6 wins.
        assertEquals(mapOf(1 to 1, 6 to 0, 11 to 4), weights.scores)
        assertEquals(mapOf(1 to (1 to 1), 6 to (0 to 0), 11 to (1 to 4)),
            Channels.load(Channels.CANDIDATES_24, listOf(Channels.occupied(2412, 20, 0) to -90, Channels.occupied(2462, 20, 0) to -60)))
    }
}
