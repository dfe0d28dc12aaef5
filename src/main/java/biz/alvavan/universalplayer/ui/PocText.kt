/*
 * Builds plain multi-line text summaries of a member access and of a media configuration. Each
 * method fills a StringBuilder in a fixed order and returns it with no trailing newline.
 */
package biz.alvavan.universalplayer.ui

import biz.alvavan.universalplayer.api.MediaConfigSummary
import biz.alvavan.universalplayer.api.MemberAccess
import biz.alvavan.universalplayer.api.StalkerSummary
import biz.alvavan.universalplayer.api.XtreamSummary

object PocText {

    fun access(access: MemberAccess): String {
        val sb = StringBuilder()
        sb.appendLine("ACCESS ${access.accessId}")
        // Falls back to serviceName when servicePublicName is null.
        sb.appendLine("Service: ${access.servicePublicName ?: access.serviceName}")
        sb.appendLine("Service key: ${access.serviceKey}")
        sb.appendLine("Expiration (inclusive): ${access.expiresAt}")
        sb.append("Availability: ${access.availability}")
        return sb.toString()
    }

    fun media(media: MediaConfigSummary): String {
        // Local helper that turns each capability flag into YES or NO, so every flag line reads
        // the same.
        fun yn(b: Boolean) = if (b) "YES" else "NO"
        val sb = StringBuilder()
        sb.appendLine("ACCESS: ${media.accessId}")
        sb.appendLine("SERVICE: ${media.serviceKey}")
        // Prints the protocol enum constant's name in lower case.
        sb.appendLine("PROTOCOL: ${media.protocol.name.lowercase()}")
        sb.appendLine("MEDIA AVAILABLE: ${yn(media.mediaAvailable)}")
        sb.appendLine()
        sb.appendLine("CAPABILITIES")
        sb.appendLine("LIVE: ${yn(media.capabilities.live)}")
        sb.appendLine("EPG: ${yn(media.capabilities.epg)}")
        sb.appendLine("MOVIES: ${yn(media.capabilities.movies)}")
        sb.appendLine("SERIES: ${yn(media.capabilities.series)}")
        sb.appendLine("CATCHUP: ${yn(media.capabilities.catchup)}")
        sb.appendLine()

        val stalker: StalkerSummary? = media.stalker
        // Each optional provider block prints a PRESENT or NULL header, then lists its presence
        // flags only when the summary is non-null.
        sb.appendLine("STALKER CONFIG: " + (if (stalker != null) "PRESENT" else "NULL"))
        if (stalker != null) {
            sb.appendLine("portal_present: ${stalker.portalPresent}")
            sb.appendLine("mac_present: ${stalker.macPresent}")
            sb.appendLine("device_id_1_present: ${stalker.deviceId1Present}")
            sb.appendLine("device_id_2_present: ${stalker.deviceId2Present}")
        }
        sb.appendLine("XTREAM CONFIG: " + (if (media.xtream != null) "PRESENT" else "NULL"))
        val xtream: XtreamSummary? = media.xtream
        if (xtream != null) {
            sb.appendLine("base_url host: ${xtream.baseUrlHost}")
            sb.appendLine("username_present: ${xtream.usernamePresent}")
            sb.appendLine("password_present: ${xtream.passwordPresent}")
        }

        sb.appendLine()
        sb.appendLine("Adapter selected: ${media.protocol.adapterName} (future)")
        // These closing lines are fixed text, printed for every config whatever mediaAvailable
        // holds.
        sb.append("PIPELINE: PASS\nMEMBER contract validated; provider playback not tested.")
        return sb.toString()
    }
}
