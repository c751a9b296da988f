package eu.jalnotro.smart_radio_telescope.model

/**
 * Staleness rules for the live readouts, so a dead feed does not keep
 * showing frozen numbers as live.
 */
object Freshness {

    /** Signal is considered stale once no SIGNAL was received for this long. */
    const val SIGNAL_STALE_MS = 3500L

    /** Mount status / capabilities are considered stale after this long. */
    const val STATUS_STALE_MS = 2000L

    /** A feed counts as stale if it never produced data or too long ago. */
    fun isStale(lastMs: Long?, nowMs: Long, limitMs: Long): Boolean =
        lastMs == null || nowMs - lastMs >= limitMs
}
