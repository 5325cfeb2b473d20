/*
 * Defines the fixed set of languages the translator offers: an Auto entry and a Supported list,
 * each with a code, an English name and a native display name. byCode turns a code back into one
 * of these shared instances by checking Auto first and then scanning Supported in order.
 * chineseDescription looks the code up in a private map of Chinese labels and falls back to
 * displayName when the code has no entry.
 */
package com.meldator.anantrans.translation

/**
 * As a data class, equality compares all three fields, so an instance built elsewhere with the
 * same code but different names is not equal to the one byCode returns.
 */
data class TranslationLanguage(
    val code: String,
    val englishName: String,
    val displayName: String
) {
    /**
     * Computed on each read and not a constructor property, so it plays no part in equals,
     * hashCode or copy; for "auto" it yields the map's label rather than the displayName of Auto.
     */
    val chineseDescription: String
        get() = ChineseDescriptions[code] ?: displayName

    companion object {
        /**
         * Not part of Supported, so code that lists Supported never sees it, yet byCode still
         * resolves "auto" to this instance.
         */
        val Auto = TranslationLanguage("auto", "Auto detect", "自动检测")

        /**
         * byCode searches in this order and returns the first match, so codes must stay unique;
         * TranslationUiState takes its default target with first on "zh", which throws if that
         * entry is removed.
         */
        val Supported: List<TranslationLanguage> = listOf(
            TranslationLanguage("zh", "Chinese", "中文"),
            TranslationLanguage("en", "English", "English"),
            TranslationLanguage("fr", "French", "Français"),
            TranslationLanguage("pt", "Portuguese", "Português"),
            TranslationLanguage("es", "Spanish", "Español"),
            TranslationLanguage("ja", "Japanese", "日本語"),
            TranslationLanguage("tr", "Turkish", "Türkçe"),
            TranslationLanguage("ru", "Russian", "Русский"),
            TranslationLanguage("ar", "Arabic", "العربية"),
            TranslationLanguage("ko", "Korean", "한국어"),
            TranslationLanguage("th", "Thai", "ไทย"),
            TranslationLanguage("it", "Italian", "Italiano"),
            TranslationLanguage("de", "German", "Deutsch"),
            TranslationLanguage("vi", "Vietnamese", "Tiếng Việt"),
            TranslationLanguage("ms", "Malay", "Bahasa Melayu"),
            TranslationLanguage("id", "Indonesian", "Bahasa Indonesia"),
            TranslationLanguage("tl", "Filipino", "Filipino"),
            TranslationLanguage("hi", "Hindi", "हिन्दी"),
            TranslationLanguage("zh-Hant", "Traditional Chinese", "繁體中文"),
            TranslationLanguage("pl", "Polish", "Polski"),
            TranslationLanguage("cs", "Czech", "Čeština"),
            TranslationLanguage("nl", "Dutch", "Nederlands"),
            TranslationLanguage("km", "Khmer", "ខ្មែរ"),
            TranslationLanguage("my", "Burmese", "မြန်မာ"),
            TranslationLanguage("fa", "Persian", "\u0641\u0627\u0631\u0633\u06cc"),
            TranslationLanguage("gu", "Gujarati", "ગુજરાતી"),
            TranslationLanguage("ur", "Urdu", "اردو"),
            TranslationLanguage("te", "Telugu", "తెలుగు"),
            TranslationLanguage("mr", "Marathi", "मराठी"),
            TranslationLanguage("he", "Hebrew", "עברית"),
            TranslationLanguage("bn", "Bengali", "বাংলা"),
            TranslationLanguage("ta", "Tamil", "தமிழ்"),
            TranslationLanguage("uk", "Ukrainian", "Українська"),
            TranslationLanguage("bo", "Tibetan", "\u0f56\u0f7c\u0f51\u0f0b\u0f66\u0f90\u0f51"),
            TranslationLanguage("kk", "Kazakh", "Қазақша"),
            TranslationLanguage("mn", "Mongolian", "Монгол"),
            TranslationLanguage("ug", "Uyghur", "ئۇيغۇرچە"),
            TranslationLanguage("yue", "Cantonese", "粤语")
        )

        /**
         * Holds every code in Supported plus "auto", so the displayName fallback only applies to
         * instances whose code has no entry here.
         */
        private val ChineseDescriptions = mapOf(
            "auto" to "自动识别输入语言",
            "zh" to "中文",
            "en" to "英语",
            "fr" to "法语",
            "pt" to "葡萄牙语",
            "es" to "西班牙语",
            "ja" to "日语",
            "tr" to "土耳其语",
            "ru" to "俄语",
            "ar" to "阿拉伯语",
            "ko" to "韩语",
            "th" to "泰语",
            "it" to "意大利语",
            "de" to "德语",
            "vi" to "越南语",
            "ms" to "马来语",
            "id" to "印度尼西亚语",
            "tl" to "菲律宾语",
            "hi" to "印地语",
            "zh-Hant" to "繁体中文",
            "pl" to "波兰语",
            "cs" to "捷克语",
            "nl" to "荷兰语",
            "km" to "高棉语",
            "my" to "缅甸语",
            "fa" to "波斯语",
            "gu" to "古吉拉特语",
            "ur" to "乌尔都语",
            "te" to "泰卢固语",
            "mr" to "马拉地语",
            "he" to "希伯来语",
            "bn" to "孟加拉语",
            "ta" to "泰米尔语",
            "uk" to "乌克兰语",
            "bo" to "藏语",
            "kk" to "哈萨克语",
            "mn" to "蒙古语",
            "ug" to "维吾尔语",
            "yue" to "粤语"
        )

        /**
         * Exact, case-sensitive match: "zh-Hant" finds Traditional Chinese but "zh-hant", an empty
         * string or any unknown code returns null, which callers must handle.
         */
        fun byCode(code: String): TranslationLanguage? =
            if (code == Auto.code) Auto else Supported.firstOrNull { it.code == code }
    }
}
