/*
 * Receives text shared into the app through ACTION_SEND or ACTION_PROCESS_TEXT intents and passes
 * it to TranslationScreen. onCreate reads the intent that launched the activity. onNewIntent
 * replaces the text when an already running activity gets a new intent, and the screen then
 * recomposes.
 */
package com.meldator.anantrans

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.meldator.anantrans.ui.TranslationScreen
import com.meldator.anantrans.ui.theme.AnanTransTheme

class MainActivity : ComponentActivity() {
    /**
     * Compose observes this state, so reassigning it in onNewIntent updates TranslationScreen
     * without another setContent call.
     */
    private var incomingText by mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        incomingText = intent.extractText()
        setContent {
            AnanTransTheme {
                TranslationScreen(incomingText = incomingText)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent returning the newest intent rather than the launching one.
        setIntent(intent)
        incomingText = intent.extractText()
    }

    /**
     * Returns an empty string for a null intent, any other action or a missing extra.
     */
    private fun Intent?.extractText(): String {
        if (this == null) return ""
        return when (action) {
            Intent.ACTION_SEND -> getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString().orEmpty()
            Intent.ACTION_PROCESS_TEXT -> getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString().orEmpty()
            else -> ""
        }
    }
}
