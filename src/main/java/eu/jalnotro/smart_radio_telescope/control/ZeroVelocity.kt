package eu.jalnotro.smart_radio_telescope.control

// Stop = both axes zero.
internal val ZERO_VELOCITY = JogVelocity(0.0, 0.0)
