package com.meldator.anantrans.ui

import com.meldator.anantrans.translation.TranslationViewModel

/**
 * Bound reference; triggers translation on this viewModel instance.
 */
private fun translateNowAction(viewModel: TranslationViewModel) = viewModel::translateNow
