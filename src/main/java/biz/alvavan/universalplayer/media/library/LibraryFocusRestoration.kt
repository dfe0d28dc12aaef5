/*
 * Keeps a bounded, recency-ordered map of per-scope states and converts between list indices,
 * selected IDs and numeric identities, so focus can return to the same item after a list changes.
 * remember relies on LinkedHashMap insertion order, while position and windowSelectedId translate
 * between IDs and indices.
 */
package biz.alvavan.universalplayer.media.library

/**
 * List window arithmetic and stable item identities used to restore focus in library lists.
 */
object LibraryFocusRestoration {

    /** Upper bound for the number of remembered focus scopes. */
    const val MAX_SCOPES = 32

    /**
     * Moves an existing key to the most-recent end or inserts a new one, then drops the
     * oldest entries until at most [limit] remain.
     */
    fun <T> remember(
        states: LinkedHashMap<String, T>,
        key: String,
        value: T,
        limit: Int,
    ) {
        // Removing first makes the re-insert move an existing key to the newest end; a plain put
        // would leave it in its old place.
        states.remove(key)
        states[key] = value
        while (states.size > limit) states.remove(states.keys.first())
    }

    /**
     * Returns the index of [selectedId] in [ids]. When it is absent, [fallback] is clamped
     * to the valid index range instead.
     */
    fun position(
        ids: List<String>,
        selectedId: String?,
        fallback: Int = 0,
    ): Int {
        val index = ids.indexOf(selectedId)
        if (index >= 0) return index
        // maxOf keeps the range valid for an empty list, where lastIndex is -1: fallback 5 gives 0
        // on an empty list and 2 on three IDs.
        return fallback.coerceIn(0, maxOf(0, ids.lastIndex))
    }

    /**
     * A deterministic numeric identity derived from a domain ID: the 64-bit FNV-1a hash
     * of its UTF-8 bytes.
     */
    fun stableId(id: String): Long {
        var hash = -0x340d631b7bdddcdbL
        for (byte in id.toByteArray(Charsets.UTF_8)) {
            // Masking keeps a byte of -1 as 255 instead of sign-extending it; the multiply wraps
            // silently on Long overflow.
            hash = (hash xor (byte.toLong() and 0xffL)) * 0x100000001b3L
        }
        return hash
    }

    /**
     * Maps a selected index inside a window starting at [offset] back to its ID in [ids].
     * A negative index keeps [previousId]; an index outside [ids] yields null.
     */
    fun windowSelectedId(
        ids: List<String>,
        offset: Int,
        selectedIndex: Int,
        previousId: String?,
    ): String? {
        if (selectedIndex < 0) return previousId
        // selectedIndex counts from the start of the full list: with offset 20, index 23 reads
        // ids[3], and index 19 gives null.
        return ids.getOrNull(selectedIndex - offset)
    }
}
