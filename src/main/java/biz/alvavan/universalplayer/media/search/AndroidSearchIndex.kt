/*
 * Keeps an on-device SQLite search index of media documents, one set of rows per access id, and
 * answers exact, prefix and optional full-text title queries against it. Every public call runs
 * through storage, which rejects the main thread and closed state and turns failures into
 * SearchStorageFailure or CancellationException. prepare registers a source and yields its
 * generation. Every other call first checks that the SearchSource still matches its search_sources
 * row, so a replaced or invalidated source quietly stops reading and writing. A refresh cycle runs
 * beginRefresh, then upsert with the returned token, then finishRefresh, which deletes rows the
 * cycle did not touch. Replaced generations are queued in search_gc and purged in small batches,
 * and the write-ahead log is checkpointed as it grows.
 */
package biz.alvavan.universalplayer.media.search

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.os.CancellationSignal
import android.os.Looper
import android.os.OperationCanceledException
import biz.alvavan.universalplayer.api.MediaProtocol
import biz.alvavan.universalplayer.media.live.LiveCancellation
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.comparisons.compareBy
import kotlin.comparisons.thenBy

/**
 * databaseName must be a plain file name ending in .db. enableFts false keeps full-text search off
 * even where the platform supports it. All writes are serialized on writeLock, while reads run
 * without it on the same writable database object.
 */
class AndroidSearchIndex(
    context: Context,
    databaseName: String = DATABASE_NAME,
    private val enableFts: Boolean = true,
) : SearchIndex {
    companion object {
        const val DATABASE_NAME = "search-v2.db"
        /**
         * The deepest offset search accepts; hasMore turns false once offset plus limit passes it.
         */
        const val MAX_OFFSET = 200
        /**
         * Hard size cap handed to setMaximumSize in onConfigure.
         */
        const val MAX_DATABASE_BYTES = 192L * 1_024L * 1_024L
        /**
         * WAL size above which checkpointWal forces a truncating checkpoint.
         */
        const val MAX_WAL_BYTES = 8L * 1_024L * 1_024L
        /**
         * Rows per write transaction for upserts and batched deletes, which bounds each
         * transaction and the WAL growth between checks.
         */
        private const val WRITE_BATCH = 250
        /**
         * Largest document list a single upsert call accepts.
         */
        private const val MAX_INPUT_BATCH = 20_000
        /**
         * Cap on full-text rows read per search, applied before ranking.
         */
        private const val MAX_FTS_CANDIDATES = 256
        /**
         * Column order read by Cursor.document; column 5, the row id, is the final sort key in
         * search.
         */
        private const val FIELDS = "provider_id,category_id,title,year,artwork_key,id"
    }

    /**
     * noBackupFilesDir is excluded from Android backups, and storage recreates this folder if it
     * has gone missing.
     */
    private val directory = context.noBackupFilesDir.resolve("search")
    private val file: File
    private val helper: Helper
    /**
     * Held by every write path and by close, so close waits for a running write to finish.
     */
    private val writeLock = Any()
    /**
     * Held by storage while it checks closed and obtains the database, and by close.
     */
    private val openLock = Any()
    /**
     * Read by storage on any thread and set only by close.
     */
    @Volatile
    private var closed = false

    init {
        // The pattern allows no path separators, so the file always sits directly in directory.
        require(Regex("[a-zA-Z0-9_.-]+\\.db").matches(databaseName))
        file = directory.resolve(databaseName)
        helper = Helper(context.applicationContext, file.absolutePath)
    }

    /**
     * Returns the source for an access id, reusing its generation when the stored protocol and
     * fingerprint both match. Otherwise the old generation is queued for purging, its row is
     * replaced, and the new AUTOINCREMENT id becomes the generation, so partitions are never
     * reused. purgeOrphans runs after the transaction commits, on both paths. Example: an access
     * id prepared again with the same protocol but a new fingerprint gets a fresh generation, and
     * its earlier documents are deleted.
     */
    override fun prepare(accessId: Long, protocol: MediaProtocol, fingerprint: String): SearchSource =
        storage { db ->
            SearchSource(accessId, protocol, fingerprint, 1)
            synchronized(writeLock) {
                transaction(db) {
                    val existing =
                        db.rawQuery(
                            "SELECT id,protocol,fingerprint FROM search_sources WHERE access_id=?",
                            arrayOf(accessId.toString()),
                        ).use { cursor ->
                            if (cursor.moveToFirst()) {
                                SearchSource(
                                    accessId,
                                    MediaProtocol.valueOf(cursor.getString(1)),
                                    cursor.getString(2),
                                    cursor.getLong(0),
                                )
                            } else {
                                null
                            }
                        }
                    // Nothing changed, so the existing generation and all of its documents,
                    // coverage and checkpoints are kept.
                    if (existing != null && existing.protocol == protocol && existing.fingerprint == fingerprint) {
                        return@transaction existing
                    }
                    // Deleting the source row alone would leave its documents, coverage and
                    // checkpoints behind, so the generation is queued for purgeOrphans.
                    existing?.let {
                        db.execSQL("INSERT OR IGNORE INTO search_gc(scope_id) VALUES(?)", arrayOf(it.generation))
                    }
                    // access_id is UNIQUE, so the old row has to go before the insert.
                    db.delete("search_sources", "access_id=?", arrayOf(accessId.toString()))
                    // AUTOINCREMENT ids only grow. At the largest allowed generation, 715,827,881,
                    // the partitions for ordinals 0 to 2 are 2,147,483,643 to 2,147,483,645.
                    val generation =
                        db.insertOrThrow(
                            "search_sources",
                            null,
                            ContentValues().apply {
                                put("access_id", accessId)
                                put("protocol", protocol.name)
                                put("fingerprint", fingerprint)
                            },
                        )
                    // Keeps every partition id of this generation within the Int range.
                    require(generation <= 715_827_881L)
                    SearchSource(accessId, protocol, fingerprint, generation)
                }.also { purgeOrphans(db) }
            }
        }

    /**
     * True only while a source row exists with the same generation, access id, protocol and
     * fingerprint.
     */
    override fun isCurrent(source: SearchSource): Boolean = storage { db -> db.current(source) }

    /**
     * Writes documents in batches of WRITE_BATCH, each in its own transaction, and returns false
     * as soon as a batch is rejected. Batches already written stay committed. A non-null refresh
     * must be the active REFRESHING token of every document's kind, and rows stamped with it
     * survive finishRefresh.
     */
    override fun upsert(
        source: SearchSource,
        documents: List<SearchDocument>,
        refresh: Long?,
    ): Boolean =
        storage { db ->
            require(documents.size <= MAX_INPUT_BATCH)
            synchronized(writeLock) {
                // Checked once before batching, so a stale source returns false without opening
                // any transaction.
                if (!db.current(source)) {
                    return@synchronized false
                }
                documents.chunked(WRITE_BATCH).forEach { batch ->
                    val accepted =
                        transaction(db) {
                            if (!db.current(source)) {
                                return@transaction false
                            }
                            // A single document whose kind lacks a matching REFRESHING token
                            // rejects the whole batch before anything in it is written.
                            if (refresh != null && batch.any { !db.currentRefresh(source, it.kind, refresh) }) {
                                return@transaction false
                            }
                            for (document in batch) {
                                // The unique index on (partition_id, provider_id) makes the
                                // provider id the document identity within one kind of one
                                // generation.
                                val partition = partition(source, document.kind)
                                val existing =
                                    db.rawQuery(
                                        "SELECT id,category_id,refresh FROM search_docs " +
                                            "WHERE partition_id=? AND provider_id=?",
                                        arrayOf(partition.toString(), document.providerId),
                                    ).use { cursor ->
                                        if (cursor.moveToFirst()) {
                                            Triple(cursor.getLong(0), cursor.getString(1), cursor.getLong(2))
                                        } else {
                                            null
                                        }
                                    }
                                // Within the same refresh the smallest non-empty category wins.
                                val categoryId =
                                    if (existing == null || refresh != null && existing.third != refresh) {
                                        // New row, or a row last stamped by a different refresh:
                                        // the incoming category replaces the stored one, even when
                                        // empty.
                                        document.categoryId
                                    } else {
                                        // Same refresh, or no refresh given. Example: stored b and
                                        // incoming a give a; stored empty and incoming c give c;
                                        // both empty stay empty.
                                        listOf(existing.second, document.categoryId)
                                            .filter(String::isNotEmpty)
                                            .minOrNull()
                                            .orEmpty()
                                    }
                                val values =
                                    ContentValues().apply {
                                        put("scope_id", source.generation)
                                        put("kind", document.kind.ordinal)
                                        put("partition_id", partition)
                                        put("provider_id", document.providerId)
                                        put("category_id", categoryId)
                                        put("title", document.title)
                                        // Stored next to the title so exact and range lookups use
                                        // the search_prefix index, and the FTS triggers index this
                                        // same text.
                                        put("normalized_title", SearchNormalizer.normalize(document.title))
                                        put("year", document.year)
                                        put("artwork_key", document.artworkKey)
                                        // With refresh null the row keeps its previous stamp, or 0
                                        // when it is new, so a plain upsert neither protects a row
                                        // from a later finishRefresh sweep nor exposes it to one.
                                        put("refresh", refresh ?: existing?.third ?: 0L)
                                    }
                                if (existing == null) {
                                    db.insertOrThrow("search_docs", null, values)
                                } else {
                                    // Updating in place keeps the row id, which is both the FTS
                                    // docid and the last sort key in search.
                                    db.update("search_docs", values, "id=?", arrayOf(existing.first.toString()))
                                }
                            }
                            true
                        }
                    // Runs after each commit, outside the transaction, so a long upsert
                    // checkpoints as it goes. It can throw, which ends the whole call through
                    // storage.
                    checkpointWal(db)
                    if (!accepted) return@synchronized false
                }
                true
            }
        }

    /**
     * Starts a refresh for one kind and returns its token, or 0 for a stale source. The token is
     * the partition's previous token plus one, or 1 when no row exists, so tokens only increase;
     * stored 4 gives 5, and overflow throws inside addExact. Since currentRefresh matches the
     * token exactly, a new refresh supersedes any older one still running.
     */
    override fun beginRefresh(source: SearchSource, kind: SearchKind): Long =
        storage { db ->
            synchronized(writeLock) {
                transaction(db) {
                    if (!db.current(source)) {
                        return@transaction 0L
                    }
                    val partition = partition(source, kind)
                    val token =
                        db.rawQuery("SELECT refresh FROM search_coverage WHERE partition_id=?", arrayOf(partition.toString()))
                            .use { cursor -> if (cursor.moveToFirst()) Math.addExact(cursor.getLong(0), 1L) else 1L }
                    val values =
                        ContentValues().apply {
                            put("partition_id", partition)
                            put("scope_id", source.generation)
                            put("kind", kind.ordinal)
                            put("status", "REFRESHING")
                            put("refresh", token)
                        }
                    // Replacing on the partition_id key overwrites the earlier status and token,
                    // including a finished COMPLETE or PARTIAL.
                    db.insertWithOnConflict(
                        "search_coverage",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE,
                    )
                    token
                }
            }
        }

    /**
     * Ends a refresh only while its token is still the active REFRESHING one. It then deletes
     * every document in the partition stamped lower and records COMPLETE or PARTIAL. Deletes go
     * WRITE_BATCH rows per transaction with a WAL check between them. Example: token 5 removes
     * rows stamped 0 to 4 and keeps rows upserted with 5.
     */
    override fun finishRefresh(
        source: SearchSource,
        kind: SearchKind,
        refresh: Long,
        coverage: SearchCoverage,
    ): Boolean =
        storage { db ->
            require(coverage == SearchCoverage.COMPLETE || coverage == SearchCoverage.PARTIAL)
            synchronized(writeLock) {
                if (!db.current(source) || !db.currentRefresh(source, kind, refresh)) {
                    return@synchronized false
                }
                val partition = partition(source, kind)
                // Drops documents not seen during this refresh, one batch per transaction.
                do {
                    val deleted =
                        transaction(db) {
                            db.delete(
                                "search_docs",
                                "id IN (SELECT id FROM search_docs WHERE partition_id=? AND refresh<? LIMIT $WRITE_BATCH)",
                                arrayOf(partition.toString(), refresh.toString()),
                            )
                        }
                    checkpointWal(db)
                } while (deleted > 0)
                // Replacing REFRESHING with the final status ends the refresh, so later
                // currentRefresh checks for this token fail.
                db.update(
                    "search_coverage",
                    ContentValues().apply { put("status", coverage.name) },
                    "partition_id=?",
                    arrayOf(partition.toString()),
                )
                true
            }
        }

    /**
     * Returns one page for a kind, ranking exact titles first, then titles that start with the
     * query, then other full-text hits. Within each tier, rows are ordered by normalized title and
     * then row id. Candidates from up to three queries go into merged, keyed by provider id.
     * Ranking covers only the rows that each query's cap admits.
     */
    override fun search(
        source: SearchSource,
        kind: SearchKind,
        query: String,
        limit: Int,
        offset: Int,
        cancellation: LiveCancellation,
    ): SearchPage =
        storage { db ->
            require(limit in 1..20)
            require(offset in 0..MAX_OFFSET)
            cancellation.throwIfCancelled()
            val normalizedQuery = SearchNormalizer.query(query)
            // An empty normalized query or a stale source yields an empty page without reading
            // documents.
            if (normalizedQuery.isEmpty() || !db.current(source)) return@storage SearchPage(emptyList(), false)
            // The signal forwards LiveCancellation to SQLite, so a running query stops with
            // OperationCanceledException, which storage turns into CancellationException.
            val signal = CancellationSignal()
            val registration = cancellation.register { signal.cancel() }
            try {
                val partition = partition(source, kind).toString()
                // One row past the page tells whether more exist; offset 20 and limit 10 fetch 31.
                val fetch = offset + limit + 1
                val merged = linkedMapOf<String, Pair<SearchDocument, Long>>()
                fun collect(sql: String, args: Array<String>) {
                    db.rawQuery(sql, args, signal).use { cursor ->
                        while (cursor.moveToNext()) {
                            cancellation.throwIfCancelled()
                            val document = cursor.document(kind)
                            // putIfAbsent keeps the first tier that found a document; column 5 is
                            // its row id, kept as the final tie-breaker.
                            merged.putIfAbsent(document.providerId, document to cursor.getLong(5))
                        }
                    }
                }
                // Tier 0 query: titles equal to the normalized query.
                collect(
                    "SELECT $FIELDS FROM search_docs " +
                        "WHERE partition_id=? AND normalized_title=? " +
                        "ORDER BY normalized_title,id LIMIT $fetch",
                    arrayOf(partition, normalizedQuery),
                )
                // Tier 1 query: a half-open range on normalized_title, from the query up to
                // SearchNormalizer.prefixEnd, served by search_prefix. It also returns the exact
                // matches, which merged already holds.
                collect(
                    "SELECT $FIELDS FROM search_docs " +
                        "WHERE partition_id=? AND normalized_title>=? AND normalized_title<? " +
                        "ORDER BY normalized_title,id LIMIT $fetch",
                    arrayOf(partition, normalizedQuery, SearchNormalizer.prefixEnd(normalizedQuery)),
                )
                // Full-text prefixes are indexed from two characters on.
                if (
                    helper.ftsAvailable &&
                        normalizedQuery.split(' ').all { it.codePointCount(0, it.length) >= 2 }
                ) {
                    // languageid confines MATCH to the partition, and the scope_id and kind checks
                    // repeat that limit on the joined row. CROSS JOIN makes SQLite drive the join
                    // from search_fts. Ordering by docid keeps lower row ids when more than
                    // MAX_FTS_CANDIDATES match.
                    collect(
                        "SELECT " +
                            FIELDS.split(',').joinToString(",") { "d.$it" } + " " +
                            "FROM search_fts f CROSS JOIN search_docs d ON d.id=f.docid " +
                            "WHERE search_fts MATCH ? AND f.partition_id=? AND d.scope_id=? AND d.kind=? " +
                            "ORDER BY f.docid LIMIT $MAX_FTS_CANDIDATES",
                        arrayOf(
                            SearchNormalizer.matchExpression(normalizedQuery),
                            partition,
                            source.generation.toString(),
                            kind.ordinal.toString(),
                        ),
                    )
                }
                // Tiers are recomputed in memory from the stored title, so rows from all three
                // queries follow one rule. For query star, normalized titles star, star wars and
                // lone star rank 0, 1 and 2.
                val documents =
                    merged.values
                        .map { Triple(it.first, SearchNormalizer.normalize(it.first.title), it.second) }
                        .sortedWith(
                            compareBy<Triple<SearchDocument, String, Long>> {
                                when {
                                    it.second == normalizedQuery -> 0
                                    it.second.startsWith(normalizedQuery) -> 1
                                    else -> 2
                                }
                            }.thenBy { it.second }.thenBy { it.third },
                        ).map { it.first }
                cancellation.throwIfCancelled()
                // Rechecked after reading, so a source replaced during the search yields an empty
                // page instead of its rows.
                if (!db.current(source)) return@storage SearchPage(emptyList(), false)
                // Example: limit 10 and offset 190 fetch 201. With 201 ranked rows, this returns
                // rows 190 to 199 with hasMore true, because 200 does not exceed MAX_OFFSET. At
                // offset 200 the sum is 210, so hasMore is false.
                SearchPage(documents.drop(offset).take(limit), documents.size > offset + limit && offset + limit <= MAX_OFFSET)
            } finally {
                // Invokes the handle returned by register on every exit, including cancellation
                // and failures.
                registration()
            }
        }

    /**
     * Every kind starts as UNKNOWN and takes its stored status when a row exists; a stale source
     * reports all UNKNOWN. Kinds are stored as enum ordinals, so SearchKind order must stay stable
     * for stored rows to map back.
     */
    override fun coverage(source: SearchSource): Map<SearchKind, SearchCoverage> =
        storage { db ->
            val values = SearchKind.entries.associateWith { SearchCoverage.UNKNOWN }.toMutableMap()
            if (db.current(source)) {
                db.rawQuery(
                    "SELECT kind,status FROM search_coverage WHERE scope_id=?",
                    arrayOf(source.generation.toString()),
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        values[SearchKind.entries[cursor.getInt(0)]] = SearchCoverage.valueOf(cursor.getString(1))
                    }
                }
            }
            values
        }

    /**
     * Sets a kind's status directly, creating the coverage row with refresh 0 when it is absent.
     * An existing row keeps its token, so any status other than REFRESHING also ends that kind's
     * refresh in progress.
     */
    override fun setCoverage(source: SearchSource, kind: SearchKind, status: SearchCoverage): Boolean =
        storage { db ->
            synchronized(writeLock) {
                if (!db.current(source)) return@synchronized false
                val partition = partition(source, kind)
                db.execSQL(
                    "INSERT OR IGNORE INTO search_coverage(partition_id,scope_id,kind,status,refresh) VALUES(?,?,?,?,0)",
                    arrayOf(partition, source.generation, kind.ordinal, status.name),
                )
                db.update(
                    "search_coverage",
                    ContentValues().apply { put("status", status.name) },
                    "partition_id=?",
                    arrayOf(partition.toString()),
                )
                true
            }
        }

    /**
     * Returns the stored resume offset for a named position within a kind, or 0 when none exists
     * or the source is stale.
     */
    override fun checkpoint(source: SearchSource, kind: SearchKind, key: String): Long =
        storage { db ->
            require(key.length in 1..512)
            if (!db.current(source)) return@storage 0L
            db.rawQuery(
                "SELECT offset FROM search_checkpoints WHERE partition_id=? AND name=?",
                arrayOf(partition(source, kind).toString(), key),
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getLong(0) else 0L
            }
        }

    /**
     * Stores or overwrites the offset for one (partition, key) pair. The row carries scope_id, so
     * purgeOrphans removes it along with its generation.
     */
    override fun setCheckpoint(source: SearchSource, kind: SearchKind, offset: Long, key: String): Boolean =
        storage { db ->
            require(offset >= 0 && key.length in 1..512)
            synchronized(writeLock) {
                if (!db.current(source)) return@synchronized false
                db.insertWithOnConflict(
                    "search_checkpoints",
                    null,
                    ContentValues().apply {
                        put("partition_id", partition(source, kind))
                        put("scope_id", source.generation)
                        put("name", key)
                        put("offset", offset)
                    },
                    SQLiteDatabase.CONFLICT_REPLACE,
                )
                true
            }
        }

    /**
     * Counts documents across all kinds of the generation, or 0 when the source is stale. Sizes
     * are read from disk for the main file and its -wal file, and a missing file reads as 0.
     */
    override fun stats(source: SearchSource): SearchIndexStats =
        storage { db ->
            val count =
                if (!db.current(source)) {
                    0L
                } else {
                    db.rawQuery("SELECT count(*) FROM search_docs WHERE scope_id=?", arrayOf(source.generation.toString()))
                        .use { cursor ->
                            cursor.moveToFirst()
                            cursor.getLong(0)
                        }
                }
            SearchIndexStats(
                rows = count,
                bytes = file.length(),
                walBytes = File("${file.path}-wal").length(),
                ftsEnabled = helper.ftsAvailable,
            )
        }

    /**
     * In one transaction, queues the access id's generation, if any, and deletes its source row,
     * then purges outside that transaction. Any SearchSource held for the id then fails current,
     * so later calls return false, 0 or empty results.
     */
    override fun invalidate(accessId: Long) {
        storage { db ->
            synchronized(writeLock) {
                require(accessId > 0)
                transaction(db) {
                    db.execSQL(
                        "INSERT OR IGNORE INTO search_gc(scope_id) SELECT id FROM search_sources WHERE access_id=?",
                        arrayOf(accessId),
                    )
                    db.delete("search_sources", "access_id=?", arrayOf(accessId.toString()))
                }
                purgeOrphans(db)
            }
        }
    }

    /**
     * Queues every generation and deletes all sources, then purges. Tables, indexes and the FTS
     * table remain in place, empty.
     */
    override fun clear() {
        storage { db ->
            synchronized(writeLock) {
                transaction(db) {
                    db.execSQL("INSERT OR IGNORE INTO search_gc(scope_id) SELECT id FROM search_sources")
                    db.delete("search_sources", null, null)
                }
                purgeOrphans(db)
            }
        }
    }

    /**
     * Once closed is set, storage rejects every later call.
     */
    override fun close() {
        synchronized(writeLock) {
            synchronized(openLock) {
                closed = true
                helper.close()
            }
        }
    }

    /**
     * Wraps every public operation. It refuses the main looper, rejects calls after close,
     * recreates the directory if needed, and opens or reuses the writable database, which may run
     * onCreate or onOpen. The main-thread check sits outside try, so it throws
     * IllegalStateException unchanged. CancellationException passes through, SQLite cancellation
     * becomes CancellationException, and every other exception, including failed require checks in
     * callers, becomes SearchStorageFailure.
     */
    private fun <T> storage(block: (SQLiteDatabase) -> T): T {
        check(Looper.myLooper() != Looper.getMainLooper()) { "Search index requires an IO executor" }
        return try {
            val db =
                synchronized(openLock) {
                    check(!closed)
                    check(directory.isDirectory || directory.mkdirs())
                    helper.writableDatabase
                }
            block(db)
        } catch (error: CancellationException) {
            throw error
        } catch (_: OperationCanceledException) {
            throw CancellationException("Search cancelled")
        } catch (error: Exception) {
            throw SearchStorageFailure()
        }
    }

    // Each source generation owns three consecutive partitions, one per kind.
    private fun partition(source: SearchSource, kind: SearchKind): Long =
        Math.addExact(Math.multiplyExact(source.generation, 3L), kind.ordinal.toLong())

    /**
     * All four fields must match, so a source from an earlier prepare stops counting as soon as
     * its row is replaced.
     */
    private fun SQLiteDatabase.current(source: SearchSource): Boolean =
        rawQuery(
            "SELECT 1 FROM search_sources " +
                "WHERE id=? AND access_id=? AND protocol=? AND fingerprint=?",
            arrayOf(
                source.generation.toString(),
                source.accessId.toString(),
                source.protocol.name,
                source.fingerprint,
            ),
        ).use { it.moveToFirst() }

    /**
     * Tokens start at 1, so the 0 that beginRefresh returns for a stale source never matches.
     */
    private fun SQLiteDatabase.currentRefresh(source: SearchSource, kind: SearchKind, refresh: Long): Boolean =
        refresh > 0 && rawQuery(
            "SELECT 1 FROM search_coverage WHERE partition_id=? AND refresh=? AND status=?",
            arrayOf(
                partition(source, kind).toString(),
                refresh.toString(),
                "REFRESHING",
            ),
        ).use { it.moveToFirst() }

    /**
     * beginTransactionNonExclusive starts an IMMEDIATE transaction. An early return@transaction is
     * a normal return and still commits what the block did; only an exception rolls back.
     */
    private fun <T> transaction(db: SQLiteDatabase, block: () -> T): T {
        db.beginTransactionNonExclusive()
        try {
            return block().also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    private fun checkpointWal(db: SQLiteDatabase) {
        if (File("${file.path}-wal").length() > MAX_WAL_BYTES) {
            db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { it.moveToFirst() }
        }
        if (File("${file.path}-wal").length() > 16_777_216L) {
            throw SearchStorageFailure()
        }
    }

    /**
     * Reads columns in FIELDS order, and year and artwork key stay null for SQL NULL. The kind
     * comes from the caller because the queries never select it.
     */
    private fun Cursor.document(kind: SearchKind): SearchDocument =
        SearchDocument(
            kind = kind,
            providerId = getString(0),
            categoryId = getString(1),
            title = getString(2),
            year = if (isNull(3)) null else getString(3),
            artworkKey = if (isNull(4)) null else getString(4),
        )

    /**
     * Deletes each queued generation's documents WRITE_BATCH rows per transaction, checking the
     * WAL between batches. It then removes that generation's coverage, checkpoints and queue entry
     * in one transaction. The queue entry goes last, so an interrupted purge leaves the generation
     * queued, and the next purge resumes it.
     */
    private fun purgeOrphans(db: SQLiteDatabase) {
        val orphans =
            db.rawQuery("SELECT scope_id FROM search_gc", null).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) add(cursor.getLong(0))
                }
            }
        for (scope in orphans) {
            do {
                val deleted =
                    transaction(db) {
                        db.delete(
                            "search_docs",
                            "id IN (SELECT id FROM search_docs WHERE scope_id=? LIMIT $WRITE_BATCH)",
                            arrayOf(scope.toString()),
                        )
                    }
                checkpointWal(db)
            } while (deleted > 0)
            transaction(db) {
                listOf("search_coverage", "search_checkpoints", "search_gc").forEach {
                    db.delete(it, "scope_id=?", arrayOf(scope.toString()))
                }
            }
        }
    }

    /**
     * Schema version 1 opener with write-ahead logging. ftsAvailable is recomputed on each open
     * and read by search and stats.
     */
    private inner class Helper(context: Context, path: String) :
        SQLiteOpenHelper(context, path, null, 1) {
        @Volatile
        var ftsAvailable = false

        init {
            setWriteAheadLoggingEnabled(true)
        }

        override fun onConfigure(db: SQLiteDatabase) {
            db.setForeignKeyConstraintsEnabled(false)
            db.setMaximumSize(MAX_DATABASE_BYTES)
            db.rawQuery("PRAGMA journal_size_limit=${8L * 1_024 * 1_024}", null).use { it.moveToFirst() }
            db.rawQuery("PRAGMA wal_autocheckpoint=128", null).use { it.moveToFirst() }
            db.execSQL("PRAGMA cache_size=-8192")
        }

        /**
         * search_prefix serves exact and range lookups, search_scope serves purges, and
         * search_refresh serves the finishRefresh sweep. search_coverage holds one status and
         * token per partition. The FTS table is created in onOpen, not here.
         */
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE search_sources(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT,access_id INTEGER NOT NULL UNIQUE," +
                    "protocol TEXT NOT NULL,fingerprint TEXT NOT NULL)",
            )
            db.execSQL(
                "CREATE TABLE search_docs(" +
                    "id INTEGER PRIMARY KEY,scope_id INTEGER NOT NULL,kind INTEGER NOT NULL," +
                    "partition_id INTEGER NOT NULL,provider_id TEXT NOT NULL,category_id TEXT NOT NULL," +
                    "title TEXT NOT NULL,normalized_title TEXT NOT NULL,year TEXT,artwork_key TEXT," +
                    "refresh INTEGER NOT NULL DEFAULT 0)",
            )
            db.execSQL("CREATE UNIQUE INDEX search_identity ON search_docs(partition_id,provider_id)")
            db.execSQL("CREATE INDEX search_prefix ON search_docs(partition_id,normalized_title,id)")
            db.execSQL("CREATE INDEX search_scope ON search_docs(scope_id)")
            db.execSQL("CREATE INDEX search_refresh ON search_docs(partition_id,refresh,id)")
            db.execSQL("CREATE TABLE search_gc(scope_id INTEGER PRIMARY KEY)")
            db.execSQL(
                "CREATE TABLE search_coverage(" +
                    "partition_id INTEGER PRIMARY KEY,scope_id INTEGER NOT NULL,kind INTEGER NOT NULL," +
                    "status TEXT NOT NULL,refresh INTEGER NOT NULL)",
            )
            db.execSQL(
                "CREATE TABLE search_checkpoints(" +
                    "partition_id INTEGER NOT NULL,scope_id INTEGER NOT NULL,name TEXT NOT NULL," +
                    "offset INTEGER NOT NULL,PRIMARY KEY(partition_id,name))",
            )
        }

        /**
         * Creates the FTS table and its triggers once, then sets ftsAvailable. When FTS is
         * disabled or unsupported the flag stays false, and a table and triggers created on an
         * earlier open stay in place and are still updated by those triggers.
         */
        override fun onOpen(db: SQLiteDatabase) {
            if (!enableFts || !supportsFts()) {
                ftsAvailable = false
                return
            }
            val ready = db.rawQuery(
                "SELECT 1 FROM sqlite_master WHERE type='table' AND name='search_fts'",
                null,
            ).use { it.moveToFirst() }
            if (!ready) {
                // External-content FTS table kept in sync with search_docs by triggers.
                transaction(db) {
                    db.execSQL(
                        "CREATE VIRTUAL TABLE search_fts USING fts4(" +
                            "normalized_title,content='search_docs',languageid='partition_id'," +
                            "tokenize=unicode61,prefix='2,3')",
                    )
                    // rebuild indexes rows that already existed in search_docs before the FTS
                    // table was created.
                    db.execSQL("INSERT INTO search_fts(search_fts) VALUES('rebuild')")
                    // BEFORE triggers drop the old index entry while the old row is still
                    // readable; AFTER triggers add the new entry, so the external-content index
                    // follows every change.
                    db.execSQL("CREATE TRIGGER search_fts_bd BEFORE DELETE ON search_docs BEGIN DELETE FROM search_fts WHERE docid=old.id; END")
                    db.execSQL("CREATE TRIGGER search_fts_bu BEFORE UPDATE ON search_docs BEGIN DELETE FROM search_fts WHERE docid=old.id; END")
                    db.execSQL(
                        "CREATE TRIGGER search_fts_ai AFTER INSERT ON search_docs BEGIN " +
                            "INSERT INTO search_fts(docid,normalized_title,partition_id) " +
                            "VALUES(new.id,new.normalized_title,new.partition_id); END",
                    )
                    db.execSQL(
                        "CREATE TRIGGER search_fts_au AFTER UPDATE ON search_docs BEGIN " +
                            "INSERT INTO search_fts(docid,normalized_title,partition_id) " +
                            "VALUES(new.id,new.normalized_title,new.partition_id); END",
                    )
                }
            }
            ftsAvailable = true
        }

        // Probes an in-memory database for FTS4 with languageid, unicode61 and prefix indexes.
        private fun supportsFts(): Boolean {
            return try {
                SQLiteDatabase.create(null).use { db ->
                    db.execSQL(
                        "CREATE VIRTUAL TABLE search_fts_probe USING fts4(" +
                            "title,languageid='partition_id',tokenize=unicode61,prefix='2,3')",
                    )
                    // The probe passes only if a two-term prefix query finds its one row within
                    // languageid 7; any SQLiteException counts as unsupported.
                    db.execSQL("INSERT INTO search_fts_probe(title,partition_id) VALUES('tele quebec',7)")
                    db.rawQuery(
                        "SELECT count(*) FROM search_fts_probe " +
                            "WHERE search_fts_probe MATCH ? AND partition_id=7",
                        arrayOf("\"tele*\" \"que*\""),
                    ).use { cursor -> cursor.moveToFirst() && cursor.getInt(0) == 1 }
                }
            } catch (_: SQLiteException) {
                false
            }
        }

        /**
         * Drops every trigger and table and recreates the base schema, which discards all indexed
         * data; onOpen then recreates FTS when it is available.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            listOf("search_fts_bd", "search_fts_bu", "search_fts_ai", "search_fts_au")
                .forEach { db.execSQL("DROP TRIGGER IF EXISTS $it") }
            listOf(
                "search_fts",
                "search_docs",
                "search_coverage",
                "search_checkpoints",
                "search_sources",
                "search_gc",
            ).forEach { db.execSQL("DROP TABLE IF EXISTS $it") }
            onCreate(db)
        }
    }
}
