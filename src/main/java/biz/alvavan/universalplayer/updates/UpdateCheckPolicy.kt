/*
 * Allows automatic checks until one finishes uncancelled; manual checks are always allowed.
 */
package biz.alvavan.universalplayer.updates

class UpdateCheckPolicy {
    private var completed = false

    fun shouldCheck(manual: Boolean): Boolean = manual || !completed

    fun recordResult(cancelled: Boolean) {
        if (!cancelled) completed = true
    }
}
