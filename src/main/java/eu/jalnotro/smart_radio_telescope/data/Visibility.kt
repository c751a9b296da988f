package eu.jalnotro.smart_radio_telescope.data

import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.floor

/**
 * When is the selected object above the location's usable elevation — and
 * for how long in the forward scan window.
 *
 * Fixed targets converge on the sidereal day (the sky rotates against the clock);
 * the Sun/Moon use the solar day (they track the clock).
 */
object Visibility {

    /** Useful elevation floor in degrees. */
    const val EL_FLOOR_DEG: Double = 10.0

    /** One sidereal day: how fast the fixed-star sky repeats (ms). */
    const val SIDEREAL_DAY_MS: Long = 86_164_200L

    /** One solar day: sun/moon position track the clock (ms). */
    const val SOLAR_DAY_MS: Long = 86_400_000L

    private const val COARSE_STEP_MS: Long = 40L * 60L * 1000L
    private const val BISECT_STEPS: Int = 12
    private const val TERNARY_STEPS: Int = 24

    /** State-machine for one object. [State.ALWAYS]/[State.NEVER] never cross the floor. */
    enum class State { UP, BELOW, ALWAYS, NEVER }

    /** Azimuth and elevation (deg) of the object at [latDeg] N / [lonDeg] E / [unixMs]. */
    fun azelAt(obj: Catalog.RadioObject, latDeg: Double, lonDeg: Double, unixMs: Long): Pair<Double, Double> {
        return if (obj.body == "sun" || obj.body == "moon") {
            val jd = Astro.julianDate(unixMs)
            val body = if (obj.body == "sun") Astro.sunEquatorial(jd) else Astro.moonEquatorial(jd)
            Astro.bodyAltAz(body, latDeg, lonDeg, unixMs)
        } else {
            // A missing RA or Dec is treated as 0.0.
            val ra = obj.ra_deg ?: 0.0
            val dec = obj.dec_deg ?: 0.0
            // This call takes unix seconds, not milliseconds.
            StarCatalog.radecToAzel(ra, dec, latDeg, lonDeg, unixMs / 1000)
        }
    }

    /** Elevation-only accessor for the sweeps. */
    fun elevationFn(obj: Catalog.RadioObject, latDeg: Double, lonDeg: Double): (Long) -> Double =
        { t -> azelAt(obj, latDeg, lonDeg, t).second }

    /** Window to scan forward for crossings/peak. */
    fun spanFor(obj: Catalog.RadioObject): Long =
        if (obj.body != null) SOLAR_DAY_MS else SIDEREAL_DAY_MS

    /** Time of the zero of [f] within [lo..hi], where it changes sign. */
    private fun bisect(f: (Long) -> Double, lo: Long, hi: Long): Long {
        var a = lo
        var b = hi
        val fa = Math.signum(f(a))
        repeat(BISECT_STEPS) {
            val m = (a + b) / 2
            // A zero at m differs from fa's sign, so it moves the upper bound.
            if (Math.signum(f(m)) == fa) a = m else b = m
        }
        return (a + b) / 2
    }

    /** Time of the maximum of unimodal [f] on [lo..hi]. */
    private fun peak(f: (Long) -> Double, lo: Long, hi: Long): Long {
        var a = lo
        var b = hi
        repeat(TERNARY_STEPS) {
            val third = (b - a) / 3
            val m1 = a + third
            val m2 = b - third
            // If m1 is lower, the maximum of a unimodal f cannot lie left of m1.
            if (f(m1) < f(m2)) a = m1 else b = m2
        }
        return (a + b) / 2
    }

    /** Result of a visibility scan. */
    data class Window(
        val state: State,
        val elNowDeg: Double,
        val maxElDeg: Double,
        val riseMs: Long?,
        val setMs: Long?,
        val transitMs: Long,
        val remainingMs: Long?,
        val untilRiseMs: Long?,
    )

    /**
     * Where an object sits vs the [floorDeg] band at [nowMs], driven off an
     * arbitrary elevation function. [spanMs] is the forward scan window —
     * sidereal for fixed targets, solar for the Sun/Moon.
     */
    fun visibilityWindow(
        elAt: (Long) -> Double,
        nowMs: Long,
        floorDeg: Double = EL_FLOOR_DEG,
        spanMs: Long = SIDEREAL_DAY_MS,
    ): Window {
        val elNow = elAt(nowMs)
        var crossings = 0
        var riseMs: Long? = null
        var setMs: Long? = null
        var t = nowMs
        var end = nowMs + COARSE_STEP_MS
        /**
         * Sitting exactly on the floor counts as over it.
         */
        var prevOver = elNow >= floorDeg
        var bestT = nowMs
        var bestEl = elNow

        /**
         * Samples every 40 min up to nowMs + spanMs: 35 samples for the sidereal span, 36 for the
         * solar one.
         */
        while (end <= nowMs + spanMs) {
            val elEnd = elAt(end)
            if (elEnd > bestEl) {
                bestEl = elEnd
                bestT = end
            }
            val over = elEnd >= floorDeg
            if (over != prevOver) {
                crossings += 1
                // Twelve halvings shrink one 40 min step (2,400,000 ms) to about 586 ms.
                val cross = bisect({ x -> elAt(x) - floorDeg }, t, end)
                // Only the first rise and first set after nowMs are kept; later crossings only add
                // to the count.
                if (over && riseMs == null) riseMs = cross
                if (!over && setMs == null) setMs = cross
                prevOver = over
            }
            t = end
            end += COARSE_STEP_MS
        }

        /**
         * The ternary search spans one coarse step either side of the best sample. 24 rounds cut
         * 80 min by (2/3)^24, to about 280 ms.
         */
        val transitMs = peak(elAt, bestT - COARSE_STEP_MS, bestT + COARSE_STEP_MS)
        /**
         * maxOf keeps the sampled peak if the refined instant evaluates lower.
         */
        val maxEl = maxOf(bestEl, elAt(transitMs))

        /**
         * With no sign change across the whole span, the current elevation decides between always
         * and never.
         */
        val state: State = if (crossings == 0) {
            if (elNow >= floorDeg) State.ALWAYS else State.NEVER
        } else if (elNow >= floorDeg) State.UP else State.BELOW

        /**
         * Never null here: UP means over the floor now with at least one crossing, so the first
         * crossing is a set. BELOW likewise guarantees riseMs below.
         */
        val remaining = if (state == State.UP) setMs!! - nowMs else null
        val untilRise = if (state == State.BELOW) riseMs!! - nowMs else null

        return Window(
            state = state,
            elNowDeg = elNow,
            maxElDeg = maxEl,
            riseMs = if (state == State.BELOW) riseMs else null,
            setMs = if (state == State.UP) setMs else null,
            transitMs = transitMs,
            remainingMs = remaining,
            untilRiseMs = untilRise,
        )
    }

    /** [visibilityWindow] bound to a selected object + location. */
    fun objectVisibility(
        obj: Catalog.RadioObject,
        latDeg: Double,
        lonDeg: Double,
        nowMs: Long = System.currentTimeMillis(),
        floorDeg: Double = EL_FLOOR_DEG,
    ): Window = visibilityWindow(elevationFn(obj, latDeg, lonDeg), nowMs, floorDeg, spanFor(obj))

    /** Clock time of a unix-ms instant, in the device's locale. */
    fun formatClock(unixMs: Long): String {
        val fmt = DateFormat.getTimeInstance(DateFormat.SHORT)
        return fmt.format(Date(unixMs))
    }

    /** "2 h 14 min" / "38 min" — floored to whole minutes. */
    fun formatDuration(ms: Long): String {
        val totalMin = floor(ms / 60_000.0).toLong()
        // Zero or negative durations also fall here, e.g. 8,040,000 ms gives 134 min, shown as "2
        // h 14 min".
        if (totalMin < 1) return "< 1 min"
        val h = totalMin / 60
        val m = totalMin % 60
        val hm = if (h > 0) "$h h " else ""
        return "${hm}$m min"
    }

    /** The visibility line for the tile, e.g. "Up now — sets 21:40, 2 h 14 min left". */
    fun visibilityLine(win: Window, floorDeg: Double = EL_FLOOR_DEG): String {
        return when (win.state) {
            State.UP -> {
                val set = formatClock(win.setMs!!)
                "Up now — sets $set, ${formatDuration(win.remainingMs!!)} left"
            }
            State.BELOW -> {
                val rise = formatClock(win.riseMs!!)
                "Rises $rise, in ${formatDuration(win.untilRiseMs!!)}"
            }
            // Locale.ROOT keeps the number formatting independent of the device locale.
            State.ALWAYS -> "Always up — reaches ${String.format(Locale.ROOT, "%.0f°", win.maxElDeg)}"
            State.NEVER -> {
                val peak = String.format(Locale.ROOT, "%.1f°", win.maxElDeg)
                "Never reaches ${String.format(Locale.ROOT, "%.0f°", floorDeg)} here — peaks at $peak"
            }
        }
    }
}
