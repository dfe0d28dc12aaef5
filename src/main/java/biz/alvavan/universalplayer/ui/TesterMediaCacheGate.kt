/*
 * Decides from the debug flag and the version name whether tester media-cache tooling is offered.
 */
package biz.alvavan.universalplayer.ui

/**
 * Tester gate: available only in debug builds whose version ends with "-tester";
 * neither condition is sufficient on its own.
 */
object TesterMediaCacheGate {
    fun available(debug: Boolean, version: String): Boolean =
        debug && version.endsWith("-tester")
}
