package biz.alvavan.universalplayer.media.design

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import biz.alvavan.universalplayer.media.epg.EpgEvent

internal class MediaDesignScreen(context: Context, val controller: MediaScreenController, val palette: MediaPalette, val compact: Boolean) : FrameLayout(context) {
    val state: MediaDesignState get() = controller.state!!
    val rowHeight = 56
    val controls = mutableMapOf<String, View>()
    val channelKeys = mutableSetOf<String>()
    var virtualWrapGeneration = 0L
    var focusRestoreGeneration = 0L
    val stalkerArchiveIndicator: Boolean get() = false
    fun dp(v: Int): Int = v
    fun text(value: String, sp: Int, color: Int, bold: Boolean): TextView = TextView(context)
    fun shape(fill: Int, radiusDp: Int, stroke: Int): Drawable = TODO()
    fun focusBackground(): Drawable = TODO()
    fun register(key: String, view: View) {}
    fun select(channelId: String) {}
    fun changed(focusKey: String) {}
    fun bindFocus() {}
    fun contextKey(view: View, event: KeyEvent): Boolean = false
    fun showChannelContext(channelId: String) {}
    fun selectProgramme(event: EpgEvent) {}
    fun activateGuideChannel(channelId: String) {}
    fun performGuideShortLeft() {}
    fun performGuideLongLeft() {}
}
