/*
 * Builds the plain-text translation request and wraps it in HY-MT chat markers. build puts
 * optional background and terminology sections ahead of the task in one of two layouts.
 * wrapForModel is then applied to the finished prompt.
 */
package com.meldator.anantrans.translation

/**
 * 构建 HY-MT 翻译提示词，可附带背景信息与参考译法。
 */
object HyMtPromptBuilder {
    enum class Style {
        COMPACT,
        STRUCTURED,
    }

    fun build(
        sourceText: String,
        target: TranslationLanguage,
        background: String? = null,
        terminology: Map<String, String> = emptyMap(),
        style: Style = Style.COMPACT,
    ): String {
        // Auto is rejected because the instruction has to name a concrete language through
        // englishName.
        require(target != TranslationLanguage.Auto) { "Target language cannot be automatic" }

        // Trimming comes before the emptiness check, so whitespace-only input also fails the
        // require.
        val text = sourceText.trim()
        require(text.isNotEmpty()) { "Source text cannot be empty" }

        return buildString {
            if (!background.isNullOrBlank()) {
                appendLine("[Background Information]")
                appendLine(background.trim())
                appendLine()
            }
            if (terminology.isNotEmpty()) {
                appendLine("Reference the following translations:")
                // Writes one line per entry in the map's iteration order; for example, cat mapped
                // to chat gives "cat translates to chat".
                terminology.forEach { (source, targetText) ->
                    appendLine("$source translates to $targetText")
                }
                appendLine()
            }
            when (style) {
                Style.COMPACT -> {
                    appendLine("Translate the following segment into ${target.englishName}, without additional explanation:")
                    appendLine()
                    // Appended with no trailing newline, so the prompt ends exactly at the source
                    // text. STRUCTURED ends on the task sentence instead.
                    append(text)
                }

                Style.STRUCTURED -> {
                    appendLine("[Source Text]")
                    appendLine(text)
                    appendLine()
                    appendLine("[Translation Task]")
                    append("Translate the [Source Text] into ${target.englishName}.")
                }
            }
        }
    }

    /**
     * The prompt ends on the assistant marker, so whatever the model generates next is treated as
     * its answer.
     */
    fun wrapForModel(userPrompt: String): String {
        return buildString {
            append("<｜hy_begin▁of▁sentence｜>")
            append("<｜hy_User｜>")
            append(userPrompt)
            append("<｜hy_Assistant｜>")
        }
    }
}
