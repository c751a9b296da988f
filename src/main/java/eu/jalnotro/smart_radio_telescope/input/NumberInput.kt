package eu.jalnotro.smart_radio_telescope.input

/**
 * Strict parsing for numeric form fields. A full match is required so that
 * `"12abc"` or `"1-2"` never half-parse the way `toDoubleOrNull()` alone
 * would; accepts comma or dot as decimal separator.
 */
object NumberInput {

    /**
     * Matches "5", "5.", ".5", ",5" and "1e3"; a lone sign or separator fails.
     */
    private val PLAIN =
        Regex("""[+-]?(\d+([.,]\d*)?|[.,]\d+)([eE][+-]?\d+)?""")

    /** Parse a whole-field number; null on anything but a clean number
     * (blank, trailing garbage, overflow to ±Infinity). */
    fun parse(text: String): Double? {
        val t = text.trim()
        if (!PLAIN.matches(t)) return null
        val v = t.replace(',', '.').toDoubleOrNull() ?: return null
        // "1e400" matches yet parses to Infinity.
        return if (v.isFinite()) v else null
    }

    /** Parse and range-check in one step: null if unparseable or outside
     * [min, max]. */
    fun inRange(text: String, min: Double, max: Double): Double? =
        parse(text)?.takeIf { it in min..max }

    /** Parse and require > 0. */
    fun positive(text: String): Double? = parse(text)?.takeIf { it > 0.0 }
}
