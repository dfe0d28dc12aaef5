/*
 * Keeps progress entries as one JSON file per scope in a single directory, naming each file by a
 * SHA-256 hash so every principal and access id pair gets its own file. save turns the entry map
 * into JSON through the companion's writers, writes it to a temporary file beside the target,
 * syncs it and moves it over the target. load reads the file back through the matching readers and
 * keys the entries by item key. Both directions enforce schema 1, at most 5000 entries and
 * MAX_BYTES, and the writers and readers must use the same field names.
 */
package biz.alvavan.universalplayer.media.progress

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** Scope-isolated atomic JSON cache. */
class FileProgressStore(private val directory: File) : ProgressStore {

    override fun load(scope: ProgressScope): Map<String, ProgressEntry> {
        val file = file(scope)
        if (!file.exists()) return emptyMap()
        // The size is checked before the text is read, so an oversized file fails with
        // IllegalArgumentException instead of being loaded into memory.
        require(file.length() <= MAX_BYTES)
        val root = JSONObject(file.readText(Charsets.UTF_8))
        require(root.getInt("schema") == 1)
        val array = root.getJSONArray("entries")
        require(array.length() <= 5000)
        // associateBy keeps the last entry for a repeated item key, so duplicate keys in the file
        // collapse into one entry without an error.
        return (0 until array.length()).map { entry(array.getJSONObject(it)) }.associateBy { it.item.key }
    }

    override fun save(scope: ProgressScope, entries: Map<String, ProgressEntry>) {
        require(entries.size <= 5000)
        val bytes = JSONObject()
            .put("schema", 1)
            .put("entries", JSONArray(entries.values.map(::entryJson)))
            .toString()
            .toByteArray(Charsets.UTF_8)
        // The limit applies to the encoded UTF-8 bytes because load compares it with the file
        // length, which is also in bytes.
        require(bytes.size <= MAX_BYTES)
        // exists() is tested first because mkdirs() returns false when the directory is already
        // there.
        check(directory.exists() || directory.mkdirs()) { "Progress cache unavailable" }
        val target = file(scope)
        // The temporary file sits in the same directory as the target so the move stays within one
        // file system. Its name comes from the target, so saves to different scopes never share a
        // temporary file.
        val temporary = File(directory, "${target.name}.tmp")
        temporary.outputStream().use {
            it.write(bytes)
            // Syncing before the rename puts the bytes on storage first, so the target is never
            // renamed onto content that was not yet written.
            it.fd.sync()
        }
        try {
            Files.move(
                temporary.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // This fallback still replaces the target but without the atomic guarantee.
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /** The file name is the hex SHA-256 of the principal and access id, separated by a NUL. */
    private fun file(scope: ProgressScope): File {
        // The NUL separator gives principal "ab" with access id "c" a different hash input from
        // principal "a" with access id "bc".
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest("${scope.principal}\u0000${scope.accessId}".toByteArray(Charsets.UTF_8))
        // Masking with 0xff turns a signed byte such as -1 into 255, which prints as "ff".
        // Thirty-two bytes give a 64-character name.
        val name = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return File(directory, "$name.json")
    }

    companion object {
        /**
         * 4 * 1024 * 1024 = 4194304 bytes, and both load and save use this limit.
         */
        const val MAX_BYTES = 4 * 1024 * 1024

        /**
         * Absent nested values are written as JSONObject.NULL so the key is always present. entry
         * reads them back with optJSONObject, which yields null for them.
         */
        private fun entryJson(value: ProgressEntry): JSONObject = JSONObject()
            .put("item", itemJson(value.item))
            .put("run", value.run)
            .put("namespace", value.namespace)
            .put("server", value.server?.let(::snapshotJson) ?: JSONObject.NULL)
            .put(
                "start",
                value.start?.let {
                    JSONObject().put("id", it.operationId).put("revision", it.baseRevision).put("replay", it.replay)
                } ?: JSONObject.NULL
            )
            .put(
                "pending",
                value.pending?.let {
                    JSONObject()
                        .put("id", it.operationId)
                        .put("revision", it.baseRevision)
                        .put("epoch", it.epoch)
                        .put("sequence", it.sequence)
                        .put("sample", sampleJson(it.sample))
                } ?: JSONObject.NULL
            )
            .put("latest", value.latest?.let(::sampleJson) ?: JSONObject.NULL)
            .put("next", value.nextSequence)
            .put("conflicted", value.conflicted)

        /**
         * The get* accessors throw JSONException on a missing or mistyped field, so one malformed
         * entry fails the whole load.
         */
        private fun entry(value: JSONObject): ProgressEntry = ProgressEntry(
            item = item(value.getJSONObject("item")),
            run = value.getString("run"),
            namespace = value.getString("namespace"),
            server = value.optJSONObject("server")?.let(::snapshot),
            start = value.optJSONObject("start")?.let {
                ProgressStart(it.getString("id"), it.getString("revision"), it.getBoolean("replay"))
            },
            pending = value.optJSONObject("pending")?.let {
                ProgressMutation(
                    operationId = it.getString("id"),
                    baseRevision = it.getString("revision"),
                    epoch = it.getString("epoch"),
                    sequence = it.getLong("sequence"),
                    sample = sample(it.getJSONObject("sample"))
                )
            },
            latest = value.optJSONObject("latest")?.let(::sample),
            nextSequence = value.getLong("next"),
            conflicted = value.getBoolean("conflicted")
        )

        /**
         * This is internal and is also reused by snapshotJson for the snapshot's item.
         */
        internal fun itemJson(item: ProgressItem): JSONObject = JSONObject()
            .put("type", item.type)
            .put("id", item.id)
            .put("title", item.title)
            .put("category", item.categoryId)
            .put("series", item.seriesId ?: JSONObject.NULL)
            .put("season", item.seasonNumber ?: JSONObject.NULL)
            .put("episode", item.episodeNumber ?: JSONObject.NULL)

        internal fun item(value: JSONObject): ProgressItem = ProgressItem(
            type = value.getString("type"),
            id = value.getString("id"),
            title = value.getString("title"),
            categoryId = value.getString("category"),
            seriesId = value.textOrNull("series"),
            seasonNumber = value.takeUnless { it.isNull("season") }?.getInt("season"),
            episodeNumber = value.takeUnless { it.isNull("episode") }?.getInt("episode")
        )

        private fun snapshotJson(value: ProgressSnapshot): JSONObject = JSONObject()
            .put("item", itemJson(value.item))
            .put("revision", value.revision)
            .put("epoch", value.epoch)
            .put("sequence", value.sequence)
            .put("position", value.positionSeconds)
            .put("duration", value.durationSeconds ?: JSONObject.NULL)
            .put("completed", value.completed)
            .put("watched", value.lastWatchedAt ?: JSONObject.NULL)

        private fun snapshot(value: JSONObject): ProgressSnapshot = ProgressSnapshot(
            item = item(value.getJSONObject("item")),
            revision = value.getString("revision"),
            epoch = value.getString("epoch"),
            sequence = value.getLong("sequence"),
            positionSeconds = value.getLong("position"),
            durationSeconds = value.longOrNull("duration"),
            completed = value.getBoolean("completed"),
            lastWatchedAt = value.textOrNull("watched")
        )

        private fun sampleJson(value: ProgressSample): JSONObject = JSONObject()
            .put("position", value.positionSeconds)
            .put("duration", value.durationSeconds ?: JSONObject.NULL)
            .put("ended", value.ended)

        private fun sample(value: JSONObject): ProgressSample = ProgressSample(
            positionSeconds = value.getLong("position"),
            durationSeconds = value.longOrNull("duration"),
            ended = value.getBoolean("ended")
        )

        /**
         * These helpers use the same takeUnless pattern for optional strings and longs.
         */
        private fun JSONObject.textOrNull(key: String): String? = takeUnless { isNull(key) }?.getString(key)

        private fun JSONObject.longOrNull(key: String): Long? = takeUnless { isNull(key) }?.getLong(key)
    }
}
