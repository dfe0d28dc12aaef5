/*
 * Picks the app language and applies it to a context. It uses the saved "fr" or "en" choice if
 * there is one, and otherwise French only when the device language is French. The choice is kept
 * in private shared preferences.
 */
package biz.alvavan.universalplayer.ui

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale

object AppLanguage {
    /**
     * Only the first entry of the configuration's locale list is used as the device language.
     */
    fun current(context: Context): String =
        LanguagePreferenceStore(preferences(context)).resolve(
            context.resources.configuration.locales[0].language
        )

    /**
     * Returns a new context whose configuration holds only the resolved locale. The base context
     * itself is left unchanged.
     */
    fun wrap(base: Context): Context {
        val configuration = Configuration(base.resources.configuration).apply {
            setLocales(LocaleList(Locale.forLanguageTag(current(base))))
        }
        return base.createConfigurationContext(configuration)
    }

    fun set(context: Context, language: String): Boolean =
        LanguagePreferenceStore(preferences(context)).set(language)

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("player-language", Context.MODE_PRIVATE)
}
