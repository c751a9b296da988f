/*
 * Tests the pure decision functions behind the shutdown dialog, the phone site, the system charts
 * and the signal chart, each fed with replies, results and timestamps built in the test.
 * ShutdownOutcome turns a shutdown Result into Done or Failed text. SitePolicy decides, per
 * connection number, when to ask for the phone site and how to judge the write. SystemPoll and
 * SystemHistory turn polls into a gapped ten-minute history with padded value ranges, and
 * SignalReading and SignalMath keep new signal readings over a minute with their own scale.
 */
package eu.jalnotro.smart_radio_telescope

import eu.jalnotro.smart_radio_telescope.model.TelescopeStatus
import eu.jalnotro.smart_radio_telescope.network.ApiException
import eu.jalnotro.smart_radio_telescope.shutdown.ShutdownMessage
import eu.jalnotro.smart_radio_telescope.shutdown.ShutdownOutcome
import eu.jalnotro.smart_radio_telescope.shutdown.ShutdownState
import eu.jalnotro.smart_radio_telescope.signal.ChartScale
import eu.jalnotro.smart_radio_telescope.signal.SignalMath
import eu.jalnotro.smart_radio_telescope.signal.SignalReading
import eu.jalnotro.smart_radio_telescope.signal.SignalSample
import eu.jalnotro.smart_radio_telescope.site.SitePolicy
import eu.jalnotro.smart_radio_telescope.site.SitePolicy.PhoneSiteRequest
import eu.jalnotro.smart_radio_telescope.system.ChartPoint
import eu.jalnotro.smart_radio_telescope.system.SystemHistory
import eu.jalnotro.smart_radio_telescope.system.SystemPoll
import eu.jalnotro.smart_radio_telescope.system.SystemSample
import eu.jalnotro.smart_radio_telescope.system.ValueRange
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules behind the dashboard's readings, the shutdown outcome and the phone site. */
class StateRulesTest {

    @Test
    fun shutdownReplyBecomesDoneOnlyWhenThePiSaysOk() {
        // Only ok with stopped true gives the bare OK message. stopped false appends the mount
        // caveat after a blank line, a failure reply carries the caveat too, and a body that is
        // not JSON fails with an Unintelligible message.
        assertEquals(ShutdownState.Done(ShutdownMessage.OK),
            ShutdownOutcome.of(Result.success("""{"ok": true, "stopped": true, "slept": true}""")))
        assertEquals(ShutdownState.Done("${ShutdownMessage.OK}\n\n${ShutdownMessage.MOUNT_CAVEAT}"),
            ShutdownOutcome.of(Result.success("""{"ok": true, "stopped": false, "slept": true}""")))
        assertEquals(ShutdownState.Failed("busy\n\n${ShutdownMessage.MOUNT_CAVEAT}"),
            ShutdownOutcome.of(Result.success("""{"ok": false, "error": "busy", "stopped": true}""")))
        assertTrue((ShutdownOutcome.of(Result.success("<html>")) as ShutdownState.Failed).message.startsWith("Unintelligible"))
    }

    @Test
    fun shutdownFailureTellsAnAnsweringBackendFromSilence() {
        // An ApiException means the backend replied, so its reason is quoted. Any other failure,
        // such as an IOException, is reported as no answer, with its message.
        val refused = ShutdownOutcome.of(Result.failure(ApiException(409, "scanning"))) as ShutdownState.Failed
        assertTrue(refused.message.startsWith("The Pi could not be shut down. The backend answered: scanning."))
        val silent = ShutdownOutcome.of(Result.failure(IOException("timeout"))) as ShutdownState.Failed
        assertTrue(silent.message.startsWith("The Pi did not answer: timeout."))
    }

    @Test
    fun phoneSiteIsAskedForOncePerConnectionWhileTheSiteIsTheFallback() {
        // A fallback site on connection 1 asks for the phone site and records Wanted(1). Feeding
        // the same frame again with that request carried in returns the identical outcome, so one
        // connection asks only once. A manual site asks for nothing.
        val first = SitePolicy.onFrame("fallback", false, PhoneSiteRequest.Idle, connection = 1)
        assertEquals(SitePolicy.FrameOutcome(true, PhoneSiteRequest.Wanted(1)), first)
        assertEquals(first, SitePolicy.onFrame("fallback", true, first.request, 1))
        assertEquals(SitePolicy.FrameOutcome(false, PhoneSiteRequest.Idle), SitePolicy.onFrame("manual", false, PhoneSiteRequest.Idle, 1))
        // Requests are tied to a connection number. requestPhoneSite leaves an InFlight request
        // alone. startPhoneSiteRequest moves Wanted to InFlight only for the current connection,
        // and returns null for a stale Wanted(1) or for a request already in flight.
        val inFlight = PhoneSiteRequest.InFlight(2)
        assertEquals(inFlight, SitePolicy.requestPhoneSite(inFlight, 2))
        assertEquals(inFlight, SitePolicy.startPhoneSiteRequest(PhoneSiteRequest.Wanted(2), 2))
        assertNull(SitePolicy.startPhoneSiteRequest(PhoneSiteRequest.Wanted(1), 2))
        assertNull(SitePolicy.startPhoneSiteRequest(inFlight, 2))
    }

    @Test
    fun phoneSiteWriteThatIsOutrankedIsNoError() {
        // Both this and busy are 409, so only the reason text makes this one OUTRANKED and no
        // error to show. The busy exception is passed through unchanged.
        val outranked = Result.failure<Unit>(ApiException(409, "outranked by gps"))
        assertEquals(SitePolicy.Write.OUTRANKED, SitePolicy.outcome(outranked))
        assertNull(SitePolicy.phoneWriteError(outranked))
        val busy = ApiException(409, "busy")
        assertEquals(busy, SitePolicy.phoneWriteError(Result.failure(busy)))
        assertEquals(SitePolicy.Write.FAILED, SitePolicy.outcome(Result.failure(IOException("down"))))
        assertEquals(SitePolicy.Write.OK, SitePolicy.outcome(Result.success(Unit)))
    }

    @Test
    fun onlyAFreshFixCounts() {
        // A reading exactly MAX_FIX_AGE_MS old is still fresh and one millisecond older is not. A
        // zero first timestamp is never fresh, even 10 ms later, and a timestamp later than now is
        // refused.
        assertTrue(SitePolicy.isFresh(1_000, 1_000 + SitePolicy.MAX_FIX_AGE_MS))
        assertFalse(SitePolicy.isFresh(1_000, 1_001 + SitePolicy.MAX_FIX_AGE_MS))
        assertFalse(SitePolicy.isFresh(0, 10))
        assertFalse(SitePolicy.isFresh(2_000, 1_000))
    }

    @Test
    fun systemPollKeepsTheReadingsOrLeavesAGap() {
        // The second argument, 25.0, lands in the sample beside cpu_temp_c. The last field, absent
        // from the reply, stays null.
        val ok = SystemPoll.of(Result.success("""{"load1": 0.5, "cpu_temp_c": 48.0, "mem_used_pct": 30.0}"""), 25.0, 1_000)
        assertEquals(SystemSample(1_000, 48.0, 25.0, 0.5, 30.0, null), ok.sample)
        assertEquals(0.5, ok.info!!.load1)
        // A failed call and a non-JSON body both give no info plus the gap sample for that time,
        // so the chart breaks there instead of repeating an old value.
        for (bad in listOf(Result.failure(IOException("down")), Result.success("<html>"))) {
            val poll = SystemPoll.of(bad, 25.0, 2_000)
            assertNull(poll.info)
            assertEquals(SystemPoll.gap(2_000), poll.sample)
        }
    }

    @Test
    fun systemChartsKeepTenMinutesBreakAtGapsAndPadTheirRange() {
        val samples = listOf(SystemPoll.gap(0), SystemSample(1, 40.0, null, null, null, null), SystemPoll.gap(2))
        // Trimming at WINDOW_MILLIS + 1 drops only the sample at time 0, so a sample exactly
        // WINDOW_MILLIS old is kept.
        assertEquals(listOf(1L, 2L), SystemHistory.trimWindow(samples, SystemHistory.WINDOW_MILLIS + 1).map { it.tMillis })
        // Gap samples become null points, which break the drawn line.
        assertEquals(listOf(null, ChartPoint(1, 40.0), null), SystemHistory.series(samples) { it.piTempC })
        // Traced ranges: a single 20 gives 19..21, a single 0 gives -0.5..0.5, series spanning 10
        // to 30 widen by 1 at each end to 9..31, and only nulls fall back to 0..1.
        assertEquals(ValueRange(19.0, 21.0), SystemHistory.rangeOver(listOf(listOf(ChartPoint(0, 20.0), null))))
        assertEquals(ValueRange(-0.5, 0.5), SystemHistory.rangeOver(listOf(listOf(ChartPoint(0, 0.0)))))
        assertEquals(ValueRange(9.0, 31.0), SystemHistory.rangeOver(listOf(listOf(ChartPoint(0, 10.0)), listOf(ChartPoint(1, 30.0)))))
        assertEquals(ValueRange(0.0, 1.0), SystemHistory.rangeOver(listOf(listOf(null))))
    }

    @Test
    fun signalTakesEachNewFiniteReadingOnceAndKeepsAMinute() {
        // A reading is taken only when signalSeq is past the last seen sequence and the percentage
        // is finite. The same seq, a NaN value or a missing seq each give null.
        val st = TelescopeStatus(signalSeq = 5, signalPct = 12.5)
        assertEquals(SignalReading(12.5, 5), SignalReading.from(st, 4))
        assertNull(SignalReading.from(st, 5))
        assertNull(SignalReading.from(st.copy(signalPct = Double.NaN), 4))
        assertNull(SignalReading.from(st.copy(signalSeq = null), null))
        val window = SignalMath.trimWindow(listOf(SignalSample(0, 1.0), SignalSample(1, 2.0)), SignalMath.WINDOW_MILLIS + 1)
        assertEquals(listOf(1L), window.map { it.tMillis })
        // Traced scales: empty gives 0..1, a flat 2.0 drops its minimum to 1.9, a single 0 gives
        // -0.5..0.5, and 1..3 rises to 3.1, a tenth of the way up the span of 2.
        assertEquals(ChartScale(0.0, 1.0), SignalMath.computeScale(emptyList()))
        assertEquals(1.9, SignalMath.computeScale(listOf(2.0, 2.0)).min, 1e-12)
        assertEquals(ChartScale(-0.5, 0.5), SignalMath.computeScale(listOf(0.0)))
        assertEquals(3.1, SignalMath.computeScale(listOf(1.0, 3.0)).max, 1e-12)
    }
}
