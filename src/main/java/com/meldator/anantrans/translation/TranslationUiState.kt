/*
 * Holds one immutable snapshot of the translation screen's state; since every field is a val, a
 * changed state has to be produced with copy.
 */
package com.meldator.anantrans.translation

import com.meldator.anantrans.data.TranslationRecord

/**
 * Defaults start with Auto source, Chinese target, engine NOT_INSTALLED, zero progress,
 * auto-translate and history on, and no message.
 */
data class TranslationUiState(
    val sourceText: String = "",
    val translatedText: String = "",
    val sourceLanguage: TranslationLanguage = TranslationLanguage.Auto,
    val targetLanguage: TranslationLanguage = TranslationLanguage.Supported.first { it.code == "zh" },
    val engineStatus: EngineStatus = EngineStatus.NOT_INSTALLED,
    val preparationProgress: Float = 0f,
    val isTranslating: Boolean = false,
    val autoTranslate: Boolean = true,
    val useContext: Boolean = false,
    val historyEnabled: Boolean = true,
    val history: List<TranslationRecord> = emptyList(),
    val message: String? = null
)
