/*
 * Possible states of a translation engine, from not installed to error.
 */
package com.meldator.anantrans.translation

enum class EngineStatus {
    NOT_INSTALLED,
    PREPARING,
    LOADING,
    READY,
    ERROR
}
