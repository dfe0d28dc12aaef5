/*
 * Lets callers trigger the support controller's refreshSummary through a plain function type.
 */
package biz.alvavan.universalplayer

import biz.alvavan.universalplayer.account.SupportController

internal class RefreshSupportSummaryAction(private val controller: SupportController) : () -> Unit {
    override fun invoke() = controller.refreshSummary()
}
