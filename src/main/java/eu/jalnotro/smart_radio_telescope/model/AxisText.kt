package eu.jalnotro.smart_radio_telescope.model

/**
 * Presentation logic for the live axis capability fields.
 *
 * Endstop levels: FALSE = open, TRUE = closed. A missing field is shown as
 * UNKNOWN, never as a confident value.
 */
object AxisText {

    /**
     * Shared by every field, so missing data never resembles a real state word.
     */
    const val UNKNOWN = "—"

    /** Homing state; null (field absent or not yet received) renders as
     * unknown, not as "NOT HOMED". */
    fun homed(flag: Boolean?): String = when (flag) {
        true -> "HOMED"
        false -> "NOT HOMED"
        null -> UNKNOWN
    }

    /** One end switch: true ⇒ closed. */
    fun endstop(level: Boolean?): String = when (level) {
        // Level true means closed; an absent level falls to UNKNOWN, never to open.
        true -> "closed"
        false -> "open"
        null -> UNKNOWN
    }

    /** Compact one-line endstop summary. */
    fun endstops(az: Boolean?, el: Boolean?, pol: Boolean?): String =
        "AZ ${endstop(az)} · EL ${endstop(el)} · POL ${endstop(pol)}"
}
