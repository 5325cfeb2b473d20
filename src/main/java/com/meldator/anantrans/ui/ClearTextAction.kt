package com.meldator.anantrans.ui

import com.meldator.anantrans.translation.TranslationViewModel

/**
 * Bound reference, so clearing acts on this viewModel instance.
 */
private fun clearTextAction(viewModel: TranslationViewModel) = viewModel::clearText
