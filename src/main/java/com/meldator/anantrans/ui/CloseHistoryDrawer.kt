package com.meldator.anantrans.ui

import androidx.compose.material3.DrawerState

/**
 * Suspends until the drawer finishes animating closed; needs a coroutine.
 */
private suspend fun closeHistoryDrawer(historyDrawerState: DrawerState) {
    historyDrawerState.close()
}
