package eu.jalnotro.smart_radio_telescope.control

import kotlin.math.abs
import kotlin.math.sign

/** Pure joystick mapping functions, no Android or Compose dependencies. */
object JoystickMath {
    /** Normalized dead zone radius; anything inside this drag magnitude produces zero velocity. */
    const val DEAD_ZONE = 0.08

    /** Speed just past the dead zone (floor of the signed speed curve). */
    const val JOG_MIN_DPS = 2.0

    /** Speed at full deflection (ceiling of the signed speed curve). */
    const val JOG_MAX_DPS = 10.0

    /**
     * Maps one normalized axis component ([-1, 1]) to a signed, curved speed in
     * degrees/second: `sign(component) * (MIN + (MAX - MIN) * t^2)` where `t` is the
     * magnitude past [DEAD_ZONE] rescaled into `[0, 1]`.
     */
    fun axisDps(component: Double): Double {
        // Needed because coerceIn lets NaN through unchanged.
        if (component.isNaN()) return 0.0
        val clamped = component.coerceIn(-1.0, 1.0)
        val magnitude = abs(clamped)
        // Speed jumps from 0 straight to JOG_MIN_DPS at the dead-zone edge, with no ramp through 0
        // to 2.
        if (magnitude <= DEAD_ZONE) return 0.0
        // Rescales 0.08..1 to 0..1. For example, component 0.54 gives t = 0.5, so the speed is 2 +
        // 8 × 0.25 = 4.0 dps.
        val t = (magnitude - DEAD_ZONE) / (1.0 - DEAD_ZONE)
        return sign(clamped) * (JOG_MIN_DPS + (JOG_MAX_DPS - JOG_MIN_DPS) * t * t)
    }

    /**
     * Maps a raw drag offset (pixels, relative to the stick's center) plus the stick's
     * known [radius] to an azimuth/elevation [JogVelocity] in degrees/second. Dragging
     * the handle's Y *up* (negative pixel delta on screen) increases elevation.
     *
     * Each axis is normalized by [radius] independently before the curve is applied, so
     * a diagonal drag saturates each axis on its own rather than scaling both.
     */
    fun velocity(dx: Float, dy: Float, radius: Float): JogVelocity {
        // Zero or negative radius yields stop instead of dividing by zero or flipping axis signs.
        if (radius <= 0f) return ZERO_VELOCITY
        val nx = dx.toDouble() / radius.toDouble()
        // Screen Y grows downward. With radius 100, dx = 100 and dy = -54 give az 10 and el 4.0.
        val ny = (-dy).toDouble() / radius.toDouble()
        return JogVelocity(azDps = axisDps(nx), elDps = axisDps(ny))
    }
}
