/*
 * Stand-in (host side): what tests and the start call to bring up the stand-in servers, and the
 * seeded member and provider accounts they hold. Robolectric loads test classes once per sandbox,
 * so the servers are started through the system class loader: one instance per JVM.
 */
package standin

import java.lang.reflect.InvocationTargetException

object StandIns {
    /** The member that the backend knows from the start, with two accesses. */
    const val MEMBER_LOGIN = "viewer"
    const val MEMBER_EMAIL = "viewer@members.example"
    const val MEMBER_PASSWORD = "Harbour-Lights-7"
    const val XTREAM_ACCESS_ID = 11L
    const val STALKER_ACCESS_ID = 12L
    const val XTREAM_USERNAME = "tv-viewer-4821"
    const val XTREAM_PASSWORD = "Kp7wX2q9Lm"
    const val STALKER_MAC = "00:1A:79:5E:C4:27"

    /** Starts the servers on 127.0.0.1:443 and :80 unless this JVM already did. */
    @JvmStatic
    fun start() = host("start")

    /** Drops every change (registrations, sessions, favorites, progress, support, runs) back to the seed. */
    @JvmStatic
    fun reset() = host("reset")

    private fun host(method: String) {
        val name = "standin.StandInHost"
        val type = runCatching { Class.forName(name, true, ClassLoader.getSystemClassLoader()) }.getOrElse { Class.forName(name) }
        try {
            type.getMethod(method).invoke(null)
        } catch (failure: InvocationTargetException) {
            throw failure.targetException
        }
    }
}
