/*
 * Decides whether a channel label shows the catch-up clock and a day count, then applies that to
 * the label's end compound drawable and content description. visibleDays requires hasCatchup true,
 * at least one day and an expiry strictly after now. visibleClock uses that rule unless
 * stalkerArchive is set, where only hasCatchup counts. bind combines both, reuses an existing
 * CatchupDaysDrawable when nothing it depends on has changed, and returns the description it sets.
 */
package biz.alvavan.universalplayer.media.design

import android.util.TypedValue
import android.widget.TextView
import biz.alvavan.universalplayer.R

object CatchupIndicator {
    /**
     * Example: 7 days with expiry 1000 and now 999 gives 7; now 1000 or a null expiry gives null.
     */
    fun visibleDays(
        hasCatchup: Boolean?,
        catchupDays: Int?,
        expiresAtEpochSeconds: Long? = null,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1000,
    ): Int? = if (
        hasCatchup == true &&
        catchupDays != null &&
        catchupDays >= 1 &&
        expiresAtEpochSeconds != null &&
        expiresAtEpochSeconds > nowEpochSeconds
    ) {
        catchupDays
    } else {
        null
    }

    /**
     * Example: base "News" with days 3 gives "News, " plus formatDays(3); null days returns base
     * unchanged.
     */
    fun description(
        base: String,
        days: Int?,
        formatDays: (Int) -> String,
    ): String = if (days == null) base else "$base, ${formatDays(days)}"

    fun visibleClock(
        hasCatchup: Boolean?,
        catchupDays: Int?,
        expiresAtEpochSeconds: Long? = null,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1000,
        stalkerArchive: Boolean = false,
    ): Boolean = if (stalkerArchive) {
        // In archive mode the day count and expiry are ignored.
        hasCatchup == true
    } else {
        visibleDays(hasCatchup, catchupDays, expiresAtEpochSeconds, nowEpochSeconds) != null
    }

    fun bind(
        label: TextView,
        channel: DesignChannel,
        baseDescription: String = channel.name,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1000,
        stalkerArchive: Boolean = false,
    ): String {
        // Archive mode never shows a number, so the clock is drawn without text.
        val days = if (stalkerArchive) {
            null
        } else {
            visibleDays(
                channel.hasCatchup,
                channel.catchupDays,
                channel.catchupExpiresAtEpochSeconds,
                nowEpochSeconds,
            )
        }
        val showClock = visibleClock(
            hasCatchup = channel.hasCatchup,
            catchupDays = channel.catchupDays,
            expiresAtEpochSeconds = channel.catchupExpiresAtEpochSeconds,
            nowEpochSeconds = nowEpochSeconds,
            stalkerArchive = stalkerArchive,
        )
        // Index 2 of the relative drawables is the end slot.
        val existing = label.compoundDrawablesRelative[2]
        val current = existing as? CatchupDaysDrawable
        // An unchanged drawable is reused, which keeps the reference identical so it is not set
        // again. A new day count or new text colors forces a new drawable, because size and colors
        // are fixed when it is built.
        val drawable = current?.takeIf {
            showClock && it.days == days && it.colors == label.textColors
        }
            ?: if (showClock) {
                CatchupDaysDrawable(
                    days = days,
                    density = label.resources.displayMetrics.density,
                    numberTextSize = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP,
                        12f,
                        label.resources.displayMetrics,
                    ),
                    colors = label.textColors,
                ).apply { setBounds(0, 0, intrinsicWidth, intrinsicHeight) }
            } else {
                null
            }
        // Reference comparison; this also skips the call when both are null.
        if (existing !== drawable) {
            label.setCompoundDrawablesRelative(null, null, drawable, null)
        }
        // Uses 6dp between the text and the clock, and no padding when the clock is hidden.
        val padding = if (showClock) (6f * label.resources.displayMetrics.density).toInt() else 0
        if (label.compoundDrawablePadding != padding) label.compoundDrawablePadding = padding
        // Archive mode has null days, so a fixed archive phrase takes the place of the day count.
        val contentDescription = if (stalkerArchive && showClock) {
            "$baseDescription, ${label.resources.getString(R.string.media_catchup_archive_description)}"
        } else {
            description(baseDescription, days) { count ->
                label.resources.getQuantityString(R.plurals.media_catchup_days_description, count, count)
            }
        }
        label.contentDescription = contentDescription
        return contentDescription
    }
}
