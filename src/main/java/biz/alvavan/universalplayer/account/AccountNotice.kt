/*
 * The account lines shared by the access list and the service home: the e-mail verification
 * notice with its resend button and outcome, and, where no menu offers support already, the
 * support entry, which opens the chat once the support summary says it is available and retries
 * that summary when it failed. update() shows or hides each part from the DesignActions last
 * passed in.
 */
package biz.alvavan.universalplayer.account

import android.content.Context
import android.widget.LinearLayout
import biz.alvavan.universalplayer.R
import biz.alvavan.universalplayer.design.DesignActions

internal class AccountNotice(context: Context, w: AccountWidgets, private val supportEntry: Boolean) : LinearLayout(context) {
    private var actions: DesignActions? = null
    private val banner = w.label(context.getString(R.string.account_verification_banner), 14)
    private val resend = w.button(R.string.account_resend_verification) { actions?.resendVerification?.invoke() }
    private val outcome = w.label("", 13)
    private val support = w.button(R.string.account_support) {
        actions?.let { if (it.supportAvailable) it.support() else it.supportRetry() }
    }

    init {
        orientation = VERTICAL
        addView(banner)
        addView(resend, LayoutParams(-1, w.dp(50)))
        addView(outcome)
        addView(support, LayoutParams(-1, w.dp(50)))
    }

    fun update(actions: DesignActions) {
        this.actions = actions
        val notice = if (actions.verificationNotice) VISIBLE else GONE
        banner.visibility = notice
        resend.visibility = notice
        resend.isEnabled = !actions.verificationSending
        outcome.text = actions.verificationMessage.orEmpty()
        outcome.visibility = if (actions.verificationNotice && actions.verificationMessage != null) VISIBLE else GONE
        support.visibility = if (supportEntry && (actions.supportAvailable || actions.supportFailed)) VISIBLE else GONE
        support.setText(if (actions.supportAvailable) R.string.account_support else R.string.account_support_retry)
    }
}
