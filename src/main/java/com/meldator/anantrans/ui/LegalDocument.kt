package com.meldator.anantrans.ui

/**
 * Selects which legal text is shown; private, so file-local only.
 */
private enum class LegalDocument {
    USER_AGREEMENT,
    OPEN_SOURCE_LICENSES,
}
