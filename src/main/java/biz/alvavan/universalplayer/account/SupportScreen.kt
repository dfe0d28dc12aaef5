/*
 * Shows a support chat made of a header with a back button, a button for older messages, a
 * scrolling list of message bubbles, a status line, a retry button and a text input with send.
 * Like the other account screens it renders controller.state in update(), which callers must
 * invoke after each change, and its buttons call back into SupportController. When the message
 * list changes, update() rebuilds every bubble. A posted pass then restores the scroll position
 * and focus. markVisible() runs on scroll and after updates, and reports the newest fully visible
 * unread support message through markDisplayed.
 */
package biz.alvavan.universalplayer.account

import android.content.Context
import android.graphics.Rect
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import biz.alvavan.universalplayer.R
import biz.alvavan.universalplayer.api.SupportMessage
import biz.alvavan.universalplayer.design.SkinPalette
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

internal class SupportScreen(
    context: Context,
    skin: SkinPalette,
    private val controller: SupportController,
    back: () -> Unit,
) : LinearLayout(context) {
    private val w = AccountWidgets(context, skin)
    private val messages = LinearLayout(context).apply { orientation = VERTICAL }
    private val scroll = ScrollView(context).apply {
        isFillViewport = true
        addView(messages)
    }
    private val status = w.label("", 13)
    private val input = w.input(
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
        4_000,
    )
    private val send = w.button(R.string.account_send) {
        // The input is cleared only when send returns true, so text that was refused stays in the
        // field for editing.
        if (controller.send(input.text.toString())) {
            input.text.clear()
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(input.windowToken, 0)
        }
    }
    private val older = w.button(R.string.account_older) { controller.refresh(true) }
    private val retry = w.button(R.string.retry) {
        // available is nullable. When it is null or false, the summary is fetched again. Otherwise
        // only the messages are reloaded.
        if (controller.state.available != true) controller.refreshSummary() else controller.refresh()
    }
    /**
     * Holds the message list last rendered. It is compared with state.messages so bubbles are
     * rebuilt only when the list differs.
     */
    private var shown: List<SupportMessage> = emptyList()
    /**
     * Pairs each rendered message with its bubble, in display order. Focus restore and markVisible
     * use it, and it is rebuilt together with shown.
     */
    private val visibleRows = mutableListOf<Pair<SupportMessage, View>>()

    init {
        orientation = VERTICAL
        isSaveEnabled = false
        setPadding(w.dp(20), w.dp(10), w.dp(20), w.dp(10))
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(w.button(R.string.account_back, back), LinearLayout.LayoutParams(w.dp(110), w.dp(48)))
            addView(w.label(context.getString(R.string.account_support_title), 22), LinearLayout.LayoutParams(0, -2, 1f))
        })
        addView(older, LinearLayout.LayoutParams(-1, w.dp(48)))
        addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        addView(status)
        addView(retry, LinearLayout.LayoutParams(-1, w.dp(48)))
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            input.hint = context.getString(R.string.account_message_hint)
            input.maxLines = 3
            input.minLines = 1
            addView(input, LinearLayout.LayoutParams(0, -2, 1f))
            addView(send, LinearLayout.LayoutParams(w.dp(140), w.dp(54)))
        })
        scroll.setOnScrollChangeListener { _, _, _, _, _ -> markVisible() }
        update()
        post { input.requestFocus() }
    }

    fun update() {
        val state = controller.state
        // Comparing with true treats an unknown (null) availability as unavailable, so sending
        // stays off until availability is confirmed.
        val sendEnabled = state.available == true && !state.sending
        input.isEnabled = sendEnabled
        send.isEnabled = sendEnabled
        send.setText(if (state.sending) R.string.account_sending else R.string.account_send)
        older.visibility = if (state.hasOlder) VISIBLE else GONE
        older.isEnabled = !state.loading
        retry.visibility = if (state.error != null ||
            state.sendUncertain ||
            state.available == false
        ) VISIBLE else GONE
        retry.isEnabled = !state.loading
        // sendUncertain is checked first, so a possibly duplicated send is flagged even when an
        // error or loading state is also present.
        status.text = when {
            state.sendUncertain -> context.getString(R.string.account_send_uncertain)
            state.error != null -> context.getString(accountErrorResource(state.error))
            state.loading -> context.getString(R.string.account_loading)
            state.available == false -> context.getString(R.string.account_unavailable)
            state.messages.isEmpty() -> context.getString(R.string.account_empty_chat)
            else -> ""
        }
        val rowsChanged = shown != state.messages
        if (rowsChanged) {
            // Stores the id of the message whose bubble has focus, so focus can move to that
            // message's new bubble after the rebuild.
            val preservedFocus = visibleRows.firstOrNull { it.second.hasFocus() }?.first?.id
            val previousFirst = shown.firstOrNull()?.id
            val previousLast = shown.lastOrNull()?.id
            val previousY = scroll.scrollY
            val previousHeight = messages.height
            // Counts as near the bottom when the viewport ends within 80dp of the content end. For
            // example, a 600px viewport at scrollY 1320 over 2000px content with 80dp equal to
            // 160px gives 1920 >= 1840, which is true.
            val wasNearBottom = scroll.height + previousY >= previousHeight - w.dp(80)
            shown = state.messages
            messages.removeAllViews()
            visibleRows.clear()
            shown.forEach { message ->
                val author = context.getString(
                    if (message.fromSupport) R.string.account_support_title
                    else R.string.account_you,
                )
                // A createdAt that Instant cannot parse leaves the time empty instead of failing
                // the whole rebuild.
                val time = runCatching {
                    val locale = resources.configuration.locales[0]
                    DateTimeFormatter
                        .ofLocalizedDateTime(FormatStyle.SHORT)
                        .withLocale(locale)
                        .withZone(ZoneId.systemDefault())
                        .format(Instant.parse(message.createdAt))
                }.getOrDefault("")
                val metadata = buildList {
                    if (message.hasAttachment) add(context.getString(R.string.account_attachment))
                    if (message.isAutoReply) add(context.getString(R.string.account_auto_reply))
                    // Read markers are shown only on the user's own messages.
                    if (!message.fromSupport && message.read) add(context.getString(R.string.account_read))
                }
                val topLine = "$author · $time"
                val text = (
                    listOf(topLine, message.text) +
                        metadata
                ).filter(String::isNotBlank).joinToString("\n")
                val bubble = w.label(text).apply {
                    background = w.background()
                    // Bubbles must be focusable for preservedFocus to find a focused row.
                    isFocusable = true
                    id = View.generateViewId()
                    setTextIsSelectable(false)
                }
                messages.addView(bubble, LinearLayout.LayoutParams(-1, -2).apply {
                    bottomMargin = w.dp(8)
                })
                visibleRows += message to bubble
            }
            // Posting waits for layout, so messages.height already includes the new rows when
            // offsets are computed.
            scroll.post {
                // Older messages were prepended: keep the same messages in view.
                val currentFirst = shown.firstOrNull()?.id
                // A smaller first id means older messages were prepended. For example, if the
                // first id goes from 50 to 30 and the height from 1000 to 1600 at scrollY 0, the
                // view scrolls to 600 and keeps the same messages in place.
                if (previousFirst != null && currentFirst != null && currentFirst < previousFirst) {
                    scroll.scrollTo(0, previousY + messages.height - previousHeight)
                } else if (previousLast == null || (wasNearBottom && preservedFocus == null)) {
                    scroll.scrollTo(0, messages.height)
                } else {
                    // Otherwise the reader's previous offset is kept.
                    scroll.scrollTo(0, previousY)
                }
                preservedFocus?.let { id ->
                    visibleRows.firstOrNull { it.first.id == id }?.second?.requestFocus()
                }
                markVisible()
            }
        } else {
            // Even without a rebuild, visibility is checked again after layout, because the state
            // change may follow a scroll or focus change.
            scroll.post { markVisible() }
        }
    }

    private fun markVisible() {
        // Nothing is marked while the screen is hidden or its window lacks focus.
        if (!isShown || !hasWindowFocus()) return
        val parentBounds = Rect()
        if (!scroll.getGlobalVisibleRect(parentBounds)) return
        val visible = Rect()
        visibleRows
            .filter { (message, _) -> message.fromSupport && !message.read }
            .filter { (_, row) ->
                val position = IntArray(2)
                row.getLocationInWindow(position)
                // A row qualifies only when it is partly visible and its bottom edge lies inside
                // the scroll view's visible bounds, so a message counts once its end has been
                // shown.
                row.getGlobalVisibleRect(visible) &&
                    position[1] + row.height <= parentBounds.bottom &&
                    position[1] + row.height > parentBounds.top
            }
            .maxByOrNull { it.first.id }
            ?.let { controller.markDisplayed(it.first.id) }
    }
}
