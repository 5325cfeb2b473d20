/*
 * Makes up to three model calls per text: the compact prompt first, then the structured prompt on
 * retries. It returns the first non-blank result that PromptLeakDetector does not flag. onToken is
 * passed to every attempt, so callers may receive output from a rejected attempt before onRetry
 * fires.
 */
package com.meldator.anantrans.translation

import com.meldator.anantrans.model.LlamaModel
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * 使用 HY-MT 模型进行翻译。
 *
 * 结果为空或疑似提示词泄漏时，改用结构化提示词重试。
 */
class HyMtTranslationEngine(
    private val model: LlamaModel,
) {
    suspend fun translate(
        sourceText: String,
        target: TranslationLanguage,
        background: String?,
        onRetry: () -> Unit = {},
        onToken: (String) -> Unit,
    ): String {
        // Twice the source length plus 96, clamped; for example, 10 characters give 116, and 1000
        // characters hit the 2048 cap.
        val maxTokens = (sourceText.length * 2 + 96).coerceIn(96, 2048)

        repeat(MAX_RETRIES + 1) { attempt ->
            val style = if (attempt == 0) HyMtPromptBuilder.Style.COMPACT else HyMtPromptBuilder.Style.STRUCTURED
            val prompt = HyMtPromptBuilder.build(
                sourceText = sourceText,
                target = target,
                background = background,
                style = style,
            )
            val modelPrompt = HyMtPromptBuilder.wrapForModel(prompt)
            val result = model.translate(
                prompt = modelPrompt,
                maxTokens = maxTokens,
                onToken = onToken,
            )

            val promptLeak = PromptLeakDetector.looksLikePromptLeak(result, sourceText)
            if (result.isNotBlank() && !promptLeak) {
                return result
            }

            // Also fires after the final failed attempt, just before throwing or returning empty.
            onRetry()
            if (attempt == MAX_RETRIES) {
                if (promptLeak) {
                    throw IllegalStateException("模型返回了提示词内容，请重试")
                }
                return ""
            }

            // Cancellation is checked only between attempts, not during a model call.
            coroutineContext.ensureActive()
        }

        // Keeps a return path for the function; the final attempt always returns or throws above.
        return ""
    }

    fun stop() {
        model.stop()
    }

    private companion object {
        const val MAX_RETRIES = 2
    }
}
