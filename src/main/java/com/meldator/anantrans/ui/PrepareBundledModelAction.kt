package com.meldator.anantrans.ui

import com.meldator.anantrans.translation.TranslationViewModel

/**
 * Bound reference; prepares the model on this viewModel instance.
 */
private fun prepareBundledModelAction(viewModel: TranslationViewModel) = viewModel::prepareBundledModel
