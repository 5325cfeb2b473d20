/*
 * Gives a command-line run of the app that ends with its screen printed and saved. main hands the
 * first argument to StartSession as a system property, and StartSession reads it back, optionally
 * installs a model, launches MainActivity and waits in two stages: first for the engine to leave
 * PREPARING and LOADING, then for the screen's texts to stay unchanged for more than 1.5 s while
 * nothing is being translated. It then prints those texts and draws the decor view into a PNG
 * file.
 */
package com.meldator.anantrans

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.meldator.anantrans.translation.EngineStatus
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start: Robolectric stands in for the phone and only runs inside a JUnit runner, so main()
 * runs [StartSession], which launches MainActivity (with the given text shared to it as
 * ACTION_SEND text/plain), lets it run until the screen settles, prints the screen's texts and
 * saves a PNG of it. `-Dstart.model=installed` first puts an installed model on the phone.
 *   mvn -B -q test-compile exec:exec@start [-Dstart.text="..."] [-Dstart.model=installed]
 */
object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        // With no argument the property is an empty string, which StartSession treats as no shared
        // text.
        System.setProperty("start.text", args.firstOrNull().orEmpty())
        // runClasses blocks until the session test has finished; each failure's trace is printed
        // before exiting.
        val result = JUnitCore.runClasses(StartSession::class.java)
        result.failures.forEach { println(it.trace) }
        // Exit status 0 on success and 1 otherwise.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/**
 * xhdpi fixes the density at twice mdpi, so the saved PNG has twice as many pixels as the layout
 * has dp.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartSession {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Only the exact value "installed" installs a model; any other value leaves none.
        if (System.getProperty("start.model") == "installed") installModel(context)
        val intent = Intent(context, MainActivity::class.java)
        // Empty text leaves the intent without action or extra, so the app starts with nothing
        // shared.
        System.getProperty("start.text").orEmpty().takeIf { it.isNotEmpty() }?.let {
            intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it)
        }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            val viewModel = scenario.viewModel()
            // Each wait is capped at 60 s; this one also ends at READY, ERROR or NOT_INSTALLED.
            runUntil(60_000) {
                viewModel.state.value.engineStatus.let { it != EngineStatus.PREPARING && it != EngineStatus.LOADING }
            }
            var shown = ""
            var sameSince = System.currentTimeMillis()
            // sameSince is reset whenever the texts change, so this ends only after no translation
            // is running and the screen has been unchanged for over 1500 ms.
            runUntil(60_000) {
                val now = screenTexts()
                if (now != shown) sameSince = System.currentTimeMillis()
                shown = now
                !viewModel.state.value.isTranslating && System.currentTimeMillis() - sameSince > 1_500
            }
            println(shown)
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap matches the decor view's measured size, and the view draws itself
                // into it through a Canvas.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The start.screenshot property overrides the output path; mkdirs creates missing
                // parent folders.
                val out = File(System.getProperty("start.screenshot", "target/screenshots/start.png"))
                out.parentFile.mkdirs()
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screen saved to ${out.absolutePath}")
            }
        }
    }

    /**
     * The unmerged tree reports each text separately; content descriptions are wrapped in brackets
     * to tell them from text, and blank strings are dropped before joining with newlines.
     */
    private fun screenTexts(): String =
        compose.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .filter { it.boundsInRoot.right > 0f } // the closed drawer lies left of the screen
            .flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                    node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
            }
            .filter { it.isNotBlank() }
            .joinToString("\n")
}
