/*
 * Maps a shutdown reply via Gson; keys missing from the JSON keep their defaults, false or null.
 */
package eu.jalnotro.smart_radio_telescope.model

import com.google.gson.annotations.SerializedName

data class ShutdownResult(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("stopped") val stopped: Boolean = false,
    @SerializedName("slept") val slept: Boolean = false,
    @SerializedName("error") val error: String? = null,
)
