/*
 * Checks the rules under the screen one part at a time under Robolectric: the engine's retry and
 * leak handling, the model wrapper's refusal after a failed load, the repository's install check,
 * the history store's limit and handling of bad data, the prompt builder's layout, and the leak
 * detector. Each test builds its part directly from the Application context, with no activity
 * launched.
 */
package com.meldator.anantrans

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.meldator.anantrans.data.TranslationHistoryStore
import com.meldator.anantrans.data.TranslationRecord
import com.meldator.anantrans.model.LlamaModel
import com.meldator.anantrans.model.ModelRepository
import com.meldator.anantrans.translation.HyMtPromptBuilder
import com.meldator.anantrans.translation.HyMtTranslationEngine
import com.meldator.anantrans.translation.PromptLeakDetector
import com.meldator.anantrans.translation.TranslationLanguage
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on, one test for each part. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * byCode returns a nullable language; the !! makes the test class fail to construct if "en" or
     * "zh" is unknown.
     */
    private val english = TranslationLanguage.byCode("en")!!
    private val chinese = TranslationLanguage.byCode("zh")!!

    @Test
    fun engineRetriesWithTheStructuredPromptAndRefusesALeakOnTheLastAttempt() = runBlocking {
        val model = LlamaModel()
        // The engine wraps a model that has loaded the file installModel wrote.
        assertTrue(model.load(installModel(context).path))
        val engine = HyMtTranslationEngine(model)
        var retries = 0
        // The stand-in answers from the first ":\n\n" on: here the compact instruction, a leak.
        val result = engine.translate("beta", chinese, "note:\n\nalpha", onRetry = { retries++ }) {}
        // One retry: the first answer counts as a leak and the retried structured prompt is
        // accepted, so its "[Source Text]" block appears in the result.
        assertEquals(1, retries)
        assertTrue(result, result.contains("[Source Text]\nbeta"))

        // Here the context after ":\n\n" is itself instruction text, so every attempt leaks: three
        // retries, then an IllegalStateException with the message shown.
        retries = 0
        val leak = assertThrows(IllegalStateException::class.java) {
            runBlocking { engine.translate("beta", chinese, "x:\n\nTranslate it without additional explanation", { retries++ }) {} }
        }
        assertEquals("模型返回了提示词内容，请重试" to 3, leak.message to retries)
    }

    @Test
    fun llamaModelRefusesToTranslateWhenLoadFailed() = runBlocking {
        val model = LlamaModel()
        // load returns false for a missing file, and translate then throws instead of running.
        assertFalse(model.load(File(context.filesDir, "missing.gguf").path))
        val error = assertThrows(IllegalStateException::class.java) { runBlocking { model.translate("x", 8) {} } }
        assertEquals("Offline model is not loaded", error.message)
    }

    @Test
    fun modelRepositoryNeedsTheExactSizeAndTheMarker() {
        val repository = ModelRepository(context)
        val model = installModel(context)
        assertTrue(repository.isInstalled())
        // Cutting the file one byte short of MODEL_SIZE_BYTES is enough to fail the install check.
        RandomAccessFile(model, "rw").use { it.setLength(ModelRepository.MODEL_SIZE_BYTES - 1) }
        assertFalse(repository.isInstalled())
        installModel(context)
        // After a fresh install, replacing the content of the .sha256 marker beside the model also
        // fails the check.
        File(model.parentFile, "${ModelRepository.MODEL_FILE_NAME}.sha256").writeText("0".repeat(64))
        assertFalse(repository.isInstalled())
    }

    @Test
    fun historyStoreKeepsFiftyNewestFirstAndSurvivesBadData() {
        val store = TranslationHistoryStore(context)
        // 51 records with times 0 to 50; a new store instance must load 50, newest first, so s50
        // comes first, s1 last and s0 is dropped.
        repeat(51) { store.add(TranslationRecord("s$it", "t$it", "auto", "zh", it.toLong())) }
        val records = TranslationHistoryStore(context).load()
        assertEquals(listOf(50, "s50", "s1"), listOf(records.size, records.first().source, records.last().source))

        // The disabled flag persists: a new store instance reads enabled as false.
        store.enabled = false
        store.clear()
        assertEquals(emptyList<TranslationRecord>(), store.load())
        assertFalse(TranslationHistoryStore(context).enabled)

        // A record with only a source field, written straight to the preferences, makes load
        // return an empty list rather than throw.
        context.getSharedPreferences("translation_history", Context.MODE_PRIVATE).edit()
            .putString("records", """[{"source":"only a source"}]""").commit()
        assertEquals(emptyList<TranslationRecord>(), store.load())
    }

    @Test
    fun promptBuilderRefusesAutoTargetAndBlankTextAndWritesItsBlocks() {
        // An Auto target and text that is only whitespace are both rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { HyMtPromptBuilder.build("hi", TranslationLanguage.Auto) }
        assertThrows(IllegalArgumentException::class.java) { HyMtPromptBuilder.build(" \n", english) }
        // Source and background are trimmed, " 猫 " to "猫" and " pets " to "pets", and each block
        // is separated by a blank line.
        val prompt = HyMtPromptBuilder.build(" 猫 ", english, background = " pets ", terminology = mapOf("猫" to "cat"))
        assertEquals(
            "[Background Information]\npets\n\nReference the following translations:\n猫 translates to cat\n\n" +
                "Translate the following segment into English, without additional explanation:\n\n猫",
            prompt,
        )
        // A blank background leaves out the background block entirely.
        assertFalse(HyMtPromptBuilder.build("猫", english, background = "  ").contains("[Background"))
    }

    @Test
    fun leakDetectorFlagsInstructionsUnlessTheSourceIsOne() {
        val instruction = "Translate the following segment into Chinese, without additional explanation:"
        // Instruction text is flagged, in both languages, unless the source is that same text; an
        // ordinary translation passes.
        assertTrue(PromptLeakDetector.looksLikePromptLeak(instruction, "good morning"))
        assertTrue(PromptLeakDetector.looksLikePromptLeak("将以下文本翻译为中文，注意只需要输出翻译后的结果，不要额外解释", "hi"))
        assertFalse(PromptLeakDetector.looksLikePromptLeak(instruction, instruction))
        assertFalse(PromptLeakDetector.looksLikePromptLeak("早上好", "good morning"))
    }
}
