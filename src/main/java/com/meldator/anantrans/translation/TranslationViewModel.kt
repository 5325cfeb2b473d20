/*
 * Runs an offline translation screen. It keeps one TranslationUiState in a StateFlow and, on
 * construction, either loads an installed local model or prepares the bundled one. Text and
 * language changes become debounced calls to translateNow, which streams tokens from
 * HyMtTranslationEngine into the shown translation. Each request gets an id from requestId, and
 * callbacks whose id no longer matches are ignored, so stopTranslation or a newer request silences
 * older ones. Finished results go into history and become the context for the next request when
 * context is enabled.
 */
package com.meldator.anantrans.translation

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.meldator.anantrans.data.TranslationHistoryStore
import com.meldator.anantrans.data.TranslationRecord
import com.meldator.anantrans.model.LlamaModel
import com.meldator.anantrans.model.ModelRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class TranslationViewModel(application: Application) : AndroidViewModel(application) {

    private val preferences = application.getSharedPreferences("translation_preferences", Context.MODE_PRIVATE)
    private val historyStore = TranslationHistoryStore(application)
    private val modelRepository = ModelRepository(application)
    private val llamaModel = LlamaModel()
    private val engine = HyMtTranslationEngine(llamaModel)

    /**
     * Status starts as LOADING when the model is installed, because init calls loadModel straight
     * away; otherwise it starts as NOT_INSTALLED until prepareBundledModel switches it to
     * PREPARING.
     */
    private val _state = MutableStateFlow(
        TranslationUiState(
            engineStatus = if (modelRepository.isInstalled()) EngineStatus.LOADING else EngineStatus.NOT_INSTALLED,
            autoTranslate = preferences.getBoolean(KEY_AUTO_TRANSLATE, true),
            useContext = preferences.getBoolean(KEY_USE_CONTEXT, false),
            historyEnabled = historyStore.enabled,
            history = historyStore.load()
        )
    )
    val state: StateFlow<TranslationUiState> = _state.asStateFlow()

    private var debounceJob: Job? = null
    private var translationJob: Job? = null

    // Bumped for every new or stopped request so callbacks of older requests are ignored.
    private var requestId = 0L
    /**
     * Seeded with the first loaded history record so context is available for the first request
     * after a restart; it is null when history is empty.
     */
    private var recentTranslation: TranslationRecord? = _state.value.history.firstOrNull()

    init {
        // Property initializers run in declaration order, so _state and the repository already
        // exist when this init block runs.
        if (modelRepository.isInstalled()) loadModel() else prepareBundledModel()
    }

    fun acceptIncomingText(text: String) {
        // Blank or identical text is dropped, so a repeated delivery neither restarts the debounce
        // nor clears the current result.
        if (text.isBlank() || text == _state.value.sourceText) return
        onSourceTextChanged(text)
    }

    fun onSourceTextChanged(text: String) {
        _state.update { it.copy(sourceText = text, message = null) }
        debounceJob?.cancel()
        // Blank input stops any running request and clears the output instead of translating
        // nothing.
        if (text.isBlank()) {
            stopTranslation()
            _state.update { it.copy(translatedText = "", isTranslating = false) }
            return
        }
        val currentState = _state.value
        // Reads the state as updated just above. Auto-translation is skipped when it is off, the
        // engine is not READY, or the text exceeds 400 characters (a 401-character text needs an
        // explicit translateNow).
        if (!currentState.autoTranslate || currentState.engineStatus != EngineStatus.READY || text.length > AUTO_TRANSLATE_LIMIT) return
        // The previous job was cancelled above, so only text left unchanged for 750 ms gets
        // translated.
        debounceJob = viewModelScope.launch {
            delay(AUTO_TRANSLATE_DELAY_MS)
            translateNow()
        }
    }

    fun chooseSourceLanguage(language: TranslationLanguage) {
        _state.update { it.copy(sourceLanguage = language) }
        scheduleRetranslation()
    }

    fun chooseTargetLanguage(language: TranslationLanguage) {
        // Auto is accepted only as a source language.
        if (language == TranslationLanguage.Auto) return
        _state.update { it.copy(targetLanguage = language) }
        scheduleRetranslation()
    }

    fun swapLanguages() {
        val current = _state.value
        // Auto cannot be a target, so a swap from Auto makes English the new target; first throws
        // if Supported has no entry with code "en".
        val nextTarget = if (current.sourceLanguage == TranslationLanguage.Auto) {
            TranslationLanguage.Supported.first { it.code == "en" }
        } else {
            current.sourceLanguage
        }
        // The old translation becomes the new source; when it is blank, the old source text is
        // kept.
        val nextSourceText = current.translatedText.ifBlank { current.sourceText }
        _state.update {
            it.copy(
                sourceLanguage = current.targetLanguage,
                targetLanguage = nextTarget,
                sourceText = nextSourceText,
                translatedText = ""
            )
        }
        scheduleRetranslation()
    }

    fun prepareBundledModel() {
        // Ignores repeated calls while a preparation is already running.
        if (_state.value.engineStatus == EngineStatus.PREPARING) return
        _state.update { it.copy(engineStatus = EngineStatus.PREPARING, message = null) }
        viewModelScope.launch {
            runCatching {
                // Progress is a fraction, for example 50 copied of 200 total gives 0.25.
                modelRepository.prepareBundledModel { copied, total ->
                    _state.update { state -> state.copy(preparationProgress = copied.toFloat() / total.toFloat()) }
                }
            }.onSuccess {
                // Success chains straight into loading, which moves the status to LOADING.
                loadModel()
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        engineStatus = EngineStatus.ERROR,
                        message = error.message ?: "内置模型准备失败"
                    )
                }
            }
        }
    }

    fun loadModel() {
        _state.update { it.copy(engineStatus = EngineStatus.LOADING, message = null) }
        viewModelScope.launch {
            // A false return and a thrown error both end in ERROR, each with its own message.
            runCatching { llamaModel.load(modelRepository.getModelFile().absolutePath) }
                .onSuccess { loaded ->
                    _state.update {
                        it.copy(
                            engineStatus = if (loaded) EngineStatus.READY else EngineStatus.ERROR,
                            message = if (loaded) null else "离线模型加载失败"
                        )
                    }
                    // Text typed while the model was loading could not auto-translate, so it is
                    // scheduled now, subject to the auto-translate check in scheduleRetranslation.
                    if (loaded && _state.value.sourceText.isNotBlank()) scheduleRetranslation()
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(engineStatus = EngineStatus.ERROR, message = error.message ?: "离线模型加载失败")
                    }
                }
        }
    }

    fun retryModelSetup() {
        // Picks the step to retry from the install state, the same way init does.
        if (modelRepository.isInstalled()) loadModel() else prepareBundledModel()
    }

    fun translateNow() {
        val current = _state.value
        val source = current.sourceText
        if (source.isBlank()) return
        // With the engine not ready, the user gets a message instead of a request.
        if (current.engineStatus != EngineStatus.READY) {
            _state.update { it.copy(message = "请先准备离线翻译模型") }
            return
        }

        // Stopping first bumps requestId, so callbacks from the previous request no longer match
        // the id taken here.
        stopTranslation()
        val currentRequestId = ++requestId
        // Context is the last completed pair, with source and translation joined by a newline.
        val context = if (current.useContext) {
            recentTranslation?.let { "${it.source}\n${it.translation}" }
        } else {
            null
        }
        _state.update { it.copy(isTranslating = true, translatedText = "", message = null) }

        translationJob = viewModelScope.launch {
            runCatching {
                engine.translate(
                    sourceText = source,
                    target = current.targetLanguage,
                    background = context,
                    onRetry = {
                        if (requestId == currentRequestId) {
                            // A retry clears the partial output so tokens from the abandoned
                            // attempt are not mixed with the new ones.
                            _state.update { state -> state.copy(translatedText = "") }
                        }
                    },
                    onToken = { token ->
                        if (requestId == currentRequestId) {
                            // Streamed tokens are appended one by one to build the visible
                            // translation.
                            _state.update { state -> state.copy(translatedText = state.translatedText + token) }
                        }
                    }
                )
            }.onSuccess { translation ->
                if (requestId != currentRequestId) return@onSuccess
                // The trimmed final text replaces whatever was streamed.
                val cleanTranslation = translation.trim()
                val record = TranslationRecord(
                    source = source,
                    translation = cleanTranslation,
                    sourceLanguage = current.sourceLanguage.code,
                    targetLanguage = current.targetLanguage.code,
                    createdAt = System.currentTimeMillis()
                )
                recentTranslation = record
                // add returns the list the UI should show.
                val history = historyStore.add(record)
                _state.update {
                    it.copy(translatedText = cleanTranslation, isTranslating = false, history = history)
                }
            }.onFailure { error ->
                if (requestId != currentRequestId) return@onFailure
                // Cancellation by stopTranslation also lands in runCatching, but the id was
                // already bumped, so no error message appears.
                _state.update {
                    it.copy(isTranslating = false, message = error.message ?: "翻译失败")
                }
            }
        }
    }

    fun stopTranslation() {
        // The id is bumped before cancelling so that callbacks arriving during cancellation are
        // already ignored.
        requestId += 1
        translationJob?.cancel()
        translationJob = null
        // The engine is stopped as well as the coroutine being cancelled.
        engine.stop()
        _state.update { it.copy(isTranslating = false) }
    }

    fun clearText() {
        stopTranslation()
        _state.update { it.copy(sourceText = "", translatedText = "", message = null) }
    }

    fun setAutoTranslate(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_AUTO_TRANSLATE, enabled).apply()
        _state.update { it.copy(autoTranslate = enabled) }
        // Turning the option on translates the current text; turning it off does not cancel a
        // running request.
        if (enabled) scheduleRetranslation()
    }

    fun setUseContext(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_USE_CONTEXT, enabled).apply()
        // Takes effect on the next translateNow, which reads useContext from the state.
        _state.update { it.copy(useContext = enabled) }
    }

    fun setHistoryEnabled(enabled: Boolean) {
        // The history store keeps this setting itself rather than the shared preferences.
        historyStore.enabled = enabled
        _state.update { it.copy(historyEnabled = enabled) }
    }

    fun clearHistory() {
        historyStore.clear()
        _state.update { it.copy(history = emptyList()) }
    }

    private fun scheduleRetranslation() {
        debounceJob?.cancel()
        // Uses a shorter 250 ms delay and skips the engine-status and length checks; translateNow
        // then posts its message if the engine is not ready.
        if (_state.value.sourceText.isBlank() || !_state.value.autoTranslate) return
        debounceJob = viewModelScope.launch {
            delay(250)
            translateNow()
        }
    }

    override fun onCleared() {
        // The engine is stopped before the model it uses is released.
        engine.stop()
        llamaModel.release()
    }

    private companion object {
        const val KEY_AUTO_TRANSLATE = "auto_translate"
        const val KEY_USE_CONTEXT = "use_context"
        /**
         * Typing debounce, kept longer than the 250 ms used for setting changes.
         */
        const val AUTO_TRANSLATE_DELAY_MS = 750L
        /**
         * Longest source text, in characters, that auto-translation will start on its own.
         */
        const val AUTO_TRANSLATE_LIMIT = 400
    }
}
