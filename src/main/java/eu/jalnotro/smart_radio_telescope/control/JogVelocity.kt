package eu.jalnotro.smart_radio_telescope.control

/**
 * Signed joystick velocity in degrees/second.
 */
data class JogVelocity(val azDps: Double, val elDps: Double)
