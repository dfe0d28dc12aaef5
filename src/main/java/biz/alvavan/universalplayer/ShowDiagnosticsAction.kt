/*
 * No-argument action that calls showDiagnostics on the held activity.
 */
package biz.alvavan.universalplayer

internal class ShowDiagnosticsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.showDiagnostics()
}
