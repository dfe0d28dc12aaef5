/*
 * Builds and rebinds the rows of the live channel ListView and links each row's channel entry and
 * favourite star into the screen's shared control registry. getView reuses a recycled row or
 * builds a new one. It clears the keys that row held for its old channel, registers the new
 * "channel:" and "star:" keys in screen.controls and screen.channelKeys, then binds the title,
 * selection, descriptions and listeners. Focus, click and long-press events go to the screen and
 * its controller. A wrap on the end rows calls list.setSelection, then a posted requestFocus that
 * screen.virtualWrapGeneration can cancel.
 */
package biz.alvavan.universalplayer.media.design

import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import biz.alvavan.universalplayer.ui.SimpleListNavigation

/**
 * Adapter for the live channel list.
 *
 * Each row holds a channel entry and a favourite star. Recycled rows drop the
 * focus keys of their previous channel before registering the new ones, and
 * up/down on the first or last row wraps around the list.
 */
internal class VirtualChannelsAdapter(
    private val channels: List<DesignChannel>,
    private val screen: MediaDesignScreen,
    private val list: ListView,
) : BaseAdapter() {
    override fun getCount(): Int = channels.size

    override fun getItem(position: Int): DesignChannel = channels[position]

    /**
     * Ids are row positions, not channel ids.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val channel = channels[position]
        // Only a LinearLayout convertView is reused, and the getChildAt casts below depend on the
        // child order built here: entry at 0 and star at 1, and inside the entry the badge at 0
        // and the title at 1.
        val row = convertView as? LinearLayout ?: LinearLayout(screen.context).apply {
            // The row is rowHeight + 4 dp tall, and 4 dp of that is bottom padding that spaces the
            // rows; with rowHeight 56 a row is 60 dp.
            layoutParams = AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                screen.dp(screen.rowHeight + 4),
            )
            setPadding(0, 0, 0, screen.dp(4))
            val primary = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(screen.dp(10), screen.dp(5), screen.dp(8), screen.dp(5))
                background = screen.focusBackground()
                isClickable = true
                isFocusable = true
                // The badge is hidden from accessibility because the entry's own content
                // description carries the channel name.
                addView(screen.text("TV", 10, screen.palette.muted, true).apply {
                    gravity = Gravity.CENTER
                    background = screen.shape(screen.palette.surfaceRaised, 7, screen.palette.border)
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LinearLayout.LayoutParams(screen.dp(32), screen.dp(32)).also { params ->
                    params.marginEnd = screen.dp(10)
                })
                // The title starts empty and is filled on every bind; weight 1 gives it the width
                // left beside the badge, and long names end in an ellipsis.
                addView(screen.text("", if (screen.compact) 14 else 16, screen.palette.text, true).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }
            // Minimum sizes, tint and state animator are cleared so the star fits its fixed 44 dp
            // column and shows only focusBackground.
            val star = Button(context).apply {
                textSize = 20f
                isAllCaps = false
                setTextColor(screen.palette.text)
                setPadding(0, 0, 0, 0)
                minWidth = 0
                minimumWidth = 0
                minimumHeight = 0
                background = screen.focusBackground()
                backgroundTintList = null
                stateListAnimator = null
                isFocusable = true
            }
            addView(primary, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
            addView(star, LinearLayout.LayoutParams(screen.dp(44), LinearLayout.LayoutParams.MATCH_PARENT))
        }

        // The String tags on a recycled row's views are taken as the keys they were registered
        // under; a registry entry is removed only while it still maps to this exact view, because
        // another row may already have registered that key.
        val primary = row.getChildAt(0) as LinearLayout
        val star = row.getChildAt(1) as Button

        (primary.tag as? String)?.let { previous ->
            if (screen.controls[previous] === primary) screen.controls.remove(previous)
            // The channelKeys entry is removed without the identity check that guards controls.
            screen.channelKeys.remove(previous)
        }
        (star.tag as? String)?.let { previous ->
            if (screen.controls[previous] === star) screen.controls.remove(previous)
        }

        // The same "channel:<id>" form is used to find rows in the wrap handler below and when
        // focus is restored.
        val key = "channel:${channel.id}"
        screen.register(key, primary)
        screen.register("star:${channel.id}", star)
        screen.channelKeys.add(key)

        // The selected look follows state.channelId, so it is correct even on rows that do not
        // have focus.
        val selected = channel.id == screen.state.channelId
        primary.isSelected = selected

        val label = primary.getChildAt(1) as TextView
        // Locked channels get a lock prefix on the visible title and the locked-label string as
        // the base description.
        val displayTitle = if (screen.controller.isChannelLocked(channel.id)) {
            "🔒 ${channel.name}"
        } else {
            channel.name
        }
        label.text = displayTitle
        // The value that CatchupIndicator.bind returns becomes the entry's content description.
        primary.contentDescription = CatchupIndicator.bind(
            label = label,
            channel = channel,
            baseDescription = if (screen.controller.isChannelLocked(channel.id)) {
                screen.context.getString(biz.alvavan.universalplayer.R.string.player_locked_label, channel.name)
            } else {
                channel.name
            },
            nowEpochSeconds = screen.controller.epgNow.epochSecond,
            stalkerArchive = screen.stalkerArchiveIndicator,
        )

        // Focus on either view selects the channel, so selection follows D-pad focus.
        primary.onFocusChangeListener = View.OnFocusChangeListener { _, focused ->
            if (focused) {
                screen.select(channel.id)
            }
        }
        // A click starts playback and then reports the "player-back" change to the screen.
        primary.setOnClickListener {
            screen.controller.playChannel(channel.id)
            screen.changed("player-back")
        }
        // Returning true consumes the long press, so no click follows it.
        primary.setOnLongClickListener {
            screen.showChannelContext(channel.id)
            true
        }

        // Both the glyph and the description are derived from state.favorites on each bind; the
        // click only toggles through the controller and relies on a rebind to refresh them.
        star.text = if (channel.id in screen.state.favorites) "★" else "☆"
        star.contentDescription = screen.context.getString(
            if (channel.id in screen.state.favorites) {
                biz.alvavan.universalplayer.R.string.media_favorite_remove
            } else {
                biz.alvavan.universalplayer.R.string.media_favorite_add
            },
        ) + " · ${channel.name}"
        star.onFocusChangeListener = View.OnFocusChangeListener { _, focused ->
            if (focused) {
                screen.select(channel.id)
            }
        }
        star.setOnClickListener {
            screen.controller.toggleFavorite(channel.id)
            screen.changed("star:${channel.id}")
        }

        // Both views share one key handler, and it captures this bind's position.
        listOf(primary, star).forEach { focusable ->
            focusable.setOnKeyListener { _, keyCode, event ->
                val move = when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> -1
                    KeyEvent.KEYCODE_DPAD_DOWN -> 1
                    else -> 0
                }
                // Only UP on the first row or DOWN on the last row wraps; with 10 channels, DOWN
                // at position 9 wraps and DOWN at position 4 does not.
                val wraps = (position == 0 && move == -1) ||
                    (position == channels.lastIndex && move == 1)
                // Only the entry checks for the context key, before the wrap logic runs and for
                // any key code, and consumes the key when it matches.
                if (
                    focusable === primary &&
                    screen.contextKey(focusable, event)
                ) {
                    return@setOnKeyListener true
                }
                // Returning false on a non-wrapping key leaves the move to the ListView's own
                // focus navigation.
                if (!wraps) return@setOnKeyListener false
                // Only ACTION_DOWN does anything, but the ACTION_UP of a wrapping key is still
                // consumed by the true below.
                if (event.action == KeyEvent.ACTION_DOWN) {
                    // The result is asserted non-null for a wrapping move.
                    val destination = SimpleListNavigation.destination(
                        position,
                        channels.size,
                        move,
                    )!!
                    // Incrementing the generation cancels any earlier wrap that is still pending,
                    // so after quick repeated presses only the latest target gets focus.
                    val wrapGeneration = ++screen.virtualWrapGeneration
                    // The destination row may not be bound until the next layout pass, so the
                    // focus request is posted.
                    list.setSelection(destination)
                    // The namespace keeps focus in the same column, star to star and entry to
                    // entry.
                    val namespace = if (focusable === star) "star:" else "channel:"
                    list.post {
                        if (
                            wrapGeneration != screen.virtualWrapGeneration ||
                            !screen.isAttachedToWindow
                        ) {
                            return@post
                        }
                        // The view is looked up by key because it is whichever row was bound for
                        // the destination; if no control is registered there, focus does not move.
                        screen.controls["$namespace${channels[destination].id}"]?.requestFocus()
                    }
                }
                true
            }
        }

        // This runs after the row's keys are registered, so it sees this row's controls.
        screen.bindFocus()
        return row
    }
}
