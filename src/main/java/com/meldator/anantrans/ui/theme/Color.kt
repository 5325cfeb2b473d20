/*
 * Fixed ARGB colors for the app theme: warm light paper and ink tones, accent hues, and a Night
 * set for dark mode.
 */
package com.meldator.anantrans.ui.theme

import androidx.compose.ui.graphics.Color

val Paper = Color(0xFFF8F3E7)
val PaperRaised = Color(0xFFFCF8EF)
val Ink = Color(0xFF29251F)
val InkMuted = Color(0xFF6A6257)
val Hairline = Color(0xFFD9D0C0)
val RoseWash = Color(0xFFF2E2E3)
val Violet = Color(0xFF9C5DE5)

val Rose = Color(0xFFE36A8D)

val Sky = Color(0xFF72B7E8)

val Mint = Color(0xFF72C997)

/**
 * Each Night tone pairs with one light tone above: surface, raised surface, ink, muted ink,
 * hairline and rose wash.
 */
val Night = Color(0xFF171512)
val NightRaised = Color(0xFF211E19)
val NightInk = Color(0xFFF0E9DC)
val NightMuted = Color(0xFFAAA194)
val NightHairline = Color(0xFF4A4339)
val NightRoseWash = Color(0xFF3A2C30)
