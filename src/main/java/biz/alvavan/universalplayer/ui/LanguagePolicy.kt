/*
 * A saved "fr" or "en" wins. Otherwise it is French for a French device and English for any other.
 */
package biz.alvavan.universalplayer.ui

object LanguagePolicy {
    fun resolve(saved: String?, deviceLanguage: String): String = when {
        saved == "fr" || saved == "en" -> saved
        deviceLanguage.equals("fr", ignoreCase = true) -> "fr"
        else -> "en"
    }
}
