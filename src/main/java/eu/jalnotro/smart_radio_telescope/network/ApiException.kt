package eu.jalnotro.smart_radio_telescope.network

import java.io.IOException

/**
 * The controller answered, but with an HTTP error: [code] and the [reason] that
 * [ApiError.reason] read from its body.
 */
class ApiException(val code: Int, val reason: String) : IOException("HTTP $code: $reason")
