/*
 * Builds the access list shown after sign-in: one card per access with its service name, the
 * access number when the same service appears more than once, its status and expiry, then refresh,
 * update check, parental control and sign-out buttons. Cards are rebuilt only when the list itself
 * changes, and the card of the access that was last opened takes the focus. Texts come from
 * DesignPresentation and ServiceHomePresentation; every button calls back through the DesignActions
 * last passed in.
 */
package biz.alvavan.universalplayer.account

import android.content.Context
import android.graphics.Typeface
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import biz.alvavan.universalplayer.R
import biz.alvavan.universalplayer.api.MemberAccess
import biz.alvavan.universalplayer.design.DesignActions
import biz.alvavan.universalplayer.design.DesignPresentation
import biz.alvavan.universalplayer.design.ServiceHomePresentation
import biz.alvavan.universalplayer.design.SkinPalette
import biz.alvavan.universalplayer.session.SessionController

internal class AccessSelectorScreen(
    context: Context,
    skin: SkinPalette,
    private var actions: DesignActions,
) : LinearLayout(context) {
    private val w = AccountWidgets(context, skin)
    private val cards = LinearLayout(context).apply { orientation = VERTICAL }
    private val notice = AccountNotice(context, w, true)
    private val status = w.label("", 14)
    private val refresh = w.button(R.string.refresh_accesses) { actions.reload() }.apply {
        contentDescription = context.getString(R.string.refresh_accesses_description)
    }
    private var shown: List<MemberAccess>? = null

    init {
        orientation = VERTICAL
        isSaveEnabled = false
        setPadding(w.dp(24), w.dp(12), w.dp(24), w.dp(12))
        addView(w.label(context.getString(R.string.accesses_title), 26).apply { typeface = Typeface.DEFAULT_BOLD })
        addView(w.label(context.getString(R.string.accesses_subtitle), 14))
        val page = LinearLayout(context).apply { orientation = VERTICAL }
        page.addView(status)
        page.addView(cards)
        page.addView(notice)
        page.addView(refresh, LayoutParams(-1, w.dp(50)))
        page.addView(w.button(R.string.updates_check) { actions.checkUpdates() }, LayoutParams(-1, w.dp(50)))
        page.addView(w.button(R.string.account_parental_control) { actions.parental() }, LayoutParams(-1, w.dp(50)))
        page.addView(w.button(R.string.sign_out) { actions.logout() }, LayoutParams(-1, w.dp(50)))
        addView(ScrollView(context).apply { addView(page) }, LayoutParams(-1, 0, 1f))
    }

    fun update(actions: DesignActions, state: SessionController.UiState, message: String?, focusAccessId: Long?) {
        this.actions = actions
        status.text = message.orEmpty()
        notice.update(actions)
        refresh.isEnabled = !state.busy
        if (state.accesses != shown) {
            shown = state.accesses
            cards.removeAllViews()
            state.accesses.forEach { access -> cards.addView(card(access, state.accesses), LayoutParams(-1, -2)) }
            cards.findViewWithTag<Button>(focusAccessId)?.let { post { it.requestFocus() } }
        }
        for (index in 0 until cards.childCount) cards.getChildAt(index).isEnabled = !state.busy
    }

    private fun card(access: MemberAccess, accesses: List<MemberAccess>): Button =
        w.button(R.string.open_access) { actions.select(access.accessId) }.apply {
            tag = access.accessId
            val name = listOfNotNull(
                ServiceHomePresentation.serviceName(access),
                DesignPresentation.duplicateIndicator(access, accesses, context),
            ).joinToString(" · ")
            text = listOf(
                name,
                DesignPresentation.accessStatus(access, context),
                ServiceHomePresentation.cardExpiration(access, context),
            ).joinToString("\n")
            setPadding(w.dp(16), w.dp(10), w.dp(16), w.dp(10))
        }
}
