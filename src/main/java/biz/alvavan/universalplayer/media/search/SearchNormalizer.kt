/*
 * Folds text for matching: NFKD decomposition, root-locale lowercasing, and removal of combining
 * marks. Each run of non-letter, non-digit characters collapses into one space. query caps the raw
 * length at 80 characters and keeps at most 12 tokens. matchExpression quotes each token as a
 * prefix term, and prefixEnd gives an exclusive bound for prefix range scans.
 */
package biz.alvavan.universalplayer.media.search

import java.text.Normalizer
import java.util.Locale

object SearchNormalizer {
    const val VERSION = 1
    const val MAX_QUERY_LENGTH = 80
    const val MAX_TOKENS = 12

    fun normalize(text: String): String {
        val decomposed = Normalizer.normalize(text, Normalizer.Form.NFKD)
        val lowered = decomposed.lowercase(Locale.ROOT)
        val output = StringBuilder(lowered.length)
        var previousSpace = false
        var index = 0
        while (index < lowered.length) {
            val codePoint = lowered.codePointAt(index)
            index += Character.charCount(codePoint)
            val type = Character.getType(codePoint)
            // Combining marks left over from decomposition are dropped entirely.
            if (type == Character.NON_SPACING_MARK.toInt() ||
                type == Character.COMBINING_SPACING_MARK.toInt() ||
                type == Character.ENCLOSING_MARK.toInt()
            ) {
                continue
            }
            if (Character.isLetterOrDigit(codePoint)) {
                // The space goes in only before a letter or digit that follows separators, and
                // only once output has text, so leading and trailing separators vanish. For
                // example, "  Élan-Vital! " becomes "elan vital".
                if (previousSpace && output.isNotEmpty()) {
                    output.append(' ')
                }
                output.appendCodePoint(codePoint)
                previousSpace = false
            } else {
                previousSpace = true
            }
        }
        return output.toString()
    }

    fun query(text: String): String =
        normalize(text.take(MAX_QUERY_LENGTH))
            .split(' ')
            .filter { token -> token.isNotEmpty() }
            .take(MAX_TOKENS)
            .joinToString(" ")

    /**
     * For example, "star wars" gives "star*" "wars*" with each term quoted, and an empty query
     * gives "".
     */
    fun matchExpression(text: String): String =
        query(text)
            .split(' ')
            .filter { token -> token.isNotEmpty() }
            .joinToString(" ") { token -> "\"$token*\"" }

    // Smallest string greater than every string starting with the prefix.
    fun prefixEnd(prefix: String): String {
        require(prefix.isNotEmpty())
        var index = prefix.length
        while (index > 0) {
            val codePoint = prefix.codePointBefore(index)
            index -= Character.charCount(codePoint)
            // Trailing code points equal to MAX_CODE_POINT are dropped and the last one that can
            // grow is incremented, so "abc" gives "abd". A prefix made only of MAX_CODE_POINT
            // throws.
            if (codePoint < Character.MAX_CODE_POINT) {
                return prefix.substring(0, index) + String(Character.toChars(codePoint + 1))
            }
        }
        error("No prefix bound")
    }
}
