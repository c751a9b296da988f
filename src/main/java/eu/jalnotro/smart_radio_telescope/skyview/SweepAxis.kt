package eu.jalnotro.smart_radio_telescope.skyview

/** The axis swept fast during the scan. Maps to ScanParams.sweep ("AZ" | "EL"). */
enum class SweepAxis { AZ, EL }
