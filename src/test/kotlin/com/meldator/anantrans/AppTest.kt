/*
 * Runs the app end to end under Robolectric: each test launches MainActivity, through
 * ActivityScenario or Robolectric's activity controller, drives the Compose screen through the
 * compose test rule, and checks both the drawn nodes and the TranslationViewModel state behind
 * them. Tests that need a working engine call installModel before launching; the others launch
 * without one, and the engine then ends in ERROR. Waiting goes through await, so Compose is idled
 * between checks of each condition. The @Before step clears the factory's cached Application, so
 * each test's view model is built with that test's own Application.
 */
package com.meldator.anantrans

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.meldator.anantrans.model.ModelRepository
import com.meldator.anantrans.translation.EngineStatus
import com.meldator.anantrans.translation.TranslationViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The jobs as a user does them: MainActivity, its screen, and the view model behind it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppTest {
    /**
     * The empty rule starts no activity of its own; MainActivity sets the content, and the rule
     * only finds and drives its nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter rather than a stored value, so each access reads the Application of the test that
     * is running.
     */
    private val context: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun forgetEarlierApplication() {
        // AndroidViewModelFactory keeps the first Application it is given for good, as a phone's
        // one process would; every Robolectric test has an Application of its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
    }

    /**
     * The default intent has no action and no text extra.
     */
    private fun launch(intent: Intent = Intent(context, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent)

    /**
     * Used with ACTION_SEND and EXTRA_TEXT, and with ACTION_PROCESS_TEXT and EXTRA_PROCESS_TEXT,
     * the two ways text reaches MainActivity in these tests.
     */
    private fun textIntent(action: String, extra: String, text: String) =
        Intent(context, MainActivity::class.java).setAction(action).setType("text/plain").putExtra(extra, text)

    /** Waits as [runUntil] does, with the screen kept drawn all the while. */
    private fun await(condition: () -> Boolean) = runUntil { compose.waitForIdle(); condition() }

    /**
     * A count of at least 2 is used to mean that a text shows both in the source field and in a
     * second node such as the result card.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    /**
     * The source field is the only node on the main screen with a set-text action, so this finds
     * it without a tag.
     */
    private val sourceField get() = compose.onNode(hasSetTextAction())

    @Test
    fun startWithoutModelShowsErrorThenRetryLoadsTheInstalledModel() {
        launch().use { scenario ->
            val viewModel = scenario.viewModel()
            // With no model installed the engine reaches ERROR, and the screen then shows text
            // containing the asset model path.
            await { viewModel.state.value.engineStatus == EngineStatus.ERROR }
            compose.onNodeWithText("AnanTrans").assertIsDisplayed()
            compose.onNodeWithText(ModelRepository.ASSET_MODEL_PATH, substring = true).assertIsDisplayed()
            sourceField.performTextInput("hello")
            // Translating before the model is ready leaves a message on screen instead of a
            // result.
            compose.onNodeWithText("翻译").performClick()
            compose.onNodeWithText("请先准备离线翻译模型").assertIsDisplayed()

            // After the install, retry must reach READY, and "hello" must then appear twice
            // without another tap on translate.
            installModel(context)
            compose.onNodeWithText("重试").performClick()
            await { viewModel.state.value.engineStatus == EngineStatus.READY }
            await { count("hello") >= 2 }
        }
    }

    @Test
    fun translateButtonTranslatesLongTextAndStopEndsItPartWay() {
        installModel(context)
        launch(textIntent(Intent.ACTION_SEND, Intent.EXTRA_TEXT, "hello")).use { scenario ->
            val viewModel = scenario.viewModel()
            await { count("hello") >= 2 }
            // The 100 words "word0" to "word99" make 689 characters, long enough that output is
            // still arriving when it passes 20 characters.
            val words = List(100) { "word$it" }.joinToString(" ")
            sourceField.performTextReplacement(words)
            compose.onNodeWithText("翻译").performClick()
            await { viewModel.state.value.translatedText.length > 20 }
            // Stop is tapped partway; the translate label must be back at once.
            compose.onNodeWithText("停止").performClick()
            compose.onNodeWithText("翻译").assertIsDisplayed()
            val partial = viewModel.state.value.translatedText
            // A 300 ms wait with the screen kept idle; the text captured at stop must not have
            // grown by the end.
            val later = System.currentTimeMillis() + 300
            await { System.currentTimeMillis() > later }
            assertEquals(partial, viewModel.state.value.translatedText)
            // The partial output must be a prefix of the 689-character input and shorter than it.
            assertTrue(words.startsWith(partial) && partial.length < words.length)
        }
    }

    @Test
    fun clearButtonEmptiesTheText() {
        launch().use {
            sourceField.performTextInput("some text")
            compose.onNodeWithContentDescription("清除文字").performClick()
            // Clearing removes the text, and with empty text the clear icon is gone too.
            compose.onNodeWithText("some text").assertDoesNotExist()
            compose.onNodeWithContentDescription("清除文字").assertDoesNotExist()
        }
    }

    @Test
    fun pickersChooseSourceWithAutoAndTargetWithoutAndSwapExchangesThem() {
        launch().use { scenario ->
            compose.onNodeWithText("自动检测").performClick()
            compose.onNodeWithText("自动识别输入语言").assertIsDisplayed()
            compose.onNodeWithText("English").performClick()
            compose.onNodeWithText("中文").performClick()
            compose.onNodeWithText("选择目标语言").assertIsDisplayed()
            compose.onNodeWithText("自动识别输入语言").assertDoesNotExist()
            compose.onNodeWithText("日本語").performClick()
            compose.onNodeWithText("English").assertIsDisplayed()
            compose.onNodeWithText("日本語").assertIsDisplayed()
            compose.onNodeWithText("互换").performClick()
            val state = scenario.viewModel().state.value
            assertEquals("ja" to "en", state.sourceLanguage.code to state.targetLanguage.code)
        }
    }

    @Test
    fun sharedAndSelectedTextIsTranslatedAtLaunchAndOnNewIntent() {
        installModel(context)
        // buildActivity is used here instead of ActivityScenario because newIntent is needed to
        // send a second intent to the running activity.
        val activity = Robolectric.buildActivity(
            MainActivity::class.java,
            textIntent(Intent.ACTION_SEND, Intent.EXTRA_TEXT, "hello world"),
        ).setup()
        // Read from the activity's own store, so this is the same instance the screen uses.
        val viewModel = ViewModelProvider(activity.get())[TranslationViewModel::class.java]
        await { viewModel.state.value.engineStatus == EngineStatus.READY }
        await { count("hello world") >= 2 }
        // The second text arrives as ACTION_PROCESS_TEXT through onNewIntent and must be
        // translated like the first.
        activity.newIntent(textIntent(Intent.ACTION_PROCESS_TEXT, Intent.EXTRA_PROCESS_TEXT, "早上好 世界"))
        await { count("早上好 世界") >= 2 }
        // The controller is not closed by use, so the lifecycle is driven to destroy by hand.
        activity.pause().stop().destroy()
    }

    @Test
    fun historyDrawerShowsRecordsClearsThemAndHoldsTheSwitch() {
        installModel(context)
        launch(textIntent(Intent.ACTION_SEND, Intent.EXTRA_TEXT, "first text")).use { scenario ->
            val viewModel = scenario.viewModel()
            await { viewModel.state.value.history.isNotEmpty() }
            compose.onNodeWithContentDescription("历史记录").performClick()
            compose.onNodeWithText("自动检测 → 中文").assertIsDisplayed()
            // While the drawer is open, the history switch is the only toggleable node on screen.
            compose.onNode(isToggleable()).performClick()
            assertFalse(viewModel.state.value.historyEnabled)
            compose.onNodeWithText("清空历史").performClick()
            compose.onNodeWithText("自动检测 → 中文").assertDoesNotExist()
            compose.onNodeWithContentDescription("关闭历史").performClick()
            // The closed drawer stays composed off screen, so the check is that it is not
            // displayed rather than that it does not exist.
            compose.onNodeWithText("翻译历史").assertIsNotDisplayed()
        }
    }

    @Test
    fun settingsAreKeptAcrossRestartsAndLegalTextShows() {
        launch().use {
            compose.onNodeWithContentDescription("设置").performClick()
            // Both settings are toggled in one menu session, since those items leave the menu
            // open.
            compose.onNodeWithText("自动翻译").performClick()
            compose.onNodeWithText("使用上下文").performClick()
            compose.onNodeWithText("开源许可").performClick()
            compose.onNodeWithText("Apache License 2.0", substring = true).assertIsDisplayed()
            compose.onNodeWithText("关闭").performClick()
            compose.onNodeWithText("Apache License 2.0", substring = true).assertDoesNotExist()
        }
        // A fresh launch in the same test: autoTranslate must now be false and useContext true,
        // the toggled values kept by the view model.
        launch().use { scenario ->
            val state = scenario.viewModel().state.value
            assertFalse(state.autoTranslate)
            assertTrue(state.useContext)
        }
    }
}
