package eu.jalnotro.smart_radio_telescope.site

import eu.jalnotro.smart_radio_telescope.input.NumberInput
import eu.jalnotro.smart_radio_telescope.model.Site
import eu.jalnotro.smart_radio_telescope.network.ApiException
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlin.math.abs

/**
 * Rules for the observing site: when to ask the phone for its location, how coordinates are
 * shown and entered, and how the result of a site write is read.
 */
object SitePolicy {

    /** The site sources, lowest precedence first. */
    val SOURCES = listOf("fallback", "manual", "phone", "gps")

    /**
     * Whether a phone should be asked for the site: only while the site is the fallback, and
     * only once per connection.
     */
    fun shouldAsk(source: String?, askedThisConnection: Boolean): Boolean =
        source == "fallback" && !askedThisConnection

    /** The request state once a phone site is wanted for [connection]. */
    fun requestPhoneSite(current: PhoneSiteRequest, connection: Int): PhoneSiteRequest {
        // Already in flight for this connection; keep it rather than start a second fix.
        if (current is PhoneSiteRequest.InFlight && current.connection == connection)
            return current
        // Any other state, including a Wanted or InFlight tagged with another connection, is
        // replaced by a Wanted for this connection.
        return PhoneSiteRequest.Wanted(connection)
    }

    /**
     * One frame's site decision, so the asked flag and the request always move together.
     */
    fun onFrame(
        source: String?,
        askedThisConnection: Boolean,
        request: PhoneSiteRequest,
        connection: Int,
    ): FrameOutcome = if (shouldAsk(source, askedThisConnection))
        /**
         * The asked flag is set in the same step as the request, so the next frame's shouldAsk is
         * false and no second request is made on this connection.
         */
        FrameOutcome(true, requestPhoneSite(request, connection))
    else FrameOutcome(askedThisConnection, request)

    /** Moves a request wanted for this connection to in flight, or `null` when there is none. */
    fun startPhoneSiteRequest(current: PhoneSiteRequest, connection: Int): PhoneSiteRequest.InFlight? {
        // A Wanted left from an earlier connection is dropped here rather than started on the new
        // one. The next frame's onFrame can then make a fresh Wanted for this connection, if the
        // site is still the fallback and this connection has not been asked yet.
        if (current is PhoneSiteRequest.Wanted &&
            isStaleRequest(requestedConnection = current.connection, currentConnection = connection)
        ) return null
        // Only a Wanted becomes InFlight. Idle and an existing InFlight both give null, so one
        // Wanted starts at most one fix.
        return if (current is PhoneSiteRequest.Wanted) PhoneSiteRequest.InFlight(connection) else null
    }

    /** What the observing panel labels the site with, and whether it warns. */
    fun line(site: Site?): Line {
        // With no site at all, the label is neutral and does not warn.
        if (site == null) return Line("Site —", false)
        val place = "${hemisphereText(site.lat, "N", "S")} ${hemisphereText(site.lon, "E", "W")}"
        // The fallback warns because pointing by RA/Dec is computed from these coordinates.
        if (site.source == "fallback")
            return Line("$place · Fallback Berlin — RA/Dec points from there", true)
        return Line("$place · ${site.source}", false)
    }

    /** One coordinate to two decimals, and unsigned — sign belongs to the letter, not the number. */
    private fun hemisphereText(value: Double, positive: String, negative: String): String {
        // The sign is dropped before formatting because the letter carries it. Locale.ROOT keeps a
        // dot as the decimal separator whatever the device locale. For example, -0.004 gives
        // "0.00", which then takes the positive letter.
        val figure = String.format(Locale.ROOT, "%.2f", abs(value))
        // A small negative value that rounds to 0.00 takes the positive letter.
        val letter = if (value < 0 && figure.toDouble() != 0.0) negative else positive
        return "$figure° $letter"
    }

    /**
     * Why the coordinate entry is locked, or `null` when it is not.
     *
     * Locked for `phone` and `gps`, which both outrank a hand entry.
     */
    fun entryLock(source: String?): String? = when (source) {
        "phone" -> "Set from a phone's location, which outranks a hand entry"
        "gps" -> "Set by the dish's GPS receiver, which outranks a hand entry"
        else -> null
    }

    /** Both fields, validated together, or the reason they are not. */
    sealed class Entry {
        data class Ok(val lat: Double, val lon: Double) : Entry()
        data class Problem(val text: String) : Entry()
    }

    /**
     * Parses both fields; latitude is checked first, and the first field that fails gives the
     * problem.
     */
    fun parseEntry(latText: String, lonText: String): Entry {
        // When both fields are invalid, only the latitude problem is reported.
        val lat = plainNumber(latText, -90.0, 90.0)
            ?: return Entry.Problem("Latitude: a number from -90 to 90")
        val lon = plainNumber(lonText, -180.0, 180.0)
            ?: return Entry.Problem("Longitude: a number from -180 to 180")
        return Entry.Ok(lat, lon)
    }

    /**
     * A plain decimal: optional sign, digits with an optional dot or comma decimal part, or a
     * bare decimal part. No grouping separators and no exponent.
     */
    private val PLAIN_DECIMAL = Regex("[+-]?(\\d+([.,]\\d*)?|[.,]\\d+)")

    /**
     * The trimmed text must match PLAIN_DECIMAL first, so text such as "1e2" or "1 000" is
     * rejected here. Only then is the original text passed to NumberInput.inRange for the range
     * check.
     */
    private fun plainNumber(text: String, min: Double, max: Double): Double? =
        if (PLAIN_DECIMAL.matches(text.trim())) NumberInput.inRange(text, min, max) else null

    /** Decimal places a coordinate is written with. */
    const val COORDINATE_DECIMALS = 6

    /**
     * A coordinate rounded to [COORDINATE_DECIMALS] places and written out whole, never in
     * exponent form, with trailing zeros removed.
     */
    fun formatCoordinate(v: Double): String =
        BigDecimal.valueOf(v)
            .setScale(COORDINATE_DECIMALS, RoundingMode.HALF_UP)
            .stripTrailingZeros()
            .toPlainString()

    /** How a site write ended. */
    enum class Write { OK, OUTRANKED, FAILED }

    /**
     * A failure that is not an ApiException, or a 409 with any other reason, counts as FAILED.
     */
    fun outcome(result: Result<Unit>): Write = when {
        result.isSuccess -> Write.OK
        // A 409 whose reason starts with "outranked" means a higher-ranked source holds the site.
        (result.exceptionOrNull() as? ApiException)?.let { it.code == 409 && it.reason.startsWith("outranked") } == true
            -> Write.OUTRANKED
        else -> Write.FAILED
    }

    /**
     * The error to show for a phone site write, or `null` when the write succeeded or was
     * outranked.
     */
    fun phoneWriteError(result: Result<Unit>): Throwable? =
        result.exceptionOrNull()?.takeIf { outcome(result) == Write.FAILED }

    /** Whether at least one of the requested permissions was granted. */
    fun anyGranted(grants: Map<String, Boolean>): Boolean = grants.values.any { it }

    /**
     * Whether a fix is one worth applying: it has a timestamp, and it is no older than
     * [MAX_FIX_AGE_MS].
     */
    fun isFresh(fixElapsedMs: Long, nowElapsedMs: Long): Boolean =
        fixElapsedMs > 0 && (nowElapsedMs - fixElapsedMs) in 0..MAX_FIX_AGE_MS

    /** Whether a site request belongs to a connection other than the current one. */
    fun isStaleRequest(requestedConnection: Int, currentConnection: Int): Boolean =
        requestedConnection != currentConnection

    /** The oldest a phone fix may be and still be applied. */
    const val MAX_FIX_AGE_MS = 120_000L

    /** Why a fix never arrived, as a sentence. */
    fun phoneFixFailureLine(reason: PhoneFixFailure): String = when (reason) {
        PhoneFixFailure.DENIED -> "Location permission denied — the site stays the fallback"
        PhoneFixFailure.NO_PROVIDER -> "Location is off, or no provider is available — the site stays the fallback"
        PhoneFixFailure.TIMEOUT -> "No position from the phone — the site stays the fallback"
    }

    enum class PhoneFixFailure { DENIED, NO_PROVIDER, TIMEOUT }

    /** The state of asking the phone for the site, tagged with the connection it belongs to. */
    sealed class PhoneSiteRequest {
        /** Nothing requested. */
        object Idle : PhoneSiteRequest()

        /** A phone site is wanted for this connection but not yet started. */
        data class Wanted(val connection: Int) : PhoneSiteRequest()

        /** Started on this connection, and not yet answered. */
        data class InFlight(val connection: Int) : PhoneSiteRequest()
    }

    /** An observing-panel label: the text, and whether it warns. */
    data class Line(val text: String, val warn: Boolean)

    /** The asked flag and request after a frame has been reasoned about as a whole. */
    data class FrameOutcome(val askedThisConnection: Boolean, val request: PhoneSiteRequest)
}
