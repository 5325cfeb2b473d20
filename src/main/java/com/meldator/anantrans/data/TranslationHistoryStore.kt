/*
 * Keeps a newest-first list of at most 50 translation records in private SharedPreferences, stored
 * as one JSON array string, plus a flag that turns history on or off. add prepends a record to
 * what load reads and writes the result back. load returns an empty list when nothing is stored or
 * the data cannot be parsed. On construction the store turns history on once, and a separate
 * marker key records that this was done.
 */
package com.meldator.anantrans.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class TranslationHistoryStore(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("translation_history", Context.MODE_PRIVATE)

    /**
     * The marker key makes this run only once, so a later choice to disable history is not
     * overwritten by a later construction.
     */
    init {
        if (!preferences.contains(KEY_DEFAULT_V2)) {
            preferences.edit()
                .putBoolean(KEY_ENABLED, true)
                .putBoolean(KEY_DEFAULT_V2, true)
                .apply()
        }
    }

    var enabled: Boolean
        get() = preferences.getBoolean(KEY_ENABLED, true)
        set(value) = preferences.edit().putBoolean(KEY_ENABLED, value).apply()

    /**
     * Any parse failure, such as one missing field, drops the whole list rather than just the bad
     * entry.
     */
    fun load(): List<TranslationRecord> {
        val raw = preferences.getString(KEY_RECORDS, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                TranslationRecord(
                    source = item.getString("source"),
                    translation = item.getString("translation"),
                    sourceLanguage = item.getString("sourceLanguage"),
                    targetLanguage = item.getString("targetLanguage"),
                    createdAt = item.getLong("createdAt"),
                )
            }
        }.getOrDefault(emptyList())
    }

    fun add(record: TranslationRecord): List<TranslationRecord> {
        // When history is disabled, nothing is written and the stored list is returned unchanged.
        if (!enabled) return load()
        // Example: with 50 stored records, the new one becomes index 0 and the oldest, pushed to
        // index 50, is dropped.
        val next = (listOf(record) + load()).take(MAX_RECORDS)
        save(next)
        return next
    }

    /**
     * Removes only the records; the enabled flag stays as it is.
     */
    fun clear() {
        preferences.edit().remove(KEY_RECORDS).apply()
    }

    private fun save(records: List<TranslationRecord>) {
        val array = JSONArray()
        records.forEach { record ->
            array.put(
                JSONObject()
                    .put("source", record.source)
                    .put("translation", record.translation)
                    .put("sourceLanguage", record.sourceLanguage)
                    .put("targetLanguage", record.targetLanguage)
                    .put("createdAt", record.createdAt),
            )
        }
        // apply updates the in-memory preferences at once, so a load that follows sees the new
        // list even before the disk write finishes.
        preferences.edit().putString(KEY_RECORDS, array.toString()).apply()
    }

    private companion object {
        const val MAX_RECORDS = 50
        const val KEY_RECORDS = "records"
        const val KEY_ENABLED = "history_enabled"
        const val KEY_DEFAULT_V2 = "history_default_v2"
    }
}
