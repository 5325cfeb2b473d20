/*
 * One history entry: source text, translation, language pair and creation time.
 */
package com.meldator.anantrans.data

data class TranslationRecord(
    val source: String,
    val translation: String,
    val sourceLanguage: String,
    val targetLanguage: String,
    val createdAt: Long,
)
