/*
 * Pairs a failure text with a Long id; equality compares both fields.
 */
package eu.jalnotro.smart_radio_telescope.viewmodel

data class CommandFailure(val text: String, val id: Long)
