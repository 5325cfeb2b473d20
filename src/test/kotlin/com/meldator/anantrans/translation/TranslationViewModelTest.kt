/*
 * Tests TranslationViewModel under Robolectric. Each view model gets its own ViewModelStore, and
 * every store is cleared after the test. Most tests first call installModel, wait for the engine
 * to reach READY, and then drive the view model through onSourceTextChanged and translateNow.
 * runUntil moves the main looper clock forward in step with real time. idle moves only the looper
 * clock, which lets a test check what has happened once a pause has passed.
 */
package com.meldator.anantrans.translation

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.meldator.anantrans.installModel
import com.meldator.anantrans.model.ModelRepository
import com.meldator.anantrans.runUntil
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TranslationViewModelTest {
    private val context: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Holds every store that newViewModel creates, so clearViewModels can clear them after each
     * test.
     */
    private val stores = mutableListOf<ViewModelStore>()

    /** A view model that is cleared after the test, as leaving its screen would clear it. */
    private fun newViewModel(): TranslationViewModel =
        ViewModelProvider(ViewModelStore().also { stores += it }, ViewModelProvider.AndroidViewModelFactory(context))[
            TranslationViewModel::class.java,
        ]

    @After
    fun clearViewModels() = stores.forEach { it.clear() }

    /**
     * The model is installed before the view model exists, so the view model's own preparation
     * finds it.
     */
    private fun readyViewModel(autoTranslate: Boolean = false): TranslationViewModel {
        installModel(context)
        val viewModel = newViewModel()
        runUntil { viewModel.state.value.engineStatus == EngineStatus.READY }
        viewModel.setAutoTranslate(autoTranslate)
        return viewModel
    }

    private fun TranslationViewModel.translate(text: String) {
        onSourceTextChanged(text)
        translateNow()
        runUntil { !state.value.isTranslating }
    }

    /**
     * Moves only the main looper's clock and does not sleep, so the engine's threads get no extra
     * real time.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun preparingWithoutTheAssetFailsCleanlyAndRetryPreparesAgain() {
        val viewModel = newViewModel()
        // With no model installed, setup fails and reports the asset path as its message.
        runUntil { viewModel.state.value.engineStatus == EngineStatus.ERROR }
        assertEquals(ModelRepository.ASSET_MODEL_PATH, viewModel.state.value.message)
        // Neither a partial copy nor the marker is left behind.
        val folder = ModelRepository(context).getModelFile().parentFile!!
        // folder.list() is non-null only if the folder still exists, so the folder remains but
        // holds nothing.
        assertEquals(emptyList<String>(), folder.list()!!.toList())
        // Preparing again makes the model folder anew.
        folder.delete()
        viewModel.retryModelSetup()
        runUntil { viewModel.state.value.engineStatus == EngineStatus.ERROR && folder.isDirectory }
    }

    @Test
    fun anInstalledModelLoadsAndAMissingFileFailsToLoad() {
        val viewModel = readyViewModel()
        // The model file is removed after READY, so the explicit reload must fail with the fixed
        // load-failure message.
        ModelRepository(context).getModelFile().delete()
        viewModel.loadModel()
        runUntil { viewModel.state.value.engineStatus == EngineStatus.ERROR }
        assertEquals("离线模型加载失败", viewModel.state.value.message)
    }

    @Test
    fun typingTranslatesAfterThePauseTokenByToken() {
        val viewModel = readyViewModel(autoTranslate = true)
        viewModel.onSourceTextChanged("one two three 四五")
        // 700 ms of looper time passes, and at that point the test requires isTranslating to be
        // false.
        idle(700)
        assertFalse(viewModel.state.value.isTranslating)
        val seen = mutableSetOf<String>()
        // Collects each translatedText seen until history shows the run has finished; the partial
        // prefixes prove that the output arrived in pieces.
        runUntil { seen += viewModel.state.value.translatedText; viewModel.state.value.history.isNotEmpty() }
        assertEquals("one two three 四五", viewModel.state.value.translatedText)
        assertTrue(seen.toString(), "one " in seen && "one two three 四" in seen)
    }

    @Test
    fun typingWaitsOnLongTextAndBlankTextStopsAndClears() {
        val viewModel = readyViewModel(autoTranslate = true)
        // 81 repeats of "word " give 405 characters, and with autoTranslate on, 1 000 ms of looper
        // time still starts nothing; only translateNow does.
        val long = "word ".repeat(81)
        viewModel.onSourceTextChanged(long)
        idle(1_000)
        assertFalse(viewModel.state.value.isTranslating)
        viewModel.translateNow()
        runUntil { viewModel.state.value.translatedText.isNotEmpty() }
        viewModel.onSourceTextChanged(" ")
        // About 200 ms of real time passes, with the looper advanced alongside it, before the test
        // checks that blank input stopped the work and emptied the output.
        val later = System.currentTimeMillis() + 200
        runUntil { System.currentTimeMillis() > later }
        assertFalse(viewModel.state.value.isTranslating)
        assertEquals("", viewModel.state.value.translatedText)
    }

    @Test
    fun useContextSendsTheLastPairAsBackground() {
        val viewModel = readyViewModel()
        viewModel.translate("note:\n\nalpha")
        viewModel.setUseContext(true)
        viewModel.translate("gamma")
        // The stand-in answers from the first ":\n\n" on, so the background shows in the result.
        val result = viewModel.state.value.translatedText
        // The earlier pair must lead the result, and the new text must sit under the "[Source
        // Text]" section.
        assertTrue(result, result.startsWith("alpha\nnote:\n\nalpha") && result.contains("[Source Text]\ngamma"))
    }

    @Test
    fun swapTurnsTheTranslationIntoTheSource() {
        val viewModel = readyViewModel()
        // The stand-in echoes the trimmed source, so the trailing newline tells the two apart.
        viewModel.translate("hello world\n")
        viewModel.swapLanguages()
        val state = viewModel.state.value
        assertEquals("zh" to "en", state.sourceLanguage.code to state.targetLanguage.code)
        // The swapped source is the trimmed translation, not the typed text with its newline, and
        // the translation is emptied.
        assertEquals("hello world" to "", state.sourceText to state.translatedText)
    }

    @Test
    fun autoIsRefusedAsTarget() {
        val viewModel = newViewModel()
        // The engine does not need to be ready, and the default "zh" target is kept.
        viewModel.chooseTargetLanguage(TranslationLanguage.Auto)
        assertEquals("zh", viewModel.state.value.targetLanguage.code)
    }

    @Test
    fun historyKeepsNewestFirstAndStoresNothingWhenOff() {
        val viewModel = readyViewModel()
        viewModel.translate("first")
        viewModel.translate("second")
        // A second view model reads the same stored history, newest first.
        assertEquals(listOf("second", "first"), newViewModel().state.value.history.map { it.source })
        viewModel.setHistoryEnabled(false)
        viewModel.translate("third")
        // With history off, the third translation adds no entry.
        assertEquals(listOf("second", "first"), viewModel.state.value.history.map { it.source })
    }
}
