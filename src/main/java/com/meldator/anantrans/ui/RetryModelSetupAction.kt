package com.meldator.anantrans.ui

import com.meldator.anantrans.translation.TranslationViewModel

/**
 * Bound reference; retries model setup on this viewModel instance.
 */
private fun retryModelSetupAction(viewModel: TranslationViewModel) = viewModel::retryModelSetup
