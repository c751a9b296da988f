/*
 * Sealed set of connection states; only Connected carries a host and only Error a message.
 */
package eu.jalnotro.smart_radio_telescope.model

sealed class ConnectionState {
    object Disconnected : ConnectionState()
    object Connecting : ConnectionState()
    data class Connected(val host: String) : ConnectionState()
    data class Error(val message: String) : ConnectionState()
}
