/*
 * Holds one parsed release descriptor. apkUrl and sha256 are internal, and toString prints only
 * the version code and force flag.
 */
package biz.alvavan.universalplayer.updates

import java.time.Instant

class DebugRelease(
    val versionCode: Int,
    val versionName: String,
    internal val apkUrl: String,
    internal val sha256: String,
    val forceUpdate: Boolean,
    val notesFr: String,
    val notesEn: String,
    val publishedAt: Instant,
) {
    /**
     * The Int code widens to Long, so 5 is newer than installed 4L.
     */
    fun isNewerThan(installedVersionCode: Long): Boolean = versionCode > installedVersionCode
    /**
     * Any language except "fr", "de" for example, gets the English notes.
     */
    fun notes(language: String): String = if (language == "fr") notesFr else notesEn
    override fun toString(): String = "DebugRelease(versionCode=$versionCode, force=$forceUpdate)"
}
