package com.meldator.anantrans.ui

/**
 * Picks which language slot a picker edits: source or target.
 */
private enum class LanguagePickerTarget {
    SOURCE,
    TARGET,
}
