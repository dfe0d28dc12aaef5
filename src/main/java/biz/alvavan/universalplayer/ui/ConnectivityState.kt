/*
 * Tracks the connected flag and calls the callback only when the value actually changes.
 */
package biz.alvavan.universalplayer.ui

internal class ConnectivityState(
    private val changed: (Boolean) -> Unit
) {
    var connected = true
        private set

    fun update(value: Boolean) {
        if (value == connected) return
        connected = value
        changed(value)
    }
}
