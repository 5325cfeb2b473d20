/*
 * Copies the model bundled in the app's assets into a no-backup directory, hashing and counting
 * bytes as they stream. Installed means the file has the expected length and a sidecar file holds
 * the expected hash. Copying goes to a .part file; the sidecar is deleted first and written last,
 * so an interrupted run never looks installed.
 */
package com.meldator.anantrans.model

import android.content.Context
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class ModelRepository(private val context: Context) {
    fun getModelFile(): File = File(File(context.noBackupFilesDir, "models"), MODEL_FILE_NAME)

    private val verificationFile: File
        get() = File(getModelFile().parentFile, "$MODEL_FILE_NAME.sha256")

    fun isInstalled(): Boolean {
        val model = getModelFile()
        // The file itself is not rehashed here; the sidecar written after a verified copy stands
        // in for that check.
        return model.isFile &&
            model.length() == MODEL_SIZE_BYTES &&
            readTextOrNull(verificationFile) == MODEL_SHA256
    }

    suspend fun prepareBundledModel(
        onProgress: (copied: Long, total: Long) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        if (isInstalled()) return@withContext getModelFile()

        val destination = getModelFile()
        destination.parentFile?.mkdirs()
        val partial = File(destination.parentFile, "$MODEL_FILE_NAME.part")
        partial.delete()
        // Removing the sidecar now keeps isInstalled false until this copy finishes.
        verificationFile.delete()

        val digest = MessageDigest.getInstance("SHA-256")
        var copied = 0L
        try {
            context.assets.open(ASSET_MODEL_PATH).buffered().use { input ->
                partial.outputStream().buffered().use { output ->
                    val buffer = ByteArray(256 * 1024)
                    while (true) {
                        // Cancellation throws here; the catch below deletes the partial file and
                        // rethrows.
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        copied += read
                        // The total passed is the constant size, not the asset's length.
                        onProgress(copied, MODEL_SIZE_BYTES)
                    }
                }
            }

            require(copied == MODEL_SIZE_BYTES) {
                "Bundled model size is $copied, expected $MODEL_SIZE_BYTES"
            }
            // Each byte becomes two lowercase hex digits, matching the form of MODEL_SHA256.
            val actualHash = digest.digest().joinToString("") { "%02x".format(it) }
            require(actualHash == MODEL_SHA256) { "Bundled model checksum does not match" }

            // An existing file is removed first, since renameTo can fail when the target exists.
            if (destination.exists() && !destination.delete()) {
                error("Unable to replace the existing model")
            }
            require(partial.renameTo(destination)) { "Unable to prepare the bundled model" }
            verificationFile.writeText(MODEL_SHA256)
            destination
        } catch (exception: Throwable) {
            partial.delete()
            throw exception
        }
    }

    /**
     * Any read failure yields null, making isInstalled return false.
     */
    private fun readTextOrNull(file: File): String? = runCatching {
        if (file.isFile) file.readText().trim() else null
    }.getOrNull()

    companion object {
        const val MODEL_FILE_NAME = "Hy-MT2-1.8B-1.25Bit.gguf"
        const val ASSET_MODEL_PATH = "models/$MODEL_FILE_NAME"
        const val MODEL_SIZE_BYTES = 461_860_800L
        const val MODEL_SHA256 = "e482a38ceaaf8420573483c96ddc8449922b5f5de6a8023b70316e65d41e6de7"
    }
}
