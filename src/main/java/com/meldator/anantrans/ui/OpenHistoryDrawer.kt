package com.meldator.anantrans.ui

import androidx.compose.material3.DrawerState

/**
 * Suspends until the drawer finishes animating open; needs a coroutine.
 */
private suspend fun openHistoryDrawer(historyDrawerState: DrawerState) {
    historyDrawerState.open()
}
