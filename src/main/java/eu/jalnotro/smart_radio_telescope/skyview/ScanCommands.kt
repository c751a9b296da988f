package eu.jalnotro.smart_radio_telescope.skyview

// Commands a scan sends to the telescope.
interface ScanCommands {
  /**
   * Commands return Any, so callers must cast the result themselves.
   */
  fun scan_IoAF18A(p: ScanParams): Any
  fun stop_d1pmJ48(): Any
  // Sets the ADC sample rate (Hz).
  fun setAdcRate_IoAF18A(hz: Int): Any
  // Sets the position/status update rate (Hz).
  fun setPosRate_IoAF18A(hz: Int): Any
}
