/*
 * Exposes the source's current length but returns a bullet for every character, substring and
 * toString, so the real text never leaves this view.
 */
package biz.alvavan.universalplayer.parental

class MaskedPinSequence(private val source: CharSequence) : CharSequence {
    override val length: Int get() = source.length

    override fun get(index: Int): Char {
        if (index !in 0 until length) throw IndexOutOfBoundsException()
        return '\u2022'
    }

    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence {
        // Rejects reversed or out-of-range bounds, for example (2, 1).
        require(startIndex in 0..endIndex && endIndex <= length)
        return "\u2022".repeat(endIndex - startIndex)
    }

    override fun toString(): String = "\u2022".repeat(length)
}
