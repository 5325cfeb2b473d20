/*
 * Builds the translation screen in Compose around one TranslationViewModel: the screen collects
 * the view model's state flow and redraws from each new TranslationUiState, while every button,
 * switch and text edit calls back into that same view model instead of changing anything locally.
 * Only choices that belong to the UI are kept here as remembered state: which language picker is
 * open, which legal text is shown, whether the settings menu is expanded and whether the history
 * drawer is open. Opening and closing the drawer suspend, so they run in a coroutine scope tied to
 * the composition. The small Action helpers return bound method references that serve as click and
 * change handlers.
 */
package com.meldator.anantrans.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meldator.anantrans.R
import com.meldator.anantrans.translation.EngineStatus
import com.meldator.anantrans.translation.TranslationLanguage
import com.meldator.anantrans.translation.TranslationUiState
import com.meldator.anantrans.translation.TranslationViewModel
import kotlinx.coroutines.launch

/**
 * The app's one screen: the history drawer over a top bar, the model panel while the engine is
 * not ready, the language row, the source text, the translate or stop button and the result.
 */
@Composable
fun TranslationScreen(incomingText: String) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so recomposition
    // reuses it instead of building a new one, and tests can fetch the same instance from the
    // activity.
    val viewModel: TranslationViewModel = viewModel()
    // collectAsState subscribes for as long as this composable is composed, and each emitted state
    // recomposes the parts that read it; the by delegate makes every read of state see the latest
    // value.
    val state by viewModel.state.collectAsState()
    val historyDrawerState = rememberDrawerState(DrawerValue.Closed)
    // This scope is cancelled when TranslationScreen leaves the composition, and a drawer
    // animation it launched is cancelled with it.
    val scope = rememberCoroutineScope()
    // Null means no picker is shown; the two language buttons set it, and a choice or a dismiss
    // sets it back to null.
    var pickerTarget by remember { mutableStateOf<LanguagePickerTarget?>(null) }
    // Null means no legal dialog is shown; the top bar's menu sets it and the dialog's close
    // button clears it.
    var legalDocument by remember { mutableStateOf<LegalDocument?>(null) }

    // Shared or selected text arrives here at launch and again through onNewIntent.
    LaunchedEffect(incomingText) { viewModel.acceptIncomingText(incomingText) }

    // The drawer wraps the whole Scaffold, so it slides over both the top bar and the content, and
    // the open and close calls both act on historyDrawerState.
    ModalNavigationDrawer(
        drawerState = historyDrawerState,
        drawerContent = {
            ModalDrawerSheet {
                // DrawerState.close suspends until its animation ends, so a plain click callback
                // has to launch it in scope instead of calling it directly.
                HistoryDrawer(state, viewModel) { scope.launch { closeHistoryDrawer(historyDrawerState) } }
            }
        },
    ) {
        // The Scaffold's inner padding is applied first so content clears the top bar, then the
        // 16dp margin, then vertical scroll, so a long source or result scrolls inside the padded
        // area.
        Scaffold(
            topBar = {
                TranslationTopBar(
                    state = state,
                    viewModel = viewModel,
                    onOpenHistory = { scope.launch { openHistoryDrawer(historyDrawerState) } },
                    onOpenLegal = { legalDocument = it },
                )
            },
        ) { padding ->
            Column(
                modifier = Modifier
                    .padding(padding)
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The model panel shows for every status except READY, so it disappears as soon as
                // the engine is ready and returns if the status leaves READY.
                if (state.engineStatus != EngineStatus.READY) ModelPanel(state, viewModel)
                // Each language button takes weight(1f), so they share the free width equally and
                // the swap button keeps its natural size between them.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Tapping only records which slot to edit; the dialog itself is drawn at the
                    // end of this function from pickerTarget.
                    OutlinedButton(onClick = { pickerTarget = LanguagePickerTarget.SOURCE }, modifier = Modifier.weight(1f)) {
                        Text(state.sourceLanguage.displayName)
                    }
                    // Swapping is left to the view model; AppTest expects source English with
                    // target Japanese to become ja to en after one tap.
                    TextButton(onClick = swapLanguagesAction(viewModel)) { Text("互换") }
                    OutlinedButton(onClick = { pickerTarget = LanguagePickerTarget.TARGET }, modifier = Modifier.weight(1f)) {
                        Text(state.targetLanguage.displayName)
                    }
                }
                // The field is controlled: its value comes from state and each edit goes to
                // onSourceTextChanged, so what is shown changes only when the view model emits the
                // new text. The clear icon exists only while the text is non-empty.
                OutlinedTextField(
                    value = state.sourceText,
                    onValueChange = onSourceTextChangedAction(viewModel),
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("输入要翻译的文字") },
                    minLines = 4,
                    trailingIcon = if (state.sourceText.isEmpty()) null else {
                        { IconButton(onClick = clearTextAction(viewModel)) { Icon(Icons.Filled.Clear, "清除文字") } }
                    },
                )
                // Only one of the two buttons exists at a time, chosen by isTranslating, so the
                // translate label comes back as soon as the view model stops translating.
                if (state.isTranslating) {
                    Button(onClick = stopTranslationAction(viewModel)) { Text("停止") }
                } else {
                    Button(onClick = translateNowAction(viewModel)) { Text("翻译") }
                }
                // Any non-null message is shown in the error color, for example the prompt to
                // prepare the model that AppTest expects after tapping translate with no model.
                state.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // The result card is left out while translatedText is empty; SelectionContainer
                // lets the user select and copy the result.
                if (state.translatedText.isNotEmpty()) {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        SelectionContainer { Text(state.translatedText, Modifier.padding(16.dp)) }
                    }
                }
            }
        }
    }

    // The picker is composed whenever pickerTarget is set; a choice goes to the slot the target
    // names, and then pickerTarget is cleared, which removes the dialog.
    pickerTarget?.let { target ->
        LanguagePickerDialog(target, onDismiss = { pickerTarget = null }) { language ->
            if (target == LanguagePickerTarget.SOURCE) {
                viewModel.chooseSourceLanguage(language)
            } else {
                viewModel.chooseTargetLanguage(language)
            }
            // Clearing after the choice closes the dialog; onDismiss clears it the same way
            // without a choice.
            pickerTarget = null
        }
    }
    // The dialog gets the chosen document and a close callback that sets legalDocument back to
    // null.
    legalDocument?.let { LegalDialog(it) { legalDocument = null } }
}

/**
 * TopAppBar is marked experimental in Material 3, so this opt-in is required to call it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TranslationTopBar(
    state: TranslationUiState,
    viewModel: TranslationViewModel,
    onOpenHistory: () -> Unit,
    onOpenLegal: (LegalDocument) -> Unit,
) {
    // Menu expansion is local to the top bar; the two switch items leave the menu open, while the
    // two legal items close it.
    var menuOpen by remember { mutableStateOf(false) }
    TopAppBar(
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The logo has a null content description, so accessibility and tests skip it and
                // find the app_name title instead.
                Image(painterResource(R.drawable.lun), contentDescription = null, modifier = Modifier.size(28.dp))
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.app_name))
            }
        },
        actions = {
            IconButton(onClick = onOpenHistory) { Icon(Icons.AutoMirrored.Filled.List, "历史记录") }
            IconButton(onClick = { menuOpen = true }) { Icon(Icons.Filled.Settings, "设置") }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // The Switch has a null onCheckedChange and only displays the value; a tap
                // anywhere on the row sends the negated current value to the view model.
                DropdownMenuItem(
                    text = { Text("自动翻译") },
                    trailingIcon = { Switch(checked = state.autoTranslate, onCheckedChange = null) },
                    onClick = { viewModel.setAutoTranslate(!state.autoTranslate) },
                )
                // Same pattern as auto translate; AppTest toggles both items and expects the new
                // values after the activity is launched again.
                DropdownMenuItem(
                    text = { Text("使用上下文") },
                    trailingIcon = { Switch(checked = state.useContext, onCheckedChange = null) },
                    onClick = { viewModel.setUseContext(!state.useContext) },
                )
                // The menu is closed before the dialog is requested, so the two are never open
                // together.
                DropdownMenuItem(
                    text = { Text("用户协议") },
                    onClick = { menuOpen = false; onOpenLegal(LegalDocument.USER_AGREEMENT) },
                )
                DropdownMenuItem(
                    text = { Text("开源许可") },
                    onClick = { menuOpen = false; onOpenLegal(LegalDocument.OPEN_SOURCE_LICENSES) },
                )
            }
        },
    )
}

/**
 * Maps each engine status to a line of text and, where there is one, the single action that status
 * allows.
 */
@Composable
private fun ModelPanel(state: TranslationUiState, viewModel: TranslationViewModel) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The when covers every EngineStatus; the READY branch draws nothing but keeps it
            // exhaustive.
            when (state.engineStatus) {
                EngineStatus.NOT_INSTALLED -> {
                    Text("离线翻译模型尚未安装")
                    Button(onClick = prepareBundledModelAction(viewModel)) { Text("准备离线模型") }
                }
                EngineStatus.PREPARING -> {
                    // preparationProgress is treated as a fraction, and toInt truncates: 0.456
                    // shows 45%. The same value drives the determinate bar.
                    Text("正在准备离线模型 ${(state.preparationProgress * 100).toInt()}%")
                    LinearProgressIndicator(progress = { state.preparationProgress }, modifier = Modifier.fillMaxWidth())
                }
                EngineStatus.LOADING -> {
                    Text("正在加载离线模型")
                    // Loading has no progress value, so the bar is indeterminate.
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                EngineStatus.ERROR -> {
                    Text("离线模型不可用")
                    // AppTest installs a model while this error is shown, taps this button and
                    // expects the status to reach READY.
                    Button(onClick = retryModelSetupAction(viewModel)) { Text("重试") }
                }
                EngineStatus.READY -> Unit
            }
        }
    }
}

@Composable
private fun HistoryDrawer(state: TranslationUiState, viewModel: TranslationViewModel, onClose: () -> Unit) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("翻译历史", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "关闭历史") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("保存历史", modifier = Modifier.weight(1f))
            // The method reference passes the new checked value straight to setHistoryEnabled, so
            // the switch shows whatever the view model stores.
            Switch(checked = state.historyEnabled, onCheckedChange = viewModel::setHistoryEnabled)
        }
        TextButton(onClick = viewModel::clearHistory) { Text("清空历史") }
        // The LazyColumn composes only the visible records of state.history, in the order the list
        // holds them.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(state.history) { record ->
                val from = TranslationLanguage.byCode(record.sourceLanguage)?.displayName ?: record.sourceLanguage
                val to = TranslationLanguage.byCode(record.targetLanguage)?.displayName ?: record.targetLanguage
                // The header reads like "自动检测 → 中文", which AppTest looks for after a shared text
                // is translated.
                Text("$from → $to", style = MaterialTheme.typography.labelMedium)
                Text(record.source)
                Text(record.translation, color = MaterialTheme.colorScheme.primary)
                HorizontalDivider()
            }
        }
    }
}

@Composable
private fun LanguagePickerDialog(
    target: LanguagePickerTarget,
    onDismiss: () -> Unit,
    onChoose: (TranslationLanguage) -> Unit,
) {
    // Only the source picker offers Auto; the target list leaves it out, and RulesTest shows that
    // the prompt builder rejects Auto as a target.
    val languages = if (target == LanguagePickerTarget.SOURCE) {
        listOf(TranslationLanguage.Auto) + TranslationLanguage.Supported
    } else {
        TranslationLanguage.Supported
    }
    // The confirm slot holds a cancel button, so the only way to choose is to tap a row.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text(if (target == LanguagePickerTarget.SOURCE) "选择源语言" else "选择目标语言") },
        text = {
            LazyColumn {
                // Each row is clickable across its full width and calls onChoose; closing is up to
                // the caller.
                items(languages) { language ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onChoose(language) }
                            .padding(vertical = 8.dp),
                    ) {
                        Text(language.displayName)
                        Text(language.chineseDescription, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
    )
}

@Composable
private fun LegalDialog(document: LegalDocument, onClose: () -> Unit) {
    val context = LocalContext.current
    // Keyed on document, so the raw resource is read once for each document shown rather than on
    // every recomposition; use closes the stream even if reading throws.
    val text = remember(document) {
        // With two documents, anything other than the user agreement maps to the licenses file.
        val raw = if (document == LegalDocument.USER_AGREEMENT) R.raw.user_agreement else R.raw.open_source_licenses
        context.resources.openRawResource(raw).bufferedReader().use { it.readText() }
    }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("关闭") } },
        title = { Text(if (document == LegalDocument.USER_AGREEMENT) "用户协议" else "开源许可") },
        text = { Text(text, Modifier.verticalScroll(rememberScrollState())) },
    )
}

/**
 * Picks which language slot a picker edits: source or target.
 */
private enum class LanguagePickerTarget {
    SOURCE,
    TARGET,
}

/**
 * Selects which legal text is shown; private, so file-local only.
 */
private enum class LegalDocument {
    USER_AGREEMENT,
    OPEN_SOURCE_LICENSES,
}

/**
 * Bound reference, so clearing acts on this viewModel instance.
 */
private fun clearTextAction(viewModel: TranslationViewModel) = viewModel::clearText

/**
 * Suspends until the drawer finishes animating closed; needs a coroutine.
 */
private suspend fun closeHistoryDrawer(historyDrawerState: DrawerState) {
    historyDrawerState.close()
}

/**
 * Bound reference; each text change goes to this viewModel.
 */
private fun onSourceTextChangedAction(viewModel: TranslationViewModel) = viewModel::onSourceTextChanged

/**
 * Suspends until the drawer finishes animating open; needs a coroutine.
 */
private suspend fun openHistoryDrawer(historyDrawerState: DrawerState) {
    historyDrawerState.open()
}

/**
 * Bound reference; prepares the model on this viewModel instance.
 */
private fun prepareBundledModelAction(viewModel: TranslationViewModel) = viewModel::prepareBundledModel

/**
 * Bound reference; retries model setup on this viewModel instance.
 */
private fun retryModelSetupAction(viewModel: TranslationViewModel) = viewModel::retryModelSetup

/**
 * Bound reference; stops translation on this viewModel instance.
 */
private fun stopTranslationAction(viewModel: TranslationViewModel) = viewModel::stopTranslation

/**
 * Bound reference, so calls always reach this viewModel instance.
 */
private fun swapLanguagesAction(viewModel: TranslationViewModel) = viewModel::swapLanguages

/**
 * Bound reference; triggers translation on this viewModel instance.
 */
private fun translateNowAction(viewModel: TranslationViewModel) = viewModel::translateNow
