/*
 * Exercises the scan pipeline without a device. ScanSample.fromFrame turns status frames into new
 * samples plus a sequence cursor, ScanGrid bins positioned samples into cells over a ScanRegion,
 * and ScanCard maps sky coordinates to card pixels. ScanSession sequences rate, scan and stop
 * commands through ScanCommands, which Recorder implements by logging each call as a string that
 * the tests compare in order. The session runs on a TestScope whose scheduler also drives the io
 * dispatcher, so nothing it launches runs until the test advances that scheduler. The order of
 * start, stop, abandon and onStatus relative to those advances therefore decides what has been
 * sent.
 */
package eu.jalnotro.smart_radio_telescope

import eu.jalnotro.smart_radio_telescope.model.SignalSample
import eu.jalnotro.smart_radio_telescope.model.TelescopeStatus
import eu.jalnotro.smart_radio_telescope.network.ApiException
import eu.jalnotro.smart_radio_telescope.signal.ChartScale
import eu.jalnotro.smart_radio_telescope.skyview.ScanCard
import eu.jalnotro.smart_radio_telescope.skyview.ScanCommands
import eu.jalnotro.smart_radio_telescope.skyview.ScanGrid
import eu.jalnotro.smart_radio_telescope.skyview.ScanParams
import eu.jalnotro.smart_radio_telescope.skyview.ScanRegion
import eu.jalnotro.smart_radio_telescope.skyview.ScanSample
import eu.jalnotro.smart_radio_telescope.skyview.ScanSession
import eu.jalnotro.smart_radio_telescope.skyview.SweepAxis
import kotlinx.coroutines.cancel
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The scan: its samples, the grid they are binned into, and the session that drives it. */
class ScanRulesTest {

    /**
     * A sample at 50 percent and el 32 with a 200 ms step. az defaults to 10.0 and can be set to
     * null to test samples without a position.
     */
    private fun sample(seq: Long, az: Double? = 10.0) = SignalSample(seq, 50.0, az, 32.0, 200)

    @Test
    fun frameSamplesFollowTheCursor() {
        // With no sample list, the frame's current reading becomes one sample when signalSeq 7 is
        // past cursor 6, and yields nothing when the cursor already equals 7.
        val single = TelescopeStatus(signalSeq = 7, signalPct = 3.0, signalAz = 1.0, signalEl = 2.0)
        assertEquals(listOf(7L) to 7L, ScanSample.fromFrame(single, 6).let { b -> b.samples.map { it.seq } to b.cursor })
        assertEquals(emptyList<ScanSample>() to 7L, ScanSample.fromFrame(single, 7).let { it.samples to it.cursor })

        val ledger = TelescopeStatus(signalSeq = 12, signalSamples = listOf(sample(10), sample(11), sample(12, az = null)))
        // Past the cursor only; a sample without position still moves the cursor.
        assertEquals(listOf(11L) to 12L, ScanSample.fromFrame(ledger, 10).let { b -> b.samples.map { it.seq } to b.cursor })
        // The controller's sequence restarted below the cursor: the whole ledger counts again.
        assertEquals(listOf(10L, 11L) to 12L, ScanSample.fromFrame(ledger, 500).let { b -> b.samples.map { it.seq } to b.cursor })
    }

    @Test
    fun gridBinsSamplesInsideTheRegionOnly() {
        // Column count follows the sweep span: 20.4 degrees give 20 columns here, while a 3 degree
        // span is raised to 8 and a 100 degree span is held at 48.
        val grid = ScanGrid(ScanRegion(100.0, 120.4, 30.0, 40.0), SweepAxis.AZ, rows = 2)
        assertEquals(20, grid.cols)
        assertEquals(8, ScanGrid(ScanRegion(0.0, 3.0, 0.0, 1.0), SweepAxis.AZ, 1).cols)
        assertEquals(48, ScanGrid(ScanRegion(0.0, 100.0, 0.0, 1.0), SweepAxis.AZ, 1).cols)
        // az 99.9 lies outside 100..120.4, so the sample is refused and binned nowhere.
        assertFalse(grid.addSample(99.9, 35.0, 1.0))
        assertTrue(grid.addSample(120.4, 40.0, 4.0)) // the far edge lands in the last cell
        // az 120.0 and el 39.0 fall in the same cell (1, 19) as the far-edge sample, so that cell
        // holds 4.0 and 2.0 and its mean is 3.0. Row 1 is the high-el row, and cell (0, 5) stays
        // empty.
        assertTrue(grid.addSample(120.0, 39.0, 2.0))
        assertTrue(grid.addSample(100.0, 30.0, 1.0))
        assertEquals(3.0, grid.meanAt(1, 19))
        assertNull(grid.meanAt(0, 5))
        // The grid's own scale spans the cell means 1.0 to 3.0 with some padding, so the lowest
        // cell, at 1.0, sits within 0.05 of fraction 0.
        val scale = grid.scale()
        assertEquals(0.0, grid.colorFractionWith(scale, 0, 0)!!, 0.05)
        // A mean of 3.0 on a 0..2 scale is held at 1, and a zero-width scale gives 0 instead of a
        // division by zero.
        assertEquals(1.0, grid.colorFractionWith(ChartScale(0.0, 2.0), 1, 19)!!, 0.0)
        assertEquals(0.0, grid.colorFractionWith(ChartScale(1.0, 1.0), 1, 19)!!, 0.0)
    }

    @Test
    fun scanCardPlacesTheMapBetweenGutterAndPad() {
        val grid = ScanGrid(ScanRegion(100.0, 120.0, 30.0, 40.0), SweepAxis.AZ, rows = 2)
        // The low az and high el corner maps to just past the left gutter and below the title. The
        // high az maps to the card width minus the right pad, so az grows to the right and el
        // upward.
        assertEquals(ScanCard.GUTTER_PX.toFloat() to ScanCard.TITLE_PX.toFloat(), ScanCard.project(grid, 100.0, 40.0))
        assertEquals((ScanCard.size(grid).first - ScanCard.PAD_PX).toFloat(), ScanCard.project(grid, 120.0, 30.0).first)
    }

    /** Records what the session sends; [failScan] makes the controller refuse the scan. */
    private class Recorder(val failScan: Boolean = false) : ScanCommands {
        /**
         * Every call appends here, a refused scan included, so tests can see whether a scan was
         * attempted at all.
         */
        val sent = mutableListOf<String>()
        override fun scan(p: ScanParams): Result<String> =
            if (failScan) Result.failure<String>(ApiException(409, "not_homed")).also { sent += "scan" }
            else Result.success("{}").also { sent += "scan ${p.sweep} ${p.rows}" }
        override fun stop() = Result.success("{}").also { sent += "stop" }
        override fun setAdcRate(hz: Int) = Result.success("{}").also { sent += "adc $hz" }
        override fun setPosRate(hz: Int) = Result.success("{}").also { sent += "pos $hz" }
    }

    private val scope = TestScope(StandardTestDispatcher())
    /**
     * The io dispatcher shares the scope's scheduler, so work the session moves to io is released
     * by the same advanceUntilIdle and advanceTimeBy calls.
     */
    private val io = StandardTestDispatcher(scope.testScheduler)
    /**
     * A homed status whose last event is an old scan_done at eventSeq 3, with adc at 1 Hz. Tests
     * check that this event does not end a new scan and that 1 Hz is the rate restored afterwards.
     */
    private val homed = TelescopeStatus(homed = true, adcRateHz = 1, eventSeq = 3, lastEvent = "scan_done", signalSeq = 40)

    /**
     * Every session gets the same region, az 10..20 by el 30..34, so only the status and the start
     * arguments vary between tests.
     */
    private fun session(commands: ScanCommands) = ScanSession(scope, commands, io).apply {
        setRegion(ScanRegion(10.0, 20.0, 30.0, 34.0))
    }

    /**
     * Cancelling the scope after each test ends any timer or job a session left pending.
     */
    @After
    fun cancelScope() = scope.cancel()

    @Test
    fun scanStartsOnlyWithARegionAndAHomedMount() {
        // Blockers are checked in order: region first, then homing, then a running scan. A region
        // whose az bounds are equal, 1.0..1.0, counts as no region.
        val blocked = ScanSession.startBlocker(null, homed, active = false)
        assertEquals("Draw a region on the sky first.", blocked)
        assertEquals(blocked, ScanSession.startBlocker(ScanRegion(1.0, 1.0, 2.0, 5.0), homed, false))
        // homed = null, an unknown state, blocks just like false.
        assertEquals("Home the mount first (HOME).", ScanSession.startBlocker(ScanRegion(1.0, 2.0, 2.0, 5.0), TelescopeStatus(homed = null), false))
        assertEquals("A scan is already running.", ScanSession.startBlocker(ScanRegion(1.0, 2.0, 2.0, 5.0), homed, true))
        val commands = Recorder()
        val s = session(commands)
        // start applies the blocker itself: with an unhomed status nothing is sent, and the
        // blocker text becomes the status.
        s.start(SweepAxis.AZ, "MEANDER", 2.0, 4, TelescopeStatus(homed = false))
        scope.testScheduler.advanceUntilIdle()
        assertEquals("Home the mount first (HOME).", s.statusText.value)
        assertEquals(emptyList<String>(), commands.sent)
    }

    @Test
    fun scanRaisesTheRatesFirstBinsSamplesAndRestoresTheRatesWhenDone() {
        val commands = Recorder()
        val s = session(commands)
        // Asked for 10 against a current 1 Hz, the session raises adc to 10 and the position rate
        // to 5 before sending the scan.
        s.start(SweepAxis.AZ, "MEANDER", 10.0, 4, homed)
        scope.testScheduler.advanceUntilIdle()
        assertEquals(listOf("adc 10", "pos 5", "scan AZ 4"), commands.sent)
        // The old scan_done of the starting frame does not end the new scan.
        s.onStatus(homed.copy(signalSeq = 42, signalSamples = listOf(sample(41, az = 15.0), sample(42, az = 25.0))))
        assertTrue(s.active.value)
        // tick rose to 1 when this frame's samples were binned; the ending frame below leaves it
        // at 1.
        assertTrue(s.grid.value!!.hasData())
        assertEquals(1L, s.tick.value)
        // Samples of the frame that ends the scan are not binned.
        s.onStatus(homed.copy(eventSeq = 4, signalSeq = 43, signalSamples = listOf(sample(43, az = 12.0))))
        assertEquals("Scan complete", s.statusText.value)
        assertEquals(1L, s.tick.value)
        scope.testScheduler.advanceUntilIdle()
        // Once the scan is done, adc returns to the 1 Hz of the starting status and the position
        // rate to 0.
        assertEquals(listOf("adc 1", "pos 0"), commands.sent.drop(3))
    }

    @Test
    fun refusedScanEndsTheSessionAndRestoresTheRates() {
        val commands = Recorder(failScan = true)
        val s = session(commands)
        // The status already reports 50 Hz, more than this scan asks for, so no adc command is
        // sent and none is restored. Only the position rate goes up and back to 0.
        s.start(SweepAxis.EL, "UNI", 1.0, 2, homed.copy(adcRateHz = 50))
        scope.testScheduler.advanceUntilIdle()
        // A refused scan shows the ApiException reason, clears active and the grid, and still
        // restores the position rate.
        assertEquals("Scan rejected: not_homed", s.statusText.value)
        assertFalse(s.active.value)
        assertNull(s.grid.value)
        assertEquals(listOf("pos 5", "scan", "pos 0"), commands.sent)
    }

    @Test
    fun unconfirmedStopEndsTheScanAfterTheTimeout() {
        val commands = Recorder()
        val s = session(commands)
        s.start(SweepAxis.AZ, "MEANDER", 1.0, 2, homed)
        scope.testScheduler.advanceUntilIdle()
        // stop sends the stop command, but the session stays active until a frame confirms it. One
        // millisecond short of STOP_CONFIRM_MS it is still active, and after the timeout it ends
        // and restores the rates.
        s.stop()
        scope.testScheduler.advanceTimeBy(ScanSession.STOP_CONFIRM_MS - 1)
        assertTrue(s.active.value)
        scope.testScheduler.advanceUntilIdle()
        assertEquals("Scan aborted (unconfirmed)", s.statusText.value)
        assertEquals(listOf("stop", "adc 1", "pos 0"), commands.sent.drop(3))
    }

    @Test
    fun stopWhileTheScanIsQueuedSkipsIt() {
        val commands = Recorder()
        val s = session(commands)
        s.start(SweepAxis.AZ, "MEANDER", 1.0, 2, homed)
        // A stop issued before the scheduler runs the queued start means no scan command ever goes
        // out.
        s.stop()
        scope.testScheduler.advanceUntilIdle()
        assertEquals("Scan aborted", s.statusText.value)
        assertFalse(commands.sent.any { it.startsWith("scan") })
    }

    @Test
    fun lostLinkAbandonsTheScanWithoutSending() {
        val commands = Recorder()
        val s = session(commands)
        s.start(SweepAxis.AZ, "MEANDER", 1.0, 2, homed)
        scope.testScheduler.advanceUntilIdle()
        // abandon ends the scan with CONNECTION_LOST and sends nothing further: no stop and no
        // rate restore. The log also shows that a requested 1.0 still raised adc to 5.
        s.abandon()
        scope.testScheduler.advanceUntilIdle()
        assertEquals(ScanSession.CONNECTION_LOST, s.statusText.value)
        assertEquals(listOf("adc 5", "pos 5", "scan AZ 2"), commands.sent)
    }
}
