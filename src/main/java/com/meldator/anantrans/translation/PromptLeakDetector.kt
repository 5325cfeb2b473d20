/*
 * Flags model output that reads like the translation instruction itself rather than a translation.
 * Both texts are lowercased and stripped to letters and digits, so phrases are matched with spaces
 * and punctuation removed.
 */
package com.meldator.anantrans.translation

import java.util.Locale

object PromptLeakDetector {
    fun looksLikePromptLeak(result: String, sourceText: String): Boolean {
        val normalizedResult = normalize(result)
        if (normalizedResult.isEmpty()) return false

        val normalizedSource = normalize(sourceText)
        // If the source itself reads like an instruction, a matching result may be a faithful
        // translation, so nothing is flagged.
        if (looksLikeTranslationInstruction(normalizedSource)) return false

        return looksLikeTranslationInstruction(normalizedResult)
    }

    private fun looksLikeTranslationInstruction(text: String): Boolean {
        // A telltale phrase alone is not enough. "Without additional explanation." lacks translate
        // and is not flagged, but the compact prompt's wording contains both parts and is flagged.
        val englishPromptLeak = (
            "onlyoutputthetranslatedresult" in text ||
                "returnonlythetranslation" in text ||
                "withoutadditionalexplanation" in text
            ) && ("translate" in text || "translatedresult" in text)

        val chinesePromptLeak = (
            "输出翻译结果" in text ||
                "输出译文" in text ||
                "翻译后的结果" in text
            ) && ("解释" in text || "只输出" in text || "仅输出" in text)

        // All three parts must hold: a source-reference phrase, 翻译, and an explanation or target
        // wording.
        val chineseTranslateLeak = (
            "以下文本" in text ||
                "以下片段" in text ||
                "源文本" in text
            ) && "翻译" in text && (
            "解释" in text ||
                "译文" in text ||
                "翻译成" in text ||
                "翻译为" in text
            )

        return englishPromptLeak || chinesePromptLeak || chineseTranslateLeak
    }

    private fun normalize(text: String): String {
        return text.lowercase(Locale.ROOT)
            .filter { it.isLetterOrDigit() }
    }
}
