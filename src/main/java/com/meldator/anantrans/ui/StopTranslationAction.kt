package com.meldator.anantrans.ui

import com.meldator.anantrans.translation.TranslationViewModel

/**
 * Bound reference; stops translation on this viewModel instance.
 */
private fun stopTranslationAction(viewModel: TranslationViewModel) = viewModel::stopTranslation
