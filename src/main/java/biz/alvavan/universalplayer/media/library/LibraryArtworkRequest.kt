/*
 * Groups child artwork tasks so that one cancel stops them all, and a task attached after
 * cancellation is cancelled at once. Children are cancelled outside the lock, and their failures
 * are ignored.
 */
package biz.alvavan.universalplayer.media.library

internal class LibraryArtworkRequest : LibraryArtworkTask {
    private val lock = Any()
    private val children = ArrayList<LibraryArtworkTask>()
    private var retired = false

    val cancelled: Boolean get() = synchronized(lock) { retired }
    fun attach(task: LibraryArtworkTask) {
        val cancel = synchronized(lock) { if (retired) true else { children += task; false } }
        if (cancel) runCatching { task.cancel() }
    }
    override fun cancel() {
        val old = synchronized(lock) { retired = true; children.toList().also { children.clear() } }
        old.forEach { runCatching { it.cancel() } }
    }
}
