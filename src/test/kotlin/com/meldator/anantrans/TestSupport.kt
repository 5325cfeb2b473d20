package com.meldator.anantrans

import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.meldator.anantrans.model.ModelRepository
import com.meldator.anantrans.translation.TranslationViewModel
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Puts an installed model where ModelRepository looks for it: a sparse file of exactly
 * MODEL_SIZE_BYTES and the marker that a checked copy writes.
 */
fun installModel(context: Context): File {
    val model = ModelRepository(context).getModelFile()
    model.parentFile!!.mkdirs()
    RandomAccessFile(model, "rw").use { it.setLength(ModelRepository.MODEL_SIZE_BYTES) }
    File(model.parentFile, "${ModelRepository.MODEL_FILE_NAME}.sha256").writeText(ModelRepository.MODEL_SHA256)
    return model
}

/** The view model that the launched activity's screen uses. */
fun ActivityScenario<MainActivity>.viewModel(): TranslationViewModel {
    lateinit var viewModel: TranslationViewModel
    onActivity { viewModel = ViewModelProvider(it)[TranslationViewModel::class.java] }
    return viewModel
}

/**
 * Lets the emulated phone run until [condition] holds: real time for the engine's threads, and the
 * same time on the main looper's clock, so delays and posted results come due as on a device.
 */
fun runUntil(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    var clock = System.currentTimeMillis()
    while (!condition()) {
        check(clock < deadline) { "Not reached within $timeoutMillis ms" }
        Thread.sleep(10)
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock))
        clock = now
    }
}
