/*
 * Stand-in for androidx.media3.common.Tracks, Format, TrackGroup, TrackSelectionOverride and
 * TrackSelectionParameters (Media3, which no registry here serves): the track model that the
 * player's audio and subtitle choices read and write. The stand-in player fills it from the
 * renditions that a source declares.
 */
package androidx.media3.common

class Tracks(val groups: List<Group>) {
    class Group(val mediaTrackGroup: TrackGroup, private val selectedIndex: Int?) {
        val type: Int get() = mediaTrackGroup.type
        val length: Int get() = mediaTrackGroup.formats.size
        /**
         * Any index in range counts as supported here; Media3 reports support from each track's
         * format support level.
         */
        fun isTrackSupported(trackIndex: Int): Boolean = trackIndex in 0 until length
        /**
         * At most one track per group is selected here, unlike Media3, which can select several.
         */
        fun isTrackSelected(trackIndex: Int): Boolean = trackIndex == selectedIndex
        fun getTrackFormat(trackIndex: Int): Format = mediaTrackGroup.formats[trackIndex]
    }
}

data class Format(
    val language: String? = null,
    val label: String? = null,
    val sampleMimeType: String? = null,
    val selectionFlags: Int = 0,
    val roleFlags: Int = 0,
    val channelCount: Int = NO_VALUE,
) {
    companion object {
        const val NO_VALUE = -1
    }
}

data class TrackGroup(val type: Int, val formats: List<Format>)

class TrackSelectionOverride(val mediaTrackGroup: TrackGroup, val trackIndex: Int)

class TrackSelectionParameters internal constructor(
    val disabledTrackTypes: Set<Int> = emptySet(),
    val preferredAudioLanguages: List<String> = emptyList(),
    val preferredTextLanguages: List<String> = emptyList(),
    internal val overrides: Map<Int, TrackSelectionOverride> = emptyMap(),
) {
    fun buildUpon(): Builder = Builder(this)

    class Builder internal constructor(from: TrackSelectionParameters) {
        private val disabled = from.disabledTrackTypes.toMutableSet()
        private var audio = from.preferredAudioLanguages
        private var text = from.preferredTextLanguages
        private val overrides = from.overrides.toMutableMap()

        fun clearOverridesOfType(trackType: Int): Builder = apply { overrides.remove(trackType) }
        fun setTrackTypeDisabled(trackType: Int, disabled: Boolean): Builder = apply {
            if (disabled) this.disabled += trackType else this.disabled -= trackType
        }
        fun setOverrideForType(override: TrackSelectionOverride): Builder = apply {
            overrides[override.mediaTrackGroup.type] = override
        }
        fun setPreferredAudioLanguage(language: String?): Builder = setPreferredAudioLanguages(*listOfNotNull(language).toTypedArray())
        fun setPreferredTextLanguage(language: String?): Builder = setPreferredTextLanguages(*listOfNotNull(language).toTypedArray())
        fun setPreferredAudioLanguages(vararg languages: String): Builder = apply { audio = languages.toList() }
        fun setPreferredTextLanguages(vararg languages: String): Builder = apply { text = languages.toList() }
        fun build(): TrackSelectionParameters = TrackSelectionParameters(disabled.toSet(), audio, text, overrides.toMap())
    }
}
