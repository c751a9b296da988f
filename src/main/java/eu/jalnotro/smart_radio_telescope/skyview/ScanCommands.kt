package eu.jalnotro.smart_radio_telescope.skyview

// Commands a scan sends to the telescope.
interface ScanCommands {
  /**
   * Each command returns the controller's reply body, or the failure.
   */
  fun scan(p: ScanParams): Result<String>
  fun stop(): Result<String>
  // Sets the ADC sample rate (Hz).
  fun setAdcRate(hz: Int): Result<String>
  // Sets the position/status update rate (Hz).
  fun setPosRate(hz: Int): Result<String>
}
