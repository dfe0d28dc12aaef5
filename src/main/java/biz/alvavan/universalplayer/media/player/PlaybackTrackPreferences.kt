/*
 * Saves audio and text track choices in SharedPreferences and reads them back as a
 * PlaybackTrackPreference. Every language goes through language() on both write and read, so
 * stored tags are normalised and unusable values come back as null. Both paths also turn LANGUAGE
 * mode into AUTO when there is no usable text language.
 */
package biz.alvavan.universalplayer.media.player

import android.content.SharedPreferences
import java.util.Locale

class PlaybackTrackPreferences(
    private val preferences: SharedPreferences,
) {
    fun read(): PlaybackTrackPreference {
        val audio = language(preferences.getString("audio_language", null))
        val text = language(preferences.getString("text_language", null))
        // A missing or unknown stored mode makes valueOf throw on the empty or bad name, and the
        // fallback is AUTO.
        val mode = runCatching {
            PlaybackTextMode.valueOf(preferences.getString("text_mode", null).orEmpty())
        }.getOrDefault(PlaybackTextMode.AUTO)
        return PlaybackTrackPreference(
            audioLanguage = audio,
            textLanguage = text,
            textMode = if (mode == PlaybackTextMode.LANGUAGE && text == null) {
                PlaybackTextMode.AUTO
            } else {
                mode
            },
        )
    }

    fun audio(language: String?) {
        preferences.edit().putString("audio_language", language(language)).apply()
    }

    fun text(mode: PlaybackTextMode, language: String? = null) {
        val safeLanguage = language(language)
        val safeMode = if (mode == PlaybackTextMode.LANGUAGE && safeLanguage == null) {
            PlaybackTextMode.AUTO
        } else {
            mode
        }
        preferences.edit()
            .putString("text_mode", safeMode.name)
            .putString("text_language", safeLanguage.takeIf { safeMode == PlaybackTextMode.LANGUAGE })
            .apply()
    }

    companion object {
        const val FILE_NAME = "player-track-preferences"

        // Normalises a language tag; undetermined, non-linguistic and multiple-language tags count as absent.
        fun language(value: String?): String? {
            // Example: " EN_us " becomes "en-us", while "english" fails the pattern and yields
            // null.
            val normalised = value
                ?.trim()
                ?.replace('_', '-')
                ?.lowercase(Locale.ROOT)
                ?.takeIf { it.length in 2..35 && it.matches(Regex("[a-z]{2,3}(?:-[a-z0-9]{2,8})*")) }
            val primary = normalised?.substringBefore('-')
            return normalised.takeIf { primary !in setOf("und", "zxx", "mul") }
        }
    }
}
