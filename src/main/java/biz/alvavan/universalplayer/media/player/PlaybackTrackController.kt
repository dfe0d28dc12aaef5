/*
 * Shows dialogs for choosing audio and subtitle tracks on a bound Media3 Player. Each choice is
 * written both to the player's track selection parameters and to persisted preferences. bind
 * captures the player's starting parameters as defaults, which the Auto row later restores, and
 * applies saved preferences through PlaybackTrackSelection. At most one dialog is open at a time,
 * because show dismisses the previous one, and every item callback rechecks that the same player
 * is still bound before acting.
 */
package biz.alvavan.universalplayer.media.player

import android.app.AlertDialog
import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import biz.alvavan.universalplayer.R
import java.util.Locale

class PlaybackTrackController(private val context: Context) {
    private val preferences = PlaybackTrackPreferences(
        context.getSharedPreferences(PlaybackTrackPreferences.FILE_NAME, Context.MODE_PRIVATE),
    )
    private var player: Player? = null
    /**
     * Parameters read at bind time, before saved preferences are applied; the Auto row restores
     * the chosen track type from these.
     */
    private var defaults: TrackSelectionParameters? = null
    private var dialog: AlertDialog? = null

    fun bind(value: Player?) {
        // Rebinding the same instance does nothing, so saved preferences are not reapplied over
        // the user's current choice.
        if (player === value) return
        dismiss()
        player = value
        defaults = value?.trackSelectionParameters
        val media = value ?: return
        // Preferences are applied only when the player allows changing track parameters, but
        // defaults were already captured either way.
        if (media.isCommandAvailable(Player.COMMAND_SET_TRACK_SELECTION_PARAMETERS)) {
            media.trackSelectionParameters = PlaybackTrackSelection.preferences(
                media.trackSelectionParameters,
                preferences.read(),
            )
        }
    }

    fun showPanel() {
        val current = player ?: return
        if (
            !current.isCommandAvailable(Player.COMMAND_GET_TRACKS) ||
            !current.isCommandAvailable(Player.COMMAND_SET_TRACK_SELECTION_PARAMETERS)
        ) {
            return
        }
        val next = AlertDialog.Builder(context)
            .setTitle(R.string.player_tracks_title)
            .setItems(
                arrayOf(
                    context.getString(R.string.player_tracks_audio),
                    context.getString(R.string.player_tracks_text),
                ),
            ) { _, index ->
                if (player === current) {
                    showChoices(current, if (index == 0) C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT)
                }
            }
            .setNegativeButton(R.string.player_tracks_close, null)
            .create()
        show(next)
    }

    fun showAudio() = showType(C.TRACK_TYPE_AUDIO)
    fun showSubtitles() = showType(C.TRACK_TYPE_TEXT)

    private fun showType(type: Int) {
        val current = player ?: return
        if (
            current.isCommandAvailable(Player.COMMAND_GET_TRACKS) &&
            current.isCommandAvailable(Player.COMMAND_SET_TRACK_SELECTION_PARAMETERS)
        ) {
            showChoices(current, type)
        }
    }

    /**
     * Returns true only when a dialog was actually showing and has now been closed; otherwise
     * nothing is dismissed.
     */
    fun dismissIfShowing(): Boolean {
        val open = dialog?.isShowing == true
        if (open) dismiss()
        return open
    }

    private fun showChoices(current: Player, type: Int) {
        val options = PlaybackTrackSelection.options(current.currentTracks, type)
        val subtitles = type == C.TRACK_TYPE_TEXT
        // Subtitles with no tracks get a message dialog instead of a list. Audio with no tracks
        // still gets a list holding only Auto, with the title marked as none.
        if (subtitles && options.isEmpty()) {
            val empty = AlertDialog.Builder(context)
                .setTitle(R.string.player_tracks_text)
                .setMessage(R.string.player_subtitles_none)
                .setNegativeButton(R.string.player_tracks_close, null)
                .create()
            show(empty)
            return
        }

        val labels = mutableListOf(context.getString(R.string.player_tracks_auto))
        if (subtitles) labels += context.getString(R.string.player_tracks_off)
        // offset is the row of the first track: 1 for audio (after Auto) and 2 for subtitles
        // (after Auto and Off). For example, with subtitles, a tap on row 3 maps back to
        // options[1].
        val offset = labels.size
        labels += options.mapIndexed { index, option -> label(option, index + 1) }
        // With subtitles disabled, the "off" row (just before the tracks) is checked.
        val selectedRow = when {
            subtitles && current.trackSelectionParameters.disabledTrackTypes.contains(type) -> offset - 1
            // If several options report selected, only the first is checked; with none selected,
            // Auto at row 0 is checked.
            options.any { it.selected } -> offset + options.indexOfFirst { it.selected }
            else -> 0
        }
        val heading = context.getString(
            if (subtitles) R.string.player_tracks_text else R.string.player_tracks_audio,
        )
        val title = if (options.isEmpty()) {
            "$heading — ${context.getString(R.string.player_tracks_none)}"
        } else {
            heading
        }
        val next = AlertDialog.Builder(context)
            .setTitle(title)
            .setSingleChoiceItems(labels.toTypedArray(), selectedRow) { itemDialog, index ->
                if (player !== current || !current.isCommandAvailable(Player.COMMAND_SET_TRACK_SELECTION_PARAMETERS)) {
                    itemDialog.dismiss()
                    return@setSingleChoiceItems
                }
                when {
                    index == 0 -> {
                        // Without captured defaults the tap returns before the dismiss call, so
                        // the dialog stays open.
                        val initial = defaults ?: return@setSingleChoiceItems
                        current.trackSelectionParameters = PlaybackTrackSelection.automatic(
                            current.trackSelectionParameters,
                            initial,
                            type,
                        )
                        if (subtitles) preferences.text(PlaybackTextMode.AUTO)
                        else preferences.audio(null)
                    }
                    subtitles && index == 1 -> {
                        current.trackSelectionParameters =
                            PlaybackTrackSelection.textOff(current.trackSelectionParameters)
                        preferences.text(PlaybackTextMode.OFF)
                    }
                    else -> {
                        // An out-of-range row also returns early, leaving the dialog open.
                        val option = options.getOrNull(index - offset) ?: return@setSingleChoiceItems
                        val parameters = PlaybackTrackSelection.select(
                            current.trackSelectionParameters,
                            current.currentTracks,
                            option,
                        )
                        // A null result means the option could not be applied, so neither the
                        // player nor the stored preference changes, though the dialog still
                        // closes.
                        if (parameters != null) {
                            current.trackSelectionParameters = parameters
                            if (subtitles) preferences.text(PlaybackTextMode.LANGUAGE, option.language)
                            else preferences.audio(option.language)
                        }
                    }
                }
                itemDialog.dismiss()
            }
            .setNegativeButton(R.string.player_tracks_close, null)
            .create()
        show(next)
    }

    private fun label(option: PlaybackTrackOption, number: Int): String {
        // Names follow the device's first configured locale and are titlecased, e.g. tag "fr"
        // shows as "French" on an English device.
        val locale = context.resources.configuration.locales.get(0)
        val language = option.language?.let { tag ->
            Locale.forLanguageTag(tag).getDisplayName(locale).takeIf(String::isNotBlank)
                ?.replaceFirstChar { it.titlecase(locale) }
        }
        // Fallback order is the language display name, then the track label, then a numbered
        // string built from the row's 1-based number.
        val base = language ?: option.label ?: context.getString(R.string.player_tracks_number, number)
        val details = mutableListOf(base)
        // The label is added only when it differs from the base ignoring case, so a label equal to
        // the language name isn't repeated.
        option.label?.takeUnless { it.equals(base, true) }?.let(details::add)
        if (option.forced) details += context.getString(R.string.player_tracks_forced)
        if (option.captions) details += "CC"
        if (option.descriptive) details += context.getString(R.string.player_tracks_description)
        if (option.type == C.TRACK_TYPE_AUDIO) {
            option.channels?.let { details += context.getString(R.string.player_tracks_channels, it) }
        }
        return details.joinToString(" · ")
    }

    private fun show(next: AlertDialog) {
        dismiss()
        dialog = next
        // The field is cleared only if it still refers to this dialog, so a late dismissal of an
        // older dialog cannot null out the newer one.
        next.setOnDismissListener {
            if (dialog === next) dialog = null
        }
        next.show()
        // After showing, focus moves to the list and it scrolls to the checked row, so key
        // navigation starts on the current choice.
        next.listView?.let { list ->
            list.requestFocus()
            if (list.checkedItemPosition >= 0) list.setSelection(list.checkedItemPosition)
        }
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }

    /**
     * Drops the player and its defaults; later show calls return early until bind is called again.
     */
    fun release() {
        bind(null)
        dismiss()
    }
}
