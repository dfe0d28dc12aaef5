/*
 * Reads and writes the "language" preference. set rejects anything other than "fr" or "en" without
 * writing.
 */
package biz.alvavan.universalplayer.ui

import android.content.SharedPreferences

class LanguagePreferenceStore(private val preferences: SharedPreferences) {
    fun resolve(deviceLanguage: String): String =
        LanguagePolicy.resolve(preferences.getString("language", null), deviceLanguage)

    /**
     * commit writes synchronously, so the result reflects whether the value was actually stored.
     */
    fun set(language: String): Boolean =
        language in setOf("fr", "en") && preferences.edit().putString("language", language).commit()
}
