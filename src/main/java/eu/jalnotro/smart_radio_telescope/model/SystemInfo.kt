/*
 * Holds load, CPU temperature, memory and disk figures mapped by Gson from snake_case JSON keys;
 * every field is nullable and defaults to null, so absent keys read as null.
 */
package eu.jalnotro.smart_radio_telescope.model

import com.google.gson.annotations.SerializedName

data class SystemInfo(
    @SerializedName("load1")        val load1: Double? = null,
    @SerializedName("cpu_temp_c")   val cpuTempC: Double? = null,
    @SerializedName("mem_used_pct") val memUsedPct: Double? = null,
    @SerializedName("mem_total_mb") val memTotalMb: Double? = null,
    @SerializedName("disk_used_pct") val diskUsedPct: Double? = null,
    @SerializedName("disk_free_gb") val diskFreeGb: Double? = null,
    @SerializedName("disk_total_gb") val diskTotalGb: Double? = null,
)
