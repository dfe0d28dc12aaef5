/*
 * Builds the TV guide header: a black preview slot on the left kept at 16:9 of the header's
 * height, and a column with the program title, channel and time line, a thin progress bar and a
 * two-line description. Callers mount video into previewHost and call bind whenever the channel,
 * event, EPG status or clock changes. bind rewrites every text and the bar from its arguments
 * alone, and colours come from the palette given at construction.
 */
package biz.alvavan.universalplayer.media.design

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import biz.alvavan.universalplayer.R
import biz.alvavan.universalplayer.media.epg.EpgEvent
import biz.alvavan.universalplayer.media.epg.EpgProgramAvailability
import biz.alvavan.universalplayer.media.live.ChannelEpgStatus
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal class TvGuideHeader(
    context: Context,
    private val palette: MediaPalette,
) : LinearLayout(context) {
    /**
     * A black container that accessibility services skip. Its width is overwritten on every
     * measure pass.
     */
    val previewHost = FrameLayout(context).apply {
        tag = "guide-preview"
        setBackgroundColor(0xFF000000.toInt())
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private val title = label("guide-program-title", 18, true)
    private val channelTime = label("guide-program-channel-time", 13, false)
    private val description = label("guide-program-description", 13, false).apply { maxLines = 2 }
    /**
     * Progress runs on a 0–1000 scale, so it is tracked in per-mille of airtime.
     */
    private val progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
        tag = "guide-program-progress"
        max = 1_000
        progressTintList = ColorStateList.valueOf(palette.accent)
        progressBackgroundTintList = ColorStateList.valueOf(palette.border)
    }

    init {
        orientation = HORIZONTAL
        // Width 0 is only a placeholder; onMeasure sets the real width.
        addView(previewHost, LayoutParams(0, LayoutParams.MATCH_PARENT))
        addView(
            LinearLayout(context).apply {
                tag = "guide-program-info"
                orientation = VERTICAL
                addView(title, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                addView(channelTime, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(3) })
                addView(progress, LayoutParams(LayoutParams.MATCH_PARENT, dp(3)).apply { topMargin = dp(3); bottomMargin = dp(3) })
                // Zero height with weight 1 gives the description whatever height remains below
                // the fixed rows.
                addView(description, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
            },
            LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply { marginStart = dp(18) },
        )
    }

    // Keeps the preview at 16:9 of the header's height.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Integer math on the height in pixels: a height of 360 gives 360*16/9 = 640. It runs
        // before super so that the new width counts in this pass.
        previewHost.layoutParams.width = MeasureSpec.getSize(heightMeasureSpec) * 16 / 9
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun bind(channel: DesignChannel?, event: EpgEvent?, status: ChannelEpgStatus, now: Instant) {
        // With no event, the title falls back to the channel name or empty text. An event with an
        // empty title shows the unavailable string instead.
        title.text = event?.title?.ifEmpty { context.getString(R.string.epg_title_unavailable) } ?: channel?.name.orEmpty()
        channelTime.text = if (event == null) channel?.name.orEmpty() else
            "${channel?.name.orEmpty()}  ·  ${dateTime(event.startInstant)} — ${dateTime(event.endInstant)}"
        // The EPG status picks a placeholder only when there is no event or it has no description:
        // IDLE or LOADING show the loading text, ERROR shows unavailable, and any other status
        // shows empty.
        description.text = event?.description ?: context.getString(
            when (status) {
                ChannelEpgStatus.IDLE, ChannelEpgStatus.LOADING -> R.string.epg_loading
                ChannelEpgStatus.ERROR -> R.string.epg_unavailable
                else -> R.string.epg_empty
            },
        )
        // The channel-aware programAvailability is used when a channel is known, and otherwise
        // classify decides from the event and now alone. With no event the availability is null
        // and the bar is hidden.
        val availability = event?.let { if (channel != null) channel.programAvailability(it, now) else null }
            ?: event?.let { EpgProgramAvailability.classify(it, now) }
        val showProgress = availability == EpgProgramAvailability.CURRENT
        // INVISIBLE keeps the bar's 3 dp slot, so the rows below it do not shift.
        progress.visibility = if (showProgress) View.VISIBLE else View.INVISIBLE
        if (showProgress && event != null) {
            // Elapsed over total seconds, in per-mille: start 1000, end 4600 and now 1900 give
            // 900*1000/3600 = 250. A zero-length event divides by 1, and the result is clamped to
            // 0–1000.
            progress.progress = (
                (now.epochSecond - event.startInstant.epochSecond) * 1_000L /
                    (event.endInstant.epochSecond - event.startInstant.epochSecond).coerceAtLeast(1L)
                ).toInt().coerceIn(0, 1_000)
        }
    }

    /**
     * Bold labels use the palette's text colour and the others use muted. All are single-line and
     * ellipsized at the end unless changed afterwards, as the description is.
     */
    private fun label(key: String, size: Int, bold: Boolean): TextView =
        TextView(context).apply {
            tag = key
            textSize = size.toFloat()
            setTextColor(if (bold) palette.text else palette.muted)
            typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
            includeFontPadding = false
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }

    /**
     * Rounds to the nearest pixel: 3 dp at density 2.75 gives 8.25 + 0.5, which truncates to 8 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * A new formatter is built on every call, using the first configured locale and the system
     * default zone. It prints the weekday, day, abbreviated month and 24-hour time.
     */
    private fun dateTime(value: Instant): String =
        DateTimeFormatter.ofPattern("EEE dd MMM HH:mm", context.resources.configuration.locales.get(0))
            .withZone(ZoneId.systemDefault())
            .format(value)
}
