/*
 * Exception for live failures with one fixed French message; reason defaults to PROVIDER.
 */
package biz.alvavan.universalplayer.media.live

class LiveFailure(
    val reason: LiveError = LiveError.PROVIDER
) : Exception("Impossible de charger ce média.")
