/*
 * Keeps per-item playback progress in memory, saves every change through the store, and syncs it
 * with a remote service while online. A run opens with begin, which records a start request and a
 * first sample. checkpoint replaces the latest sample. flush sends the start, then turns the
 * latest sample into a numbered mutation for remote.write. An acknowledgement that is flagged as a
 * conflict, or older than the server revision already held, marks the entry conflicted, which
 * stops local writes so the server snapshot is shown. inspect and continuing read from the remote
 * and fall back to local data when offline or on failure.
 */
package biz.alvavan.universalplayer.media.progress

import java.util.UUID

class ProgressEngine(
    private val scope: ProgressScope,
    private val store: ProgressStore,
    private val remote: ProgressRemote,
    private val uuid: () -> String = { UUID.randomUUID().toString() }
) {
    // Loaded only once, at construction. After that, put keeps this map and the store in step.
    private val entries = store.load(scope).toMutableMap()
    // Round-robin cursor for flushAll, so that items later in the list are not starved.
    private var lastFlushedKey: String? = null

    var online: Boolean = true

    /** True when there is locally created progress the server has not stored yet. */
    val hasPending: Boolean get() = entries.values.any { pending(it) }

    // Returns the server snapshot with the local sample's position and duration laid over it, and
    // completed forced to false. For example, a completed server value at 3600s with a local
    // sample at 40s yields 40s, not completed. With no server value, a snapshot is built from the
    // sample alone.
    fun cached(item: ProgressItem): ProgressSnapshot? {
        val entry = entries[item.key] ?: return null
        if (entry.conflicted) return entry.server
        val sample = entry.latest ?: entry.pending?.sample
        val server = entry.server
        val base = if (server == null) null else if (sample == null) server else server.copy(
            positionSeconds = sample.positionSeconds,
            durationSeconds = sample.durationSeconds,
            completed = false
        )
        if (base != null) return base
        return sample?.let {
            ProgressSnapshot(
                item = item,
                positionSeconds = it.positionSeconds,
                durationSeconds = it.durationSeconds
            )
        }
    }

    fun inspect(item: ProgressItem): ProgressSnapshot? {
        if (!online) return cached(item)
        val before = entries[item.key]
        // Pushes unsent local work first, so the read below reflects it.
        if (before?.pending != null || before?.start != null || before?.latest != null) flush(item.key)
        return try {
            val read = remote.read(scope, item)
            // A failed check throws IllegalStateException. The catch below turns that into the
            // cached value.
            check(read.progress.item.key == item.key) { "Check failed." }
            val entry = entries[item.key]
            val previous = entry?.server?.revision
            val unchanged = previous == read.progress.revision
            if (entry == null) {
                put(
                    ProgressEntry(
                        item = item,
                        run = "",
                        namespace = read.namespace,
                        server = read.progress
                    )
                )
            } else {
                // Only counts as a move when a namespace was already known.
                val namespaceMoved = entry.namespace.isNotEmpty() && entry.namespace != read.namespace
                // The server moved to another epoch, or advanced it while nothing local was pending.
                val epochMoved = entry.run.isNotEmpty() &&
                    entry.start == null &&
                    read.progress.epoch.isNotEmpty() &&
                    (entry.server?.epoch != read.progress.epoch ||
                        entry.pending == null &&
                        (entry.server?.let { newerRevision(read.progress.revision, it.revision) } == true))
                // Keeps a local server snapshot that is newer than this read, so a stale response
                // cannot roll it back.
                val supersedes = !namespaceMoved &&
                    entry.server != null && newerRevision(entry.server.revision, read.progress.revision)
                // Since the current conflicted flag feeds changed, an entry that is already
                // conflicted stays conflicted here. Its start and pending work are dropped.
                val changed = namespaceMoved || epochMoved || entry.conflicted
                put(
                    entry.copy(
                        namespace = read.namespace,
                        server = if (supersedes) entry.server else read.progress,
                        start = if (changed) null else entry.start,
                        pending = if (changed) null else entry.pending,
                        conflicted = changed
                    )
                )
            }
            val current = entries[item.key]
            // With an unchanged revision and no conflict, the local view (which includes the
            // unsent sample) wins. Otherwise the stored server snapshot is returned.
            if (unchanged && current?.conflicted != true) cached(item) ?: read.progress
            else current?.server
        } catch (_: Exception) {
            cached(item)
        }
    }

    fun begin(item: ProgressItem, replay: Boolean): PreparedProgress {
        val previous = entries[item.key]
        val server = previous?.server
        // Replay or completed content restarts at 0. A conflicted entry resumes from the server
        // position. Otherwise it resumes from the merged cached view.
        val position = when {
            replay || server?.completed == true -> 0L
            previous?.conflicted == true -> server?.positionSeconds ?: 0L
            else -> cached(item)?.positionSeconds ?: 0L
        }
        val run = uuid()
        // A start request is only made when a server snapshot exists. Its flag is true on replay
        // or when the previous play had completed.
        val start = server?.let { ProgressStart(uuid(), it.revision, replay || it.completed) }
        put(
            ProgressEntry(
                item = item,
                run = run,
                namespace = previous?.namespace.orEmpty(),
                server = server,
                start = start,
                latest = ProgressSample(position, server?.durationSeconds)
            )
        )
        if (online) flush(item.key)
        val current = entries.getValue(item.key)
        return PreparedProgress(run, position, current.conflicted)
    }

    fun checkpoint(run: String, sample: ProgressSample) {
        // Samples for unknown runs are ignored.
        val entry = entries.values.find { it.run == run } ?: return
        if (entry.conflicted) return
        // An ended sample is never replaced by a later sample that has not ended.
        val latest = entry.latest?.takeIf { it.ended } ?: entry.pending?.sample?.takeIf { it.ended }
        // Once the server reports completion and no start is pending, earlier positions are
        // dropped. For example, with completion at 3600s, a sample at 120s is ignored.
        if (entry.start != null || entry.server?.completed != true || sample.positionSeconds >= entry.server.positionSeconds) {
            put(entry.copy(latest = if (latest?.ended == true && !sample.ended) latest else sample))
        }
    }

    fun flushAll() {
        if (!online) return
        val ready = entries.values.filter(::pending).map { it.item.key }
        if (ready.isEmpty()) return
        // Resumes after the key flushed last. With ready [a, b, c] and last b, this call flushes c
        // and then a.
        val last = lastFlushedKey?.let(ready::indexOf) ?: -1
        val first = if (last < 0) 0 else (last + 1) % ready.size
        val ordered = List(minOf(2, ready.size)) { index -> ready[(first + index) % ready.size] }
        ordered.forEach {
            lastFlushedKey = it
            flush(it)
        }
    }

    fun flushRun(run: String) {
        if (!online) return
        if (run.isEmpty()) return
        // Only a run with pending work triggers a flush.
        val key = entries.values.find { it.run == run && pending(it) }?.item?.key
        if (key != null) flush(key)
    }

    fun continuing(): List<ProgressSnapshot> {
        if (!online) return localContinuing()
        return try {
            remote.continuing(scope)
        } catch (_: Exception) {
            localContinuing()
        }
    }

    // Hides items under 30 seconds and completed items, keeps the most recently watched item per
    // series, and caps the list at 20. Timestamps are compared as strings, and missing ones sort
    // last.
    private fun localContinuing(): List<ProgressSnapshot> =
        entries.values.mapNotNull { cached(it.item) }
            .filter { !it.completed && it.positionSeconds >= 30 }
            .sortedByDescending { it.lastWatchedAt.orEmpty() }
            .distinctBy { it.item.seriesId?.let { id -> "series:$id" } ?: it.item.key }
            .take(20)

    // Any exception is swallowed, leaving whatever put already saved. Nothing is sent without a
    // namespace.
    private fun flush(key: String) {
        if (!online) return
        try {
        var entry = entries[key] ?: return
        if (entry.conflicted) return
        if (entry.namespace.isEmpty()) return
        entry.start?.let { start ->
            val ack = remote.start(scope, entry.item, entry.namespace, start)
            check(ack.progress.item.key == entry.item.key) { "Check failed." }
            // An acknowledgement older than the held server revision counts as a conflict, and the
            // held snapshot is kept.
            if (entry.server != null && newerRevision(entry.server.revision, ack.progress.revision)) return conflict(entry, entry.server)
            if (ack.conflict || !ack.applied) return conflict(entry, ack.progress)
            check(ack.progress.epoch.isNotEmpty()) { "Check failed." }
            entry = entry.copy(
                server = ack.progress,
                start = null,
                nextSequence = ack.progress.sequence + 1,
                conflicted = false
            )
            put(entry)
        }
        // Writes need an epoch from the server and a run from begin.
        if (entry.server?.epoch.isNullOrEmpty()) return
        if (entry.run.isEmpty()) return
        // Two passes let an already pending mutation be resent, and then the newer latest sample
        // be sent, in one flush.
        repeat(2) {
            var current = entries[key] ?: return
            val mutation = current.pending ?: run {
                val sample = current.latest ?: return
                val server = current.server ?: return
                ProgressMutation(uuid(), server.revision, server.epoch, current.nextSequence, sample).also {
                    // The mutation is saved before the call, so after a failure the next flush
                    // resends the same id and sequence instead of making a new one.
                    current = current.copy(pending = it, latest = null, nextSequence = current.nextSequence + 1)
                    put(current)
                }
            }
            val ack = remote.write(scope, current.item, current.namespace, mutation)
            check(ack.progress.item.key == current.item.key) { "Check failed." }
            val held = current.server
            if (held != null && newerRevision(held.revision, ack.progress.revision)) return conflict(current, held)
            if (ack.conflict || !ack.applied) return conflict(current, ack.progress)
            // The server must echo the mutation's epoch and have reached at least its sequence.
            check(ack.progress.epoch == mutation.epoch && ack.progress.sequence >= mutation.sequence) {
                "Check failed."
            }
            put(current.copy(server = ack.progress, pending = null))
        }
        } catch (_: Exception) {}
    }

    private fun conflict(entry: ProgressEntry, server: ProgressSnapshot) {
        put(entry.copy(server = server, start = null, pending = null, conflicted = true))
    }

    // A latest sample only counts as pending once an epoch and a run exist to write it under.
    private fun pending(entry: ProgressEntry): Boolean =
        !entry.conflicted &&
            (entry.start != null ||
                entry.pending != null ||
                (entry.latest != null && entry.server?.epoch?.isNotEmpty() == true && entry.run.isNotEmpty()))

    // Compares by length first, then by character, which orders digit strings numerically. For
    // example, "10" is newer than "9".
    private fun newerRevision(first: String, second: String): Boolean =
        first.length > second.length || (first.length == second.length && first > second)

    // The full map is saved before memory is swapped. If save throws, the in-memory entries stay
    // as they were.
    private fun put(entry: ProgressEntry) {
        val next = entries.toMutableMap()
        next[entry.item.key] = entry
        store.save(scope, next)
        entries.clear()
        entries.putAll(next)
    }
}
