package com.meldator.anantrans.ui.theme

import androidx.compose.material3.Typography

/**
 * Material 3's default type scale; Theme.kt hands it to MaterialTheme.
 */
val AnanTypography = Typography()
