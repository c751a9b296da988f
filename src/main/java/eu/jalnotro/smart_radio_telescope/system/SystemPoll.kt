package eu.jalnotro.smart_radio_telescope.system

import com.google.gson.Gson
import eu.jalnotro.smart_radio_telescope.model.SystemInfo

/**
 * One combined System-Info observation: the parsed payload (what the UI renders) and the
 * [SystemSample] (what the ring buffer records). The MCU temperature lives only on the
 * sample, never on the UI model.
 */
data class SystemPoll(
    val info: SystemInfo?,
    val sample: SystemSample,
) {
    companion object {
        /**
         * One Gson instance is shared by every poll. Gson is thread-safe, so this is fine.
         */
        private val gson = Gson()

        /**
         * Build a poll from the system-info result and the separately read MCU temperature.
         * A failed or unparsable result yields a null [info] and a gap sample.
         */
        fun of(result: Result<String>, mcuTempC: Double?, nowMs: Long): SystemPoll {
            // A failed read and a JSON parse exception both end up as a null info.
            val info = result.getOrNull()?.let {
                runCatching { gson.fromJson(it, SystemInfo::class.java) }.getOrNull()
            }
            // The sample is built only from parsed info. When info is null, even a valid MCU
            // reading is dropped and a gap is recorded.
            val sample = info?.let {
                SystemSample(
                    tMillis = nowMs,
                    piTempC = it.cpuTempC,
                    mcuTempC = mcuTempC,
                    load1 = it.load1,
                    memUsedPct = it.memUsedPct,
                    diskUsedPct = it.diskUsedPct,
                )
            } ?: gap(nowMs)
            // The UI model and the sample share one timestamp, nowMs.
            return SystemPoll(info = info, sample = sample)
        }

        /** A timestamp-only sample for a missed poll. */
        fun gap(nowMs: Long): SystemSample = SystemSample(
            tMillis = nowMs,
            piTempC = null,
            mcuTempC = null,
            load1 = null,
            memUsedPct = null,
            diskUsedPct = null,
        )
    }
}
