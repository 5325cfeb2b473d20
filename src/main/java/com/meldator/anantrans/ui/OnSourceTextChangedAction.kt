package com.meldator.anantrans.ui

import com.meldator.anantrans.translation.TranslationViewModel

/**
 * Bound reference; each text change goes to this viewModel.
 */
private fun onSourceTextChangedAction(viewModel: TranslationViewModel) = viewModel::onSourceTextChanged
