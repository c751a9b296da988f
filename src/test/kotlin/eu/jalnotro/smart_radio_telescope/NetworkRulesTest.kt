/*
 * Checks the network layer's parsing and error rules, mostly without a server. A shared status
 * frame is parsed as written or after one textual edit through frameWith, so each rejection case
 * differs from the accepted frame in a single field. Host strings go through HostUrl.parse, error
 * bodies through ApiError, and command replies through Responses. One test talks over HTTP to a
 * TelescopeStub, to show how a refusal from the controller differs from a silent one.
 */
package eu.jalnotro.smart_radio_telescope

import eu.jalnotro.smart_radio_telescope.network.ApiError
import eu.jalnotro.smart_radio_telescope.network.ApiException
import eu.jalnotro.smart_radio_telescope.network.HostUrl
import eu.jalnotro.smart_radio_telescope.network.JogLimits
import eu.jalnotro.smart_radio_telescope.network.Responses
import eu.jalnotro.smart_radio_telescope.network.SiteSource
import eu.jalnotro.smart_radio_telescope.network.StatusJson
import eu.jalnotro.smart_radio_telescope.network.TelescopeApi
import eu.jalnotro.smart_radio_telescope.stubs.TelescopeStub
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the connection and every command rest on: host input, status frames, replies, errors. */
class NetworkRulesTest {

    /**
     * One complete frame. Its middle sample has a fractional seq of 8.5 and is expected to be
     * dropped, and only the first sample carries az, so the parsed samples pair 8 with 12.0 and 9
     * with null.
     */
    private val frame = """{"az": 12.5, "el": 40.0, "pol": 0.0, "moving": true, "homed": false, "fault": false,
        "homed_az": true, "temp_c": 31.5, "signal_pct": 7.5, "signal_seq": 9, "event_seq": 4, "adc_rate_hz": 5.0,
        "last_event": "homed", "signal_samples": [{"seq": 8, "pct": 7.0, "az": 12.0, "el": 40.0, "dt_ms": 200},
          {"seq": 8.5, "pct": 1.0, "dt_ms": 200}, {"seq": 9, "pct": 7.5, "dt_ms": 200}],
        "tracking": {"active": true, "name": "Vega", "az": 12.5}, "site": {"lat": 52.5, "lon": 13.4, "source": "fallback"}}"""

    /**
     * String.replace leaves the text unchanged when its target is absent, and that frame would
     * still parse, so each target must match the frame text exactly or a rejection test passes for
     * the wrong reason.
     */
    private fun frameWith(change: (String) -> String) = StatusJson.parse(change(frame))

    @Test
    fun statusFrameIsParsedAndBadSamplesAreDropped() {
        val st = StatusJson.parse(frame)!!
        assertEquals(listOf(12.5, 40.0, 0.0), listOf(st.az, st.el, st.pol))
        assertEquals(listOf(true, false, false), listOf(st.moving, st.homed, st.fault))
        assertEquals(listOf(9L, 4L), listOf(st.signalSeq, st.eventSeq))
        // adc_rate_hz arrives as 5.0 and is expected as the integer 5.
        assertEquals(5, st.adcRateHz)
        assertEquals(listOf(8L to 12.0, 9L to null), st.signalSamples!!.map { it.seq to it.az })
        assertEquals(listOf("Vega", 12.5), listOf(st.tracking!!.name, st.tracking!!.az))
        assertEquals("fallback", st.site!!.source)
    }

    @Test
    fun statusFrameWithoutRequiredFieldsOrKnownSourceIsRejected() {
        // Each edit breaks one rule: no signal_seq, a string where fault needs a boolean, tracking
        // without its active flag, and a site source outside the known set. Each makes parse
        // return null rather than a partial status.
        assertNull(frameWith { it.replace("\"signal_seq\": 9,", "") })
        assertNull(frameWith { it.replace("\"fault\": false", "\"fault\": \"no\"") })
        assertNull(frameWith { it.replace("\"tracking\": {\"active\": true,", "\"tracking\": {") })
        assertNull(frameWith { it.replace("fallback", "guess") })
        assertNull(StatusJson.parse("not json"))
    }

    @Test
    fun poseIsUnknownUntilTheAxesReportHoming() {
        // Removing homed_az alone nulls the pose, moving and homed together, while fault is still
        // read.
        val st = frameWith { it.replace("\"homed_az\": true,", "") }!!
        assertEquals(listOf(null, null, null, null, null), listOf(st.az, st.el, st.pol, st.moving, st.homed))
        assertEquals(false, st.fault)
    }

    @Test
    fun hostInputIsNormalised() {
        // Surrounding spaces, the scheme, the default port 80 and a trailing slash are dropped,
        // any other port is kept, and an IPv6 literal keeps its brackets in both host and baseUrl.
        assertEquals("telescope.local", HostUrl.parse(" telescope.local ")!!.host)
        assertEquals("10.0.0.5", HostUrl.parse("HTTP://10.0.0.5:80/")!!.host)
        assertEquals("10.0.0.5:8080", HostUrl.parse("10.0.0.5:8080")!!.host)
        assertEquals("[::1]:8080", HostUrl.parse("[::1]:8080")!!.host)
        assertEquals("http://[::1]:8080", HostUrl.parse("[::1]:8080")!!.baseUrl)
    }

    @Test
    fun hostInputThatIsNoHostIsRefused() {
        // Each entry fails for its own reason: empty, blank, a scheme with no host, an inner
        // space, a path, user info, a query, and a port above 65535.
        for (bad in listOf("", "   ", "http://", "tele scope", "host/status", "me@host", "host?x", "host:99999")) {
            // The input is the assertion message, so a failure names the string that was wrongly
            // accepted.
            assertNull(bad, HostUrl.parse(bad))
        }
    }

    @Test
    fun errorReasonsComeFromTheBody() {
        // The error field wins over detail, outranked gains the source when one is given, detail
        // is used as a string or through the msg in its list, and a body that is not JSON falls
        // back to the status code.
        assertEquals("not_homed", ApiError.reason(409, """{"error": "not_homed", "detail": "x"}"""))
        assertEquals("outranked by gps", ApiError.reason(409, """{"error": "outranked", "source": "gps"}"""))
        assertEquals("outranked", ApiError.reason(409, """{"error": "outranked"}"""))
        assertEquals("hz must be 1..250", ApiError.reason(400, """{"detail": "hz must be 1..250"}"""))
        assertEquals("field required", ApiError.reason(422, """{"detail": [{"msg": "field required"}]}"""))
        assertEquals("HTTP 500", ApiError.reason(500, "<html>oops</html>"))
        // describe uses the exception message, or the simple class name when there is none.
        assertEquals("timeout", ApiError.describe(IOException("timeout")))
        assertEquals("IOException", ApiError.describe(IOException()))
    }

    @Test
    fun controllerErrorsFailWithTheirReason() {
        // The finally stops the server again after the test body already stopped it, so the test
        // relies on stop being callable twice.
        val stub = TelescopeStub.start()
        try {
            val api = TelescopeApi("http://${stub.host}")
            // The expected 409 not_homed shows that the server starts with an unhomed mount.
            val scan = api.scan("AZ", "MEANDER", 10.0, 20.0, 30.0, 40.0, 2.0, 4).exceptionOrNull() as ApiException
            assertEquals(409 to "not_homed", scan.code to scan.reason)
            // A PHONE site write succeeds and then outranks a MANUAL one, whose reason names the
            // winning source.
            assertEquals(true, api.setSite(48.0, 11.0, SiteSource.PHONE).isSuccess)
            val site = api.setSite(48.0, 11.0, SiteSource.MANUAL).exceptionOrNull() as ApiException
            assertEquals(409 to "outranked by phone", site.code to site.reason)
            stub.stop()
            // With the server stopped the call still fails, but not with ApiException; that is how
            // callers tell a silent controller from a refusal.
            assertEquals(false, api.getStatus().exceptionOrNull() is ApiException)
        } finally {
            stub.stop()
        }
    }

    @Test
    fun repliesGiveTheTargetAndTheJogLimits() {
        // pointedAt needs both az and el in a JSON object. jogLimits takes only real booleans, so
        // "yes" counts as false and an unreadable body gives no limits at all.
        assertEquals(201.5 to 40.0, Responses.pointedAt("""{"az": 201.5, "el": 40.0}"""))
        assertNull(Responses.pointedAt("""{"az": 201.5}"""))
        assertNull(Responses.pointedAt("[1, 2]"))
        assertEquals(JogLimits(az = true, el = false), Responses.jogLimits("""{"az_at_limit": true, "el_at_limit": "yes"}"""))
        assertEquals(JogLimits(az = false, el = false), Responses.jogLimits("oops"))
    }
}
