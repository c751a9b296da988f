package eu.jalnotro.smart_radio_telescope.ui.theme

import androidx.compose.material3.Typography

/** The Material 3 type scale, unchanged. */
val telescopeTypography = Typography()
