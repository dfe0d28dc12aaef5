/*
 * Turns Media3 track groups into selectable options and builds TrackSelectionParameters for saved
 * preferences, manual picks, automatic selection and subtitles off. options() is the reference
 * list: select() looks the chosen group and index up in it again before it applies an override.
 * Each builder clears or replaces the overrides of the affected type, so a new choice never stacks
 * on an older one.
 */
package biz.alvavan.universalplayer.media.player

import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks

object PlaybackTrackSelection {
    fun options(tracks: Tracks, type: Int): List<PlaybackTrackOption> {
        // Only audio and text are listed; any other track type yields an empty list. Unsupported
        // tracks are skipped, so every option names a playable group and index.
        if (type != C.TRACK_TYPE_AUDIO && type != C.TRACK_TYPE_TEXT) return emptyList()
        return tracks.groups.asSequence()
            .filter { it.type == type }
            .flatMap { group ->
                (0 until group.length)
                    .filter(group::isTrackSupported)
                    .map { index ->
                        val format = group.getTrackFormat(index)
                        // Labels lose control characters, are trimmed and capped at 96 characters,
                        // and an empty label becomes null; a channel count of zero or less also
                        // becomes null.
                        PlaybackTrackOption(
                            group = group.mediaTrackGroup,
                            index = index,
                            type = type,
                            language = PlaybackTrackPreferences.language(format.language),
                            label = format.label
                                ?.filterNot(Char::isISOControl)
                                ?.trim()
                                ?.take(96)
                                ?.takeIf(String::isNotEmpty),
                            selected = group.isTrackSelected(index),
                            forced = format.selectionFlags and androidx.media3.common.C.SELECTION_FLAG_FORCED != 0,
                            captions = format.sampleMimeType in setOf(MimeTypes.APPLICATION_CEA608, MimeTypes.APPLICATION_CEA708) ||
                                format.roleFlags and C.ROLE_FLAG_CAPTION != 0,
                            descriptive = format.roleFlags and androidx.media3.common.C.ROLE_FLAG_DESCRIBES_VIDEO != 0,
                            channels = format.channelCount.takeIf { it > 0 },
                        )
                    }
            }
            .toList()
    }

    fun preferences(
        base: TrackSelectionParameters,
        preference: PlaybackTrackPreference,
    ): TrackSelectionParameters {
        // Overrides for both types are cleared first, so the stored preference governs instead of
        // an earlier manual pick.
        val builder = base.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
        preference.audioLanguage?.let(builder::setPreferredAudioLanguage)
        when (preference.textMode) {
            // AUTO leaves the base text settings untouched, including any disabled state.
            PlaybackTextMode.AUTO -> Unit
            PlaybackTextMode.OFF -> builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            PlaybackTextMode.LANGUAGE -> builder
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setPreferredTextLanguage(preference.textLanguage)
        }
        return builder.build()
    }

    fun select(
        current: TrackSelectionParameters,
        tracks: Tracks,
        choice: PlaybackTrackOption,
    ): TrackSelectionParameters? {
        // A choice that is no longer present or supported in the current tracks returns null
        // instead of an override for a vanished group.
        options(tracks, choice.type).firstOrNull { it.group == choice.group && it.index == choice.index }
            ?: return null
        return current.buildUpon()
            .setTrackTypeDisabled(choice.type, false)
            .setOverrideForType(TrackSelectionOverride(choice.group, choice.index))
            .also {
                // The chosen track's language also becomes the preferred language, so later
                // automatic selection of this type leans toward it.
                if (choice.type == C.TRACK_TYPE_AUDIO) it.setPreferredAudioLanguage(choice.language)
                if (choice.type == C.TRACK_TYPE_TEXT) it.setPreferredTextLanguage(choice.language)
            }
            .build()
    }

    fun automatic(
        current: TrackSelectionParameters,
        defaults: TrackSelectionParameters,
        type: Int,
    ): TrackSelectionParameters {
        // Returns one type to its defaults: the override is removed, and the disabled flag and,
        // for audio or text, the preferred languages are copied from defaults.
        val builder = current.buildUpon()
            .clearOverridesOfType(type)
            .setTrackTypeDisabled(type, type in defaults.disabledTrackTypes)
        if (type == C.TRACK_TYPE_AUDIO) builder.setPreferredAudioLanguages(*defaults.preferredAudioLanguages.toTypedArray())
        if (type == C.TRACK_TYPE_TEXT) builder.setPreferredTextLanguages(*defaults.preferredTextLanguages.toTypedArray())
        return builder.build()
    }

    fun textOff(current: TrackSelectionParameters): TrackSelectionParameters =
        current.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build()
}
