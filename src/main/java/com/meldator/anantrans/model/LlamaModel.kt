/*
 * Wraps a native library for loading a model, streaming generated text, stopping and releasing it.
 * The companion's init loads the library before any native method can run. load must return true
 * before translate is called. translate runs the native call on the IO dispatcher and forwards
 * each token to the caller's lambda. A callback captures either the final text or an error
 * message.
 */
package com.meldator.anantrans.model

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LlamaModel {
    private var loaded = false

    suspend fun load(modelPath: String, contextSize: Int = 4096): Boolean = withContext(Dispatchers.IO) {
        val cores = Runtime.getRuntime().availableProcessors()
        // Leaves two cores free, clamped to 2..4 threads: 8 cores gives 6, capped to 4; 3 cores
        // gives 1, raised to 2.
        val threads = (cores - 2).coerceIn(2, 4)
        loaded = nativeLoadModel(modelPath, contextSize, threads)
        loaded
    }

    suspend fun translate(prompt: String, maxTokens: Int, onToken: (String) -> Unit): String =
        withContext(Dispatchers.IO) {
            // Throws IllegalStateException if load failed, was never called, or release has run.
            check(loaded) { "Offline model is not loaded" }
            var result = ""
            var error: String? = null
            nativeTranslate(
                prompt,
                maxTokens,
                object : GenerationCallback {
                    override fun onToken(token: String) = onToken.invoke(token)
                    override fun onComplete(value: String) { result = value }
                    override fun onError(message: String) { error = message }
                },
            )
            // A reported native error is rethrown as IllegalStateException; if neither onComplete
            // nor onError fired, the empty string is returned.
            error?.let { error(it) }
            result
        }

    fun stop() {
        nativeStop()
    }

    fun release() {
        // The flag keeps a second release, or a release after a failed load, from reaching the
        // native side.
        if (loaded) {
            nativeRelease()
            loaded = false
        }
    }

    private external fun nativeLoadModel(modelPath: String, contextSize: Int, threads: Int): Boolean
    private external fun nativeTranslate(prompt: String, maxTokens: Int, callback: GenerationCallback)
    private external fun nativeStop()
    private external fun nativeRelease()

    interface GenerationCallback {
        fun onToken(token: String)
        fun onComplete(result: String)
        fun onError(message: String)
    }

    companion object {
        init {
            System.loadLibrary("anantrans_jni")
        }
    }
}
