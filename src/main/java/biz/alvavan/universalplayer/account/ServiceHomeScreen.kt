/*
 * Builds the service home of the opened access: the skin's logo, the service name and its status
 * with the expiry date, the account notice, then the Service Shell menu in ServiceShellMenu's
 * order: the five sections, renew, support and my access. Landscape devices put the menu beside
 * the service card, and debug builds add PocText's summary of the access and its media
 * configuration. update() refreshes the texts in place, so the focused entry keeps its focus.
 */
package biz.alvavan.universalplayer.account

import android.content.Context
import android.graphics.Typeface
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import biz.alvavan.universalplayer.BuildConfig
import biz.alvavan.universalplayer.R
import biz.alvavan.universalplayer.api.MediaConfigSummary
import biz.alvavan.universalplayer.api.MemberAccess
import biz.alvavan.universalplayer.design.DesignActions
import biz.alvavan.universalplayer.design.ServiceHomePresentation
import biz.alvavan.universalplayer.design.SkinPalette
import biz.alvavan.universalplayer.media.design.MediaSection
import biz.alvavan.universalplayer.media.design.ServiceShellActions
import biz.alvavan.universalplayer.media.design.ServiceShellMenu
import biz.alvavan.universalplayer.ui.PocText

internal class ServiceHomeScreen(
    context: Context,
    skin: SkinPalette,
    shell: ServiceShellActions,
    section: (MediaSection) -> Unit,
    landscape: Boolean,
    restoreFocus: String?,
) : LinearLayout(context) {
    private val w = AccountWidgets(context, skin)
    private val name = w.label("", 26).apply { typeface = Typeface.DEFAULT_BOLD }
    private val home = w.label("", 16)
    private val status = w.label("", 14)
    private val notice = AccountNotice(context, w, false)
    /**
     * The debug label always exists and update() always sets its text, but it is attached to the
     * card only in debug builds.
     */
    private val debug = w.label("", 12)

    init {
        // In landscape the card and the menu sit side by side, and in portrait the card sits above
        // the menu.
        orientation = if (landscape) HORIZONTAL else VERTICAL
        isSaveEnabled = false
        setPadding(w.dp(24), w.dp(12), w.dp(24), w.dp(12))
        val card = LinearLayout(context).apply { orientation = VERTICAL }
        // A logo is shown only when the skin has one: 64dp high with its width wrapping, and
        // adjustViewBounds keeps its proportions.
        skin.logoRes?.let {
            card.addView(ImageView(context).apply { setImageResource(it); adjustViewBounds = true }, LayoutParams(-2, w.dp(64)))
        }
        listOf(name, home, status, notice).forEach(card::addView)
        if (BuildConfig.DEBUG) card.addView(debug)
        val menu = LinearLayout(context).apply { orientation = VERTICAL }
        val labels = mapOf(
            MediaSection.LIVE to R.string.media_live,
            MediaSection.MOVIES to R.string.media_movies,
            MediaSection.SERIES to R.string.media_series,
            MediaSection.FAVORITES to R.string.media_favorites,
            MediaSection.SEARCH to R.string.media_search,
        )
        // A key names a section when it equals "section:" followed by that section's string form.
        // A key that is neither a section, renew nor support falls through to my access.
        ServiceShellMenu.keys.forEach { key ->
            val target = ServiceShellMenu.sections.firstOrNull { key == "section:$it" }
            val entry: Button = when {
                // getValue throws for a section missing from labels, so every entry of
                // ServiceShellMenu.sections needs a label in the map above.
                target != null -> w.button(labels.getValue(target)) { section(target) }
                key == "shell:renew" -> w.button(R.string.service_menu_renew, shell.renew).apply { id = R.id.renew_action }
                key == "shell:support" -> w.button(R.string.service_menu_support, shell.support).apply { id = R.id.assistance_action }
                else -> w.button(R.string.service_menu_access, shell.myAccess)
            }
            // The live entry also gets the watch_action id, which replaces any id the when gave
            // it.
            if (target == MediaSection.LIVE) entry.id = R.id.watch_action
            // The key as tag is what the focus lookup after the loop searches for.
            entry.tag = key
            menu.addView(entry, LayoutParams(-1, w.dp(50)))
        }
        if (landscape) {
            // Both halves have zero width and weight 1, so they split the width evenly.
            addView(card, LayoutParams(0, -1, 1f))
            addView(ScrollView(context).apply { addView(menu) }, LayoutParams(0, -1, 1f))
        } else {
            addView(card)
            // In portrait the card takes its natural height, and the scrolling menu, with weight 1
            // and zero height, fills what is left.
            addView(ScrollView(context).apply { addView(menu) }, LayoutParams(-1, 0, 1f))
        }
        // Posting waits until the new views are attached. If initialFocus returns a key with no
        // matching entry, nothing is focused.
        menu.findViewWithTag<Button>(ServiceShellMenu.initialFocus(restoreFocus))?.let { post { it.requestFocus() } }
    }

    /**
     * Only texts change here. The menu and the logo built in init stay as they are.
     */
    fun update(actions: DesignActions, access: MemberAccess, media: MediaConfigSummary?, message: String?) {
        name.text = ServiceHomePresentation.serviceName(access)
        // With no media summary, listOfNotNull drops it, so only the access summary shows.
        // Otherwise the two are split by a blank line.
        debug.text = listOfNotNull(PocText.access(access), media?.let(PocText::media)).joinToString("\n\n")
        home.text = ServiceHomePresentation.homeStatus(access, context)
        // A null message clears the status line.
        status.text = message.orEmpty()
        notice.update(actions)
    }
}
