/*
 * Normalises user-typed host text into host[:port], from which the HTTP and WebSocket base URLs
 * are built; parse returns null for input it rejects.
 */
package eu.jalnotro.smart_radio_telescope.network

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal data class HostUrl(val host: String) {

    val baseUrl: String get() = "http://$host"
    val wsUrl: String get() = "ws://$host"

    companion object {
        fun parse(input: String): HostUrl? {
            var s = input.trim()
            if (s.regionMatches(0, "http://", 0, 7, ignoreCase = true)) s = s.substring(7)
            s = s.trimEnd('/')
            if (s.isEmpty()) return null
            if (s.any { it.isWhitespace() || it in "/?#@" }) return null

            val url = "http://$s".toHttpUrlOrNull() ?: return null
            val ipv6 = url.host.contains(':')
            val hostPart = if (ipv6) "[${url.host}]" else url.host
            val host = if (url.port != 80) "$hostPart:${url.port}" else hostPart
            return HostUrl(host)
        }
    }
}
