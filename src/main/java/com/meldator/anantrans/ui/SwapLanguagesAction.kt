package com.meldator.anantrans.ui

import com.meldator.anantrans.translation.TranslationViewModel

/**
 * Bound reference, so calls always reach this viewModel instance.
 */
private fun swapLanguagesAction(viewModel: TranslationViewModel) = viewModel::swapLanguages
