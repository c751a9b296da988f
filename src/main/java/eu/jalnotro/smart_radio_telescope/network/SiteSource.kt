/*
 * Site sources, each with the lowercase string it is sent as.
 */
package eu.jalnotro.smart_radio_telescope.network

enum class SiteSource(val wire: String) {
    MANUAL("manual"),
    PHONE("phone")
}
