package eu.jalnotro.smart_radio_telescope.data

/**
 * x and y are 0 and carry no position when visible is false.
 */
data class StarScreenPos(
    val star: Star,
    /** Screen x in 0..1 (normalised) */
    val x: Float,
    /** Screen y in 0..1 (normalised) */
    val y: Float,
    val visible: Boolean
)
