package eu.jalnotro.smart_radio_telescope.splash

/**
 * The splash's timing budget: durations and the small pieces of pure timeline
 * arithmetic the composable sequences with. All seconds.
 */
object SplashTiming {

    /**
     * The camera push-in: an ease-in-out zoom. Progress is the shared [ramp]; the
     * composable maps it onto its scale range. (Seconds.)
     */
    const val ANIM = 3.2f

    /** Hold on the final frame before the handoff fade. (Seconds.) */
    const val HOLD = 0.5f

    /** Cross-fade duration from splash to the Main app. (Seconds.) */
    const val FADE = 0.6f

    /** Total animated timeline, standard motion: push-in + hold. (Seconds.) */
    const val DUR = ANIM + HOLD

    /**
     * Reduced-motion still: no camera push — just a calmly drawn frame held for a
     * beat. (Seconds.)
     */
    const val STILL = 1.2f

    /**
     * Assumes lo <= hi. Otherwise a value above hi comes back as hi.
     */
    fun clamp(x: Float, lo: Float = 0f, hi: Float = 1f): Float = if (x < lo) lo else if (x > hi) hi else x

    /** Smoothstep ramp: 0 before [a], 1 after [b]. */
    fun ramp(a: Float, b: Float, x: Float): Float {
        // Precondition: a != b. With a == b the division gives NaN or infinity. NaN fails both
        // comparisons in clamp and passes straight through.
        val t = clamp((x - a) / (b - a))
        // Smoothstep 3t² − 2t³ has zero slope at both ends. For example t = 0.5 gives 0.5, and t =
        // 0.25 gives 0.15625.
        return t * t * (3 - 2 * t)
    }

    /** Wrap [x] into [0, m) — for phases that must stay in range without drifting. */
    fun wrap01(x: Float, m: Float = 1f): Float = ((x % m) + m) % m

    /** Fade the overlay out over the 0.6 s after the animated timeline ends. */
    fun overlayAlpha(t: Float): Float = 1f - ramp(DUR, DUR + FADE, t)

    /** True once [t] has reached the splash's total length for the given motion mode. */
    fun isFinished(t: Float, reducedMotion: Boolean): Boolean = t >= totalSeconds(reducedMotion)

    /** Parabola coefficient that reaches [rim] at ±[halfWidth] from the vertex. */
    fun coefficient(halfWidth: Float, rim: Float): Float = rim / (halfWidth * halfWidth)

    /** Where parallel light focuses for that parabola: vertex - 1/(4a). */
    fun focusY(vertexY: Float, coefficient: Float): Float = vertexY - 1f / (4f * coefficient)

    /** Linear blend a→b at fraction t. */
    fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    /**
     * Total time the splash screen is on: the full animated sequence's length, or a
     * short still hold under reduced motion, plus the fade. (Seconds.)
     */
    fun totalSeconds(reducedMotion: Boolean): Float =
        (if (reducedMotion) STILL else DUR) + FADE
}
