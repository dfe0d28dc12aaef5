/*
 * Builds, for up to 128 movie category ids, the set of item ids in each category, keyed in request
 * order. A category is read from the local store when its last complete sync finished within five
 * minutes, and is otherwise paged in from the provider adapter. The store must be current for the
 * source both before and after the load. Cancellation is polled before each category, window and
 * page. Any mismatch in counts, offsets, kinds or sync state aborts the whole load instead of
 * returning partial data.
 */
package biz.alvavan.universalplayer.media.library

import biz.alvavan.universalplayer.media.live.LiveCancellation
import biz.alvavan.universalplayer.media.live.LiveFailure

object MovieParentalMembership {
    @Throws(LibraryStorageFailure::class, LiveFailure::class)
    fun load(
        cache: LibraryRecordCache,
        ids: Set<String>,
        now: Long,
        token: LiveCancellation
    ): Map<String, Set<String>> {
        require(ids.size <= 128)
        check(cache.store.isCurrent(cache.source))
        val stored = cache.store.categories(cache.source, LibraryKind.MOVIES)
        val known = stored.map { it.id }
        // Ask the provider for categories only when the stored list lacks a requested id.
        val categories = if (known.containsAll(ids)) stored else cache.adapter.loadCategories(
            LibraryKind.MOVIES,
            token
        )
        val result = LinkedHashMap<String, Set<String>>()
        for (id in ids) {
            token.throwIfCancelled()
            // A requested id with no matching movie category, or with more than one, fails the
            // whole load with LibraryStorageFailure.
            val category = categories.singleOrNull { it.id == id && it.kind == LibraryKind.MOVIES }
                ?: throw LibraryStorageFailure()
            val state = cache.store.syncState(cache.source, category)
            // A completed sync no older than five minutes is read from the store.
            val fresh = state != null && state.complete && state.completedAtMillis?.let {
                // A completion time later than now gives a negative difference, which counts as
                // stale; for example, now 1_000_000 and completion 800_000 give 200_000, which is
                // fresh.
                now - it in 0..300_000L
            } == true
            val items = LinkedHashSet<String>()
            if (state != null && fresh) {
                var expected: Int? = null
                var seen = 0
                while (true) {
                    token.throwIfCancelled()
                    val current = cache.store.window(
                        cache.source,
                        LibraryKind.MOVIES,
                        id,
                        seen,
                        200
                    )
                    // The total from the first window is pinned, and later windows must report
                    // that same total and start exactly at the count read so far; for example, a
                    // total of 450 is read as windows of 200, 200 and 50.
                    expected = expected ?: current.total
                    require(current.total in 0..200_000 && current.offset == seen)
                    check(current.total == expected)
                    for (item in current.items) {
                        require(item.kind == LibraryKind.MOVIES && item.categoryId == id)
                        items += item.id
                    }
                    seen += current.items.size
                    check(seen <= current.total)
                    if (seen == current.total) {
                        break
                    }
                    // An empty window before the total is reached would request the same offset
                    // forever.
                    check(current.items.isNotEmpty())
                }
                // The sync state must not have changed while the windows were read.
                val afterRead = cache.store.syncState(cache.source, category)
                check(
                    afterRead != null &&
                        afterRead.token == state.token &&
                        afterRead.complete == state.complete &&
                        afterRead.nextPage == state.nextPage &&
                        afterRead.rowsSeen == state.rowsSeen &&
                        afterRead.updatedAtMillis == state.updatedAtMillis &&
                        afterRead.completedAtMillis == state.completedAtMillis &&
                        afterRead.providerTotal == state.providerTotal
                )
                // The set drops repeated ids, so duplicate ids across windows leave the count
                // short of the total and fail here.
                check(items.size == expected)
            } else {
                val request = cache.restoreCategory(category)
                val seen = HashSet<Int>()
                var pageId = 0
                while (true) {
                    token.throwIfCancelled()
                    // Each page id may be fetched only once, with at most 1000 pages per category,
                    // and the next id must be strictly larger, so a provider that loops fails
                    // instead of spinning.
                    check(seen.add(pageId) && seen.size <= 1000)
                    val page = cache.adapter.loadPage(request, pageId, token)
                    for (item in page.items) {
                        require(item.kind == LibraryKind.MOVIES && item.categoryId == id)
                        items += item.id
                    }
                    require(items.size <= 200_000)
                    val next = page.nextPage ?: break
                    require(next > pageId)
                    pageId = next
                }
            }
            result[id] = items.toSet()
        }
        token.throwIfCancelled()
        check(cache.store.isCurrent(cache.source))
        return result
    }
}
