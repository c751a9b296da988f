package eu.jalnotro.smart_radio_telescope.system

import java.util.Locale

object Uptime {
    /** Fallback display when the uptime is absent. */
    const val UNKNOWN = "—"

    /**
     * Uptime formatted as `dd hh:mm:ss`. Negative or non-finite values show
     * the fallback, never a negative or garbage duration.
     */
    fun format(seconds: Double?): String {
        // Checked before toLong. NaN would turn into 0, and infinity would saturate to a huge
        // count of days.
        if (seconds == null || !seconds.isFinite() || seconds < 0) return UNKNOWN
        val total = seconds.toLong()
        // Days are not capped or padded. For example 90061 s gives "1d 01:01:01".
        val days = total / 86400
        val hours = (total % 86400) / 3600
        val minutes = (total % 3600) / 60
        val secs = total % 60
        return "%dd %02d:%02d:%02d".format(Locale.ROOT, days, hours, minutes, secs)
    }
}
