/*
 * Holds a private payload of 1 to MAX_BYTES bytes, copying it on the way in and out so callers
 * never share its array, and keeps it out of toString.
 */
package biz.alvavan.universalplayer.media.library

class LibraryPrivateIdentity internal constructor(payload: ByteArray) {
    init {
        require(payload.size in 1..MAX_BYTES)
    }

    private val bytes = payload.copyOf()

    internal val byteCount
        get() = bytes.size

    fun copyBytes() = bytes.copyOf()

    override fun toString() = "LibraryPrivateIdentity([redacted])"

    companion object {
        const val MAX_BYTES = 24 * 1024
    }
}
