/*
 * Stores EPG data for each account and protocol scope in a local SQLite database. It holds
 * programme events, per-channel and snapshot sync state, Stalker history-page progress,
 * past-retention settings, source stamps, and the live category and channel catalogue. Every
 * public operation is synchronized on the store and refuses to run on the main looper. Writes run
 * inside one transaction helper, so the source check and the row changes commit or roll back
 * together. A source stamp gates writers: prepareSource wipes a scope's guide data when its source
 * changes, and calls whose expected stamp no longer matches are dropped. Disk use is measured from
 * SQLite page counts and held under a byte budget by evicting older Xtream channels and Stalker
 * history.
 */
package biz.alvavan.universalplayer.media.epg

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.os.Looper
import biz.alvavan.universalplayer.api.MediaProtocol
import biz.alvavan.universalplayer.media.live.LiveCategory
import biz.alvavan.universalplayer.media.live.LiveChannel
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray

/**
 * The defaults are 512 MiB (512 shl 20) for the budget and 448 MiB for the target. Trimming starts
 * above the budget and stops at or below the target, so a single trim frees a margin instead of
 * stopping just under the limit.
 */
class AndroidEpgStore(
    context: Context,
    databaseName: String = DATABASE_NAME,
    private val cacheBudgetBytes: Long = 512L shl 20,
    private val cacheTargetBytes: Long = 448L shl 20,
) : EpgStore {
    init {
        // The target must be positive and strictly below the budget; equal values would leave
        // trimming no room between the two thresholds.
        require(cacheTargetBytes in 1..<cacheBudgetBytes)
    }

    /**
     * The helper is built from the application context; the database is opened lazily on the first
     * call to database().
     */
    private val helper = Helper(context.applicationContext, databaseName)
    /**
     * This map is read and written without the store's lock because protectChannels is not
     * synchronized, so a concurrent map is used. Both trim paths consult it to skip protected
     * channel ids.
     */
    private val protectedChannels = ConcurrentHashMap<EpgScope, Set<String>>()

    /** Channels in this set are skipped when the cache is trimmed. */
    override fun protectChannels(scope: EpgScope, channelIds: Set<String>) {
        // At most 24 ids per scope. An empty set removes the scope's entry instead of storing an
        // empty one.
        require(channelIds.size <= 24)
        if (channelIds.isEmpty()) protectedChannels.remove(scope) else protectedChannels[scope] = channelIds.toSet()
    }

    private fun database(): SQLiteDatabase {
        // Throws IllegalStateException when called on the main thread, so every public method that
        // touches the database fails fast there.
        check(Looper.myLooper() != Looper.getMainLooper()) { "EPG storage requires an IO executor" }
        // The first call opens or creates the file, which runs Helper.onCreate or onUpgrade.
        return helper.writableDatabase
    }

    /**
     * Binds the scope as the two leading arguments for the "access_id=? AND protocol=?" prefix
     * that every scoped query uses. Callers append further arguments with +.
     */
    private fun args(scope: EpgScope) = arrayOf(scope.accessId.toString(), scope.protocol.name)
    /**
     * Seeds a row with the scope's key columns; callers add the remaining columns.
     */
    private fun values(scope: EpgScope) = ContentValues().apply {
        put("access_id", scope.accessId)
        put("protocol", scope.protocol.name)
    }

    /**
     * The transaction is marked successful only when the body returns normally, and a thrown
     * exception or failed check rolls it back. A labelled return@transaction counts as a normal
     * return, so anything written before it still commits.
     */
    private inline fun <T> SQLiteDatabase.transaction(body: () -> T): T {
        beginTransaction()
        return try {
            body().also { setTransactionSuccessful() }
        } finally {
            endTransaction()
        }
    }

    @Synchronized
    override fun setPastRetention(scope: EpgScope, seconds: Long) {
        // The allowed values are 432,000 s (5 days) for any protocol, 604,800 s (7 days) only for
        // Xtream, and 2,592,000 s (30 days) only for Stalker. Any other combination throws
        // IllegalArgumentException.
        require(
            seconds == 432_000L ||
                (scope.protocol == MediaProtocol.XTREAM && seconds == 604_800L) ||
                (scope.protocol == MediaProtocol.STALKER && seconds == 2_592_000L),
        )
        val db = database()
        // There is one retention row per scope, replaced whole. Switching back to 432,000
        // therefore also clears the history column.
        db.insertWithOnConflict("epg_retention", null, values(scope).apply {
            // The 30-day history range is kept in its own column; the regular past stays at the default.
            put("past_seconds", if (seconds != 2_592_000L) seconds else 432_000L)
            // For example, Stalker with 2,592,000 stores past 432,000 and history 2,592,000.
            // Xtream with 604,800 stores past 604,800 and a null history.
            put("history_past_seconds", if (seconds == 2_592_000L) seconds else null)
        }, SQLiteDatabase.CONFLICT_REPLACE).also { check(it != -1L) }
    }

    /**
     * The history range wins over the regular past when it is set. A scope with no retention row
     * falls back to 432,000 s.
     */
    private fun pastRetention(db: SQLiteDatabase, scope: EpgScope): Long =
        db.rawQuery(
            "SELECT COALESCE(history_past_seconds,past_seconds) FROM epg_retention WHERE access_id=? AND protocol=?",
            args(scope),
        ).use { if (it.moveToFirst()) it.getLong(0) else 432_000L }

    /**
     * Only an existing sync row is updated: a null channelId targets the snapshot row, and if no
     * row exists nothing is written.
     */
    @Synchronized
    override fun markRequestedWindow(
        scope: EpgScope,
        channelId: String?,
        window: EpgWindow,
        expectedSource: EpgSourceStamp?,
    ) {
        val db = database()
        db.transaction {
            // A stale or mismatched source skips the update silently and commits an empty
            // transaction.
            if (!acceptsSource(db, scope, expectedSource)) return@transaction
            val current = readSync(db, scope, channelId) ?: return@transaction
            writeSync(
                db, scope, channelId, current.copy(
                    requestedStart = window.start,
                    requestedEnd = window.end,
                ),
            )
        }
    }

    @Synchronized
    override fun sourceStamp(scope: EpgScope): EpgSourceStamp? = readSource(database(), scope)

    /**
     * Returns null when prepareSource has never run for the scope.
     */
    private fun readSource(db: SQLiteDatabase, scope: EpgScope): EpgSourceStamp? =
        db.rawQuery(
            "SELECT source,generation FROM epg_sources WHERE access_id=? AND protocol=?",
            args(scope),
        ).use { if (it.moveToFirst()) EpgSourceStamp(it.getString(0), it.getLong(1)) else null }

    /**
     * Re-preparing the same source returns the stored stamp unchanged and clears nothing. A new or
     * changed source raises the generation and may wipe the scope's guide data.
     */
    @Synchronized
    override fun prepareSource(scope: EpgScope, source: String): EpgSourcePreparation {
        val requested = EpgSourceStamp(source, generation = 1)
        val db = database()
        return db.transaction {
            val current = readSource(db, scope)
            if (current != null && current.source == source) return@transaction EpgSourcePreparation(current, false)
            // Data is cleared whenever a previous source is replaced. On a first Stalker
            // preparation it is also cleared unless the source equals that one literal string.
            val clear = current != null ||
                (scope.protocol == MediaProtocol.STALKER && source != "stalker_epg_request_zone_v1:UTC")
            // Generations start at 1 and rise by one per change, for example 3 to 4. addExact
            // throws ArithmeticException on overflow instead of wrapping to a value the
            // generation>0 check would reject.
            val next = requested.copy(generation = if (current == null) 1L else Math.addExact(current.generation, 1L))
            if (clear) {
                // The events, sync and history rows of the scope are removed in the same
                // transaction as the new stamp, so readers never see old rows under a new
                // generation.
                db.delete("epg_events", "access_id=? AND protocol=?", args(scope))
                db.delete("epg_sync", "access_id=? AND protocol=?", args(scope))
                db.delete("epg_history_dates", "access_id=? AND protocol=?", args(scope))
            }
            db.insertWithOnConflict(
                "epg_sources",
                null,
                values(scope).apply {
                    put("source", next.source)
                    put("generation", next.generation)
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            ).also { check(it != -1L) }
            // Returns the stamp now in force and whether this call wiped the scope.
            EpgSourcePreparation(next, clear)
        }
    }

    /** Caller must already be inside a transaction for the affected scope. */
    private fun acceptsSource(
        db: SQLiteDatabase,
        scope: EpgScope,
        expected: EpgSourceStamp?,
    ): Boolean {
        // The source is read inside the caller's transaction, so the comparison and the caller's
        // writes see the same row.
        val current = readSource(db, scope)
        // With an expected stamp, both source and generation must equal the stored ones. Without
        // one, non-Stalker scopes are always accepted, and Stalker scopes only before any source
        // is recorded. For example, a Stalker scope at generation 2 rejects a writer that passes
        // null.
        return if (expected != null) current == expected
        else scope.protocol != MediaProtocol.STALKER || current == null
    }

    /** Once the shared row or text budget is exhausted, the remaining channels come back empty and truncated. */
    @Synchronized
    override fun read(scope: EpgScope, channelIds: List<String>, window: EpgWindow): Map<String, StoredEpg> {
        // Duplicate ids are collapsed by distinct(), and the result keeps the first-seen order of
        // the ids.
        require(channelIds.size <= 24)
        val db = database()
        // These counters run across all requested channels, not per channel, so one large channel
        // can exhaust the budget for those after it.
        var textChars = 0L
        var rows = 0
        var truncated = false
        // Each event query selects rows that overlap the window: start before window end and end
        // after window start. With a 10:00–12:00 window, 09:30–10:30 is included and 12:00–13:00
        // is not. LIMIT 4097 is one over the per-channel cap so the overflow can be detected.
        return channelIds.distinct().associateWith { id ->
            val events = if (truncated) emptyList() else db.rawQuery(
                "SELECT event_id,start_ms,end_ms,title,description,mark_archive FROM epg_events WHERE access_id=? AND protocol=? AND channel_id=? AND start_ms<? AND end_ms>? ORDER BY start_ms,end_ms,event_key LIMIT 4097",
                args(scope) + id + arrayOf(window.end.toEpochMilli().toString(), window.start.toEpochMilli().toString()),
            ).use { cursor ->
                val list = mutableListOf<EpgEvent>()
                while (cursor.moveToNext()) {
                    val title = cursor.getString(3)
                    val description = cursor.getString(4)
                    // Counts characters of title and description, not encoded bytes.
                    textChars += title.length + description.length
                    rows++
                    if (textChars > 8_388_608L || rows > 32_000 || list.size >= 4_096) {
                        list.clear()
                        truncated = true
                        break
                    }
                    list.add(EpgEvent(cursor.nullableText(0), id, title, description, Instant.ofEpochMilli(cursor.getLong(1)), Instant.ofEpochMilli(cursor.getLong(2)), cursor.nullableBoolean(5)))
                }
                list
            }
            // The statistics cover every stored event of the channel, ignoring the window and
            // truncation. With no rows, COUNT is 0 and MIN and MAX are null.
            val stats = db.rawQuery(
                "SELECT COUNT(*),MIN(start_ms),MAX(end_ms) FROM epg_events WHERE access_id=? AND protocol=? AND channel_id=?",
                args(scope) + id,
            ).use {
                // An aggregate query always returns one row, so the moveToFirst result is not
                // checked.
                it.moveToFirst()
                Triple(it.getInt(0), it.nullableInstant(1), it.nullableInstant(2))
            }
            StoredEpg(
                if (scope.protocol == MediaProtocol.STALKER) EpgReconciliation.merge(emptyList(), events) else events,
                stats.first,
                stats.second,
                stats.third,
                readSync(db, scope, id),
                truncated,
            )
        }
    }

    /**
     * Only per-channel rows (kind 0) are returned, keyed by channel id. The sync fields start at
     * column 1 here, in the same order readSync reads them from column 0.
     */
    @Synchronized
    override fun syncStates(scope: EpgScope): Map<String, EpgSyncState> =
        database().rawQuery(
            "SELECT channel_id,fetched_ms,coverage_start_ms,coverage_end_ms,failures,retry_ms,requested_start_ms,requested_end_ms,cache_evicted FROM epg_sync WHERE access_id=? AND protocol=? AND kind=0",
            args(scope),
        ).use { cursor -> buildMap { while (cursor.moveToNext()) put(cursor.getString(0), cursor.sync(1)) } }

    @Synchronized
    override fun snapshotState(scope: EpgScope): EpgSyncState? = readSync(database(), scope, null)

    @Synchronized
    override fun syncState(scope: EpgScope, channelId: String): EpgSyncState? = readSync(database(), scope, channelId)

    /**
     * The snapshot row is kind 1 with an empty channel id; per-channel rows are kind 0. A channel
     * named "" and the snapshot therefore never share a key.
     */
    private fun readSync(db: SQLiteDatabase, scope: EpgScope, channel: String?): EpgSyncState? =
        db.rawQuery(
            "SELECT fetched_ms,coverage_start_ms,coverage_end_ms,failures,retry_ms,requested_start_ms,requested_end_ms,cache_evicted FROM epg_sync WHERE access_id=? AND protocol=? AND kind=? AND channel_id=?",
            args(scope) + arrayOf(if (channel == null) "1" else "0", channel.orEmpty()),
        ).use { if (it.moveToFirst()) it.sync(0) else null }

    /**
     * The row is replaced whole, so every field not set in state becomes its default or NULL; null
     * instants are stored as NULL.
     */
    private fun writeSync(db: SQLiteDatabase, scope: EpgScope, channel: String?, state: EpgSyncState) {
        db.insertWithOnConflict("epg_sync", null, values(scope).apply {
            put("kind", if (channel == null) 1 else 0)
            put("channel_id", channel.orEmpty())
            put("fetched_ms", state.fetchedAtMillis)
            put("coverage_start_ms", state.coverageStart?.toEpochMilli())
            put("coverage_end_ms", state.coverageEnd?.toEpochMilli())
            put("failures", state.failureCount)
            put("retry_ms", state.retryAfterMillis)
            put("requested_start_ms", state.requestedStart?.toEpochMilli())
            put("requested_end_ms", state.requestedEnd?.toEpochMilli())
            put("cache_evicted", if (state.evictedFromCache) 1 else 0)
        }, SQLiteDatabase.CONFLICT_REPLACE).also { check(it != -1L) }
    }

    @Synchronized
    override fun saveChannel(
        scope: EpgScope,
        channelId: String,
        events: List<EpgEvent>,
        now: Instant,
        expectedSource: EpgSourceStamp?,
    ): Boolean {
        val db = database()
        // Retention is read and the events are normalized before the transaction opens; only the
        // source check and the writes run inside it.
        val retention = pastRetention(db, scope)
        val clean = EpgRetention.normalize(channelId, events, now, retention)
        return db.transaction {
            if (!acceptsSource(db, scope, expectedSource)) return@transaction false
            var protectedInsert = false
            // Only 7-day scopes, which setPastRetention allows only for Xtream, go through the
            // budget logic here. Other scopes are written directly.
            if (retention == 604_800L) {
                // Already over budget: trim other channels before writing this one.
                protectedInsert = usedBytes(db) > cacheBudgetBytes
                // When already over budget, other channels are trimmed first with this channel
                // excluded. If that does not bring usage down to the budget, the channel is not
                // written at all, and it gets a backoff entry instead.
                if (protectedInsert) {
                    trimMtbCache(db, scope, channelId)
                    if (usedBytes(db) > cacheBudgetBytes) {
                        writeBudgetBackoff(db, scope, channelId, now)
                        // Returns true although nothing was stored: the call was accepted for the
                        // current source, and the backoff row records the eviction.
                        return@transaction true
                    }
                }
            }

            writeChannel(db, scope, channelId, clean, now, freshCoverage = true)
            if (retention == 604_800L) {
                // The trim is skipped when it already ran before the write; trimMtbCache is a
                // no-op at or under the budget anyway.
                if (!protectedInsert) trimMtbCache(db, scope, channelId)
                // A protected channel keeps its freshly written events even when the cache stays
                // over budget.
                if (usedBytes(db) > cacheBudgetBytes && channelId !in protectedChannels[scope].orEmpty()) {
                    // Still over budget: drop this channel's events again and back off.
                    db.delete("epg_events", "access_id=? AND protocol=? AND channel_id=?", args(scope) + channelId)
                    writeBudgetBackoff(db, scope, channelId, now)
                }
            }
            // False is returned only for a source mismatch; budget evictions still return true.
            true
        }
    }

    /**
     * Records an empty success with retryAfterMillis set 300,000 ms (5 minutes) after now and the
     * evicted flag set. For example, now at 1,000,000 ms gives a retry at 1,300,000 ms.
     */
    private fun writeBudgetBackoff(db: SQLiteDatabase, scope: EpgScope, channelId: String, now: Instant) {
        writeSync(
            db, scope, channelId,
            EpgRetention.success(emptyList(), now).copy(
                retryAfterMillis = now.toEpochMilli() + 300_000L,
                evictedFromCache = true,
            ),
        )
    }

    private fun writeChannel(
        db: SQLiteDatabase,
        scope: EpgScope,
        id: String,
        events: List<EpgEvent>,
        now: Instant,
        freshCoverage: Boolean,
    ) {
        // Stalker rows are reconciled with stored ones for history pages, and for fresh coverage
        // once history exists or stored id-less rows could be replaced by incoming ids.
        val historyBacked = scope.protocol == MediaProtocol.STALKER && (!freshCoverage || db.rawQuery(
            "SELECT EXISTS(SELECT 1 FROM epg_history_dates WHERE access_id=? AND protocol=? AND channel_id=?) OR (CAST(? AS INTEGER)=1 AND EXISTS(SELECT 1 FROM epg_events WHERE access_id=? AND protocol=? AND channel_id=? AND event_id IS NULL))",
            args(scope) + arrayOf(
                id,
                if (events.any { it.eventId != null }) "1" else "0",
            ) + args(scope) + id,
        ).use { it.moveToFirst() && it.getInt(0) != 0 })
        // Events are inserted or replaced by key; stored events that are missing from the incoming
        // list are never deleted here. Without history backing, each incoming event is stored as
        // given.
        events.forEach { incoming ->
            val event = if (!historyBacked) incoming else {
                // Collects stored rows that overlap the incoming event's time range, paired with
                // their event_key. LIMIT 65 is one over the 64 that reconciliation accepts.
                val related = db.rawQuery(
                    "SELECT event_key,event_id,start_ms,end_ms,title,description,mark_archive FROM epg_events WHERE access_id=? AND protocol=? AND channel_id=? AND start_ms<? AND end_ms>? LIMIT 65",
                    args(scope) + arrayOf(id, incoming.endInstant.toEpochMilli().toString(), incoming.startInstant.toEpochMilli().toString()),
                ).use { cursor ->
                    buildList {
                        while (cursor.moveToNext()) add(cursor.getString(0) to EpgEvent(cursor.nullableText(1), id, cursor.getString(4), cursor.getString(5), Instant.ofEpochMilli(cursor.getLong(2)), Instant.ofEpochMilli(cursor.getLong(3)), cursor.nullableBoolean(6)))
                    }
                }
                // Up to 64 overlaps are reconciled. The stored rows that EpgReconciliation marks
                // obsolete are deleted by key, and its returned event is kept. With 65 or more
                // overlaps, nothing is deleted and the incoming event is used as is.
                val reconciled = if (related.size <= 64) {
                    val reconciliation = EpgReconciliation.reconcile(related.map { it.second }, incoming)
                    // Obsolete rows are matched by equality of the rebuilt EpgEvent, so a row is
                    // deleted only if every field equals an obsolete event.
                    related.filter { it.second in reconciliation.obsolete }
                        .forEach { db.delete("epg_events", "access_id=? AND protocol=? AND channel_id=? AND event_key=?", args(scope) + arrayOf(id, it.first)) }
                    reconciliation.event
                } else incoming
                // Finds stored rows with exactly the incoming start, end and title, keeping their
                // event id and archive mark.
                val exactHistory = db.rawQuery(
                    "SELECT event_id,mark_archive FROM epg_events WHERE access_id=? AND protocol=? AND channel_id=? AND start_ms=? AND end_ms=? AND title=?",
                    args(scope) + arrayOf(id, incoming.startInstant.toEpochMilli().toString(), incoming.endInstant.toEpochMilli().toString(), incoming.title),
                ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.nullableText(0) to cursor.nullableBoolean(1)) } }
                // An id is borrowed only when exactly one of these rows carries a non-null id.
                // Zero or two or more matches give null, so an ambiguous id is never adopted.
                val completedIdentity = exactHistory.singleOrNull { it.first != null }
                // An id from reconciliation is kept. Otherwise the single stored id is adopted,
                // along with its archive mark if the event has none.
                val withIdentity = if (reconciled.eventId != null || completedIdentity == null) {
                    reconciled
                } else reconciled.copy(eventId = completedIdentity.first, markArchive = reconciled.markArchive ?: completedIdentity.second)
                // A missing archive mark is copied from an exact-match row with the same event id;
                // a null id also matches a null id.
                val withArchive = if (withIdentity.markArchive != null) withIdentity else
                    exactHistory.firstOrNull { it.first == withIdentity.eventId }?.let {
                        withIdentity.copy(markArchive = it.second)
                    } ?: withIdentity
                // As a last step, when the event has an id but still no mark, the row stored under
                // its own event key supplies the mark.
                val withMark = if (withArchive.markArchive != null || withArchive.eventId == null) withArchive else db.rawQuery(
                    "SELECT mark_archive FROM epg_events WHERE access_id=? AND protocol=? AND channel_id=? AND event_key=?",
                    args(scope) + arrayOf(id, EpgRetention.eventKey(withArchive)),
                ).use { cursor ->
                    if (cursor.moveToFirst()) withArchive.copy(markArchive = cursor.nullableBoolean(0)) else withArchive
                }
                // Keep a timeslot identity unique for repeated selective updates.
                if (withMark.eventId != null) db.delete(
                    "epg_events",
                    "access_id=? AND protocol=? AND channel_id=? AND start_ms=? AND end_ms=? AND title=? AND event_id IS NULL",
                    args(scope) + arrayOf(id, incoming.startInstant.toEpochMilli().toString(), incoming.endInstant.toEpochMilli().toString(), incoming.title),
                )
                withMark
            }
            // The primary key is scope, channel and event_key, so REPLACE overwrites any stored
            // row with the same key.
            db.insertWithOnConflict("epg_events", null, values(scope).apply {
                put("channel_id", id)
                put("event_key", EpgRetention.eventKey(event))
                put("event_id", event.eventId)
                put("start_ms", event.startInstant.toEpochMilli())
                put("end_ms", event.endInstant.toEpochMilli())
                put("title", event.title)
                put("description", event.description)
                // A null mark stays NULL, while true and false become 1 and 0, matching
                // nullableBoolean on read.
                put("mark_archive", event.markArchive?.let { if (it) 1 else 0 })
            }, SQLiteDatabase.CONFLICT_REPLACE).also { check(it != -1L) }
        }
        // Only fresh coverage writes the channel's sync row; history pages leave per-channel sync
        // state untouched.
        if (freshCoverage) writeSync(db, scope, id, EpgRetention.success(events, now))
    }

    @Synchronized
    override fun historyDate(scope: EpgScope, channelId: String, date: LocalDate): EpgHistoryDate? {
        val db = database()
        // Returns null when there is no row for the channel and date, or when the row's generation
        // differs from the current source's.
        val stored = db.rawQuery(
            "SELECT complete,next_page,total_items,page_size,observed_items,page_fingerprints,fetched_ms,failures,retry_ms,source_generation FROM epg_history_dates WHERE access_id=? AND protocol=? AND channel_id=? AND provider_date=?",
            args(scope) + arrayOf(channelId, date.toString()),
        ).use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            // A scope without a source compares against generation 1. For example, a row saved at
            // generation 2 is ignored once the source reaches 3.
            if (cursor.getLong(9) != (readSource(db, scope)?.generation ?: 1L)) {
                return@use null
            }
            EpgHistoryDate(
                date,
                EpgHistoryCursor(
                    nextPage = cursor.getInt(1),
                    totalItems = cursor.nullableInt(2),
                    pageSize = cursor.nullableInt(3),
                    observedItems = cursor.getInt(4),
                    pageFingerprints = JSONArray(cursor.getString(5)).let { array ->
                        require(array.length() <= 64)
                        (0 until array.length()).map(array::getString)
                    },
                ),
                complete = cursor.getInt(0) == 1,
                fetchedAtMillis = cursor.getLong(6),
                failureCount = cursor.getInt(7),
                retryAfterMillis = cursor.getLong(8),
            )
        } ?: return null
        return stored
    }

    @Synchronized
    override fun incompleteHistory(scope: EpgScope): Map<String, LocalDate> {
        val db = database()
        // Rows from older generations are excluded, just as historyDate ignores them.
        val generation = readSource(db, scope)?.generation ?: 1L
        // For each channel, the latest incomplete date is returned. MAX works on the text column
        // because ISO dates such as 2024-03-09 sort the same as text and as dates.
        return db.rawQuery(
            "SELECT channel_id,MAX(provider_date) FROM epg_history_dates WHERE access_id=? AND protocol=? AND complete=0 AND source_generation=? GROUP BY channel_id",
            args(scope) + generation.toString(),
        ).use { cursor -> buildMap { while (cursor.moveToNext()) put(cursor.getString(0), LocalDate.parse(cursor.getString(1))) } }
    }

    @Synchronized
    override fun saveHistoryPage(
        scope: EpgScope,
        channelId: String,
        state: EpgHistoryDate,
        events: List<EpgEvent>,
        now: Instant,
        expectedSource: EpgSourceStamp?,
    ): Boolean {
        // History pages are Stalker only. The fingerprint cap matches what historyDate accepts on
        // read.
        require(scope.protocol == MediaProtocol.STALKER)
        require(state.cursor.pageFingerprints.size <= 64)
        val db = database()
        val clean = EpgRetention.normalize(channelId, events, now, pastRetention(db, scope))
        return db.transaction {
            if (!acceptsSource(db, scope, expectedSource)) return@transaction false
            // freshCoverage=false always enables reconciliation for Stalker, and the channel's
            // sync row is left as it was.
            writeChannel(db, scope, channelId, clean, now, freshCoverage = false)
            // There is one progress row per channel and provider date, replaced as each page
            // arrives.
            db.insertWithOnConflict("epg_history_dates", null, values(scope).apply {
                put("channel_id", channelId)
                put("provider_date", state.date.toString())
                // The generation comes from the expected stamp, else the current source, else 1,
                // so historyDate and incompleteHistory can match the row later.
                put("source_generation", expectedSource?.generation ?: readSource(db, scope)?.generation ?: 1L)
                put("complete", if (state.complete) 1 else 0)
                put("next_page", state.cursor.nextPage)
                put("total_items", state.cursor.totalItems)
                put("page_size", state.cursor.pageSize)
                put("observed_items", state.cursor.observedItems)
                put("page_fingerprints", JSONArray(state.cursor.pageFingerprints).toString())
                put("fetched_ms", state.fetchedAtMillis)
                put("failures", state.failureCount)
                put("retry_ms", state.retryAfterMillis)
            }, SQLiteDatabase.CONFLICT_REPLACE).also { check(it != -1L) }
            // If trimming cannot get under budget it throws, which rolls back this page's events
            // and progress as well.
            trimStalkerHistory(db, scope, channelId, now)
            true
        }
    }
    private fun trimStalkerHistory(db: SQLiteDatabase, writingScope: EpgScope, writingChannel: String, now: Instant) {
        // Ranks every (access_id, channel_id) in the history table by its most recent fetch; the
        // order suffix picks the slice.
        fun victimChannels(order: String): List<Pair<Long, String>> =
            db.rawQuery(
                "SELECT access_id,channel_id FROM epg_history_dates GROUP BY access_id,channel_id ORDER BY MAX(fetched_ms)$order",
                null,
            ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getLong(0) to cursor.getString(1)) } }
        // With 200 tracked channels, the first query yields the channels ranked 129th to 192nd by
        // recency, and later calls reach the rest. When over budget, the 64 least recently fetched
        // channels are added as well.
        val victims = buildList<Pair<Long, String>> {
            // Channels beyond the 128 most recently fetched ones.
            addAll(victimChannels(" DESC LIMIT 64 OFFSET 128"))
            // Over budget: the least recently fetched channels go as well.
            if (usedBytes(db) > cacheBudgetBytes) addAll(victimChannels(" LIMIT 64"))
        }
        // The two lists can overlap, so duplicates are removed before deleting.
        victims.distinct().forEach { (accountId, channelId) ->
            val scope = EpgScope(accountId, MediaProtocol.STALKER)
            // The channel being written is never trimmed, and neither is a channel protected for
            // its scope.
            if (scope == writingScope && channelId == writingChannel) return@forEach
            if (channelId in protectedChannels[scope].orEmpty()) return@forEach
            // Past events and the channel's history progress are dropped; future events stay.
            db.delete(
                "epg_events",
                "access_id=? AND protocol=? AND channel_id=? AND end_ms<=?",
                args(scope) + arrayOf(channelId, now.toEpochMilli().toString()),
            )
            db.delete(
                "epg_history_dates",
                "access_id=? AND protocol=? AND channel_id=?",
                args(scope) + channelId,
            )
        }
        // Still over budget after trimming, the method throws, so the caller's whole transaction
        // rolls back.
        if (usedBytes(db) > cacheBudgetBytes) throw SQLiteException("EPG cache budget reached")
    }

    @Synchronized
    override fun saveSnapshot(
        scope: EpgScope,
        events: Map<String, List<EpgEvent>>,
        now: Instant,
        expectedSource: EpgSourceStamp?,
    ): Boolean {
        // The caps are 10,000 channels and 50,000 events in total, checked before the database is
        // opened.
        require(events.size <= 10_000)
        require(events.values.sumOf { it.size } <= 50_000)
        val db = database()
        val retention = pastRetention(db, scope)
        val clean = events.mapValues { (channelId, rows) ->
            EpgRetention.normalize(channelId, rows, now, retention)
        }
        return db.transaction {
            if (!acceptsSource(db, scope, expectedSource)) return@transaction false
            // Every channel is written with fresh coverage, so each gets its own sync row. The
            // snapshot row (kind 1) is written afterwards, summarizing all normalized channels.
            clean.forEach { (id, rows) -> writeChannel(db, scope, id, rows, now, freshCoverage = true) }
            writeSync(db, scope, null, EpgRetention.snapshotSuccess(scope.protocol, clean.values, now))
            true
        }
    }

    @Synchronized
    override fun recordFailure(
        scope: EpgScope,
        channelId: String?,
        now: Instant,
        expectedSource: EpgSourceStamp?,
    ): Boolean {
        val db = database()
        return db.transaction {
            if (!acceptsSource(db, scope, expectedSource)) return@transaction false
            // The failure count builds on the previous state, which may be null for a first
            // failure; a null channelId updates the snapshot row.
            writeSync(db, scope, channelId, EpgRetention.failed(readSync(db, scope, channelId), now))
            true
        }
    }

    @Synchronized
    override fun cleanup(now: Instant) {
        // Supplies the default past and future bounds used by the second and third deletions.
        val past = EpgRetention.bounds(now)
        val db = database()
        db.transaction {
            // Scopes with the 30-day history range keep their past; 7-day scopes keep a week,
            // all others the default window.
            db.delete(
                "epg_events",
                "end_ms<=? AND NOT EXISTS(SELECT 1 FROM epg_retention r WHERE r.access_id=epg_events.access_id AND r.protocol=epg_events.protocol AND r.history_past_seconds=2592000)",
                arrayOf(now.minusSeconds(604_800L).toEpochMilli().toString()),
            )
            // Default scopes, including those with no retention row, lose events that ended before
            // the default past bound. 7-day and 30-day scopes are exempt, so a 7-day event that
            // ended 6 days ago survives both deletions.
            db.delete(
                "epg_events",
                "end_ms<=? AND NOT EXISTS(SELECT 1 FROM epg_retention r WHERE r.access_id=epg_events.access_id AND r.protocol=epg_events.protocol AND (r.past_seconds=? OR r.history_past_seconds=2592000))",
                arrayOf(past.start.toEpochMilli().toString(), "604800"),
            )
            // Events starting at or after the future bound are removed in every scope.
            db.delete("epg_events", "start_ms>=?", arrayOf(past.end.toEpochMilli().toString()))
            // Any event that ended 30 or more days ago is removed, whatever the scope's retention.
            db.delete(
                "epg_events",
                "end_ms<=?",
                arrayOf(now.minusSeconds(2_592_000L).toEpochMilli().toString()),
            )
            // History progress rows not fetched in the last 30 days are dropped.
            db.delete(
                "epg_history_dates",
                "fetched_ms<?",
                arrayOf(now.minusSeconds(2_592_000L).toEpochMilli().toString()),
            )
            // Without a writing channel to spare, only protected channels escape the trim.
            trimMtbCache(db, null, null)
        }
    }

    private fun readPragma(db: SQLiteDatabase, name: String): Long =
        db.rawQuery("PRAGMA $name", null).use { it.moveToFirst(); it.getLong(0) }

    /**
     * Used size is (page_count − freelist_count) × page_size. For example, 140,000 pages with
     * 10,000 free and 4,096-byte pages gives 532,480,000 bytes, just under the 536,870,912-byte
     * default budget.
     */
    private fun usedBytes(db: SQLiteDatabase): Long =
        (readPragma(db, "page_count") - readPragma(db, "freelist_count")) * readPragma(db, "page_size")

    private fun trimMtbCache(db: SQLiteDatabase, writingScope: EpgScope?, writingId: String?) {
        // Nothing happens at or under the budget.
        if (usedBytes(db) <= cacheBudgetBytes) return
        // The candidates are Xtream channel rows in 7-day scopes across all accounts that still
        // hold events, oldest fetch first, up to 64.
        val victims = db.rawQuery(
            "SELECT s.access_id,s.channel_id FROM epg_sync s WHERE s.protocol='XTREAM' AND s.kind=0 AND EXISTS(SELECT 1 FROM epg_retention r WHERE r.access_id=s.access_id AND r.protocol=s.protocol AND r.past_seconds=604800) AND EXISTS(SELECT 1 FROM epg_events e WHERE e.access_id=s.access_id AND e.protocol=s.protocol AND e.channel_id=s.channel_id) ORDER BY s.fetched_ms,s.access_id,s.channel_id LIMIT 64",
            null,
        ).use { cursor ->
            buildList<Pair<EpgScope, String>> {
                while (cursor.moveToNext()) add(EpgScope(cursor.getLong(0), MediaProtocol.XTREAM) to cursor.getString(1))
            }
        }
        var deletions = 0
        for ((scope, id) in victims) {
            // && binds tighter than ||, so a row is skipped when it is the writer's own channel or
            // is protected in its scope.
            if (scope == writingScope && id == writingId || id in protectedChannels[scope].orEmpty()) continue
            // Events are deleted, coverage is cleared and cache_evicted is set, so the sync state
            // shows the channel has no cached guide.
            db.delete("epg_events", "access_id=? AND protocol=? AND channel_id=?", args(scope) + id)
            db.update(
                "epg_sync",
                ContentValues().apply {
                    putNull("coverage_start_ms")
                    putNull("coverage_end_ms")
                    put("cache_evicted", 1)
                },
                "access_id=? AND protocol=? AND kind=0 AND channel_id=?",
                args(scope) + id,
            )
            // Stops after 32 evictions or once usage reaches the target. For example, with 520 MiB
            // used, deletion continues until usage is at or below 448 MiB or 32 channels are gone.
            if (++deletions >= 32 || usedBytes(db) <= cacheTargetBytes) return
        }
    }

    @Synchronized
    override fun cachedCategories(scope: EpgScope): StoredCatalogue {
        val db = database()
        // Returns categories in their saved order with only the category-list stamp, kind 0 under
        // an empty category id; no channels are read.
        val categories = db.rawQuery(
            "SELECT category_id,name FROM epg_categories WHERE access_id=? AND protocol=? ORDER BY ordinal",
            args(scope),
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(LiveCategory(cursor.getString(0), cursor.getString(1))) } }
        val syncedAt = db.rawQuery(
            "SELECT updated_ms FROM epg_catalogue_sync WHERE access_id=? AND protocol=? AND kind=0 AND category_id=''",
            args(scope),
        ).use { if (it.moveToFirst()) it.getLong(0) else null }
        return StoredCatalogue(categories = categories, categoriesUpdatedAtMillis = syncedAt)
    }

    @Synchronized
    override fun catalogue(scope: EpgScope): StoredCatalogue {
        val db = database()
        val categories = db.rawQuery(
            "SELECT category_id,name FROM epg_categories WHERE access_id=? AND protocol=? ORDER BY ordinal",
            args(scope),
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(LiveCategory(cursor.getString(0), cursor.getString(1))) } }
        // Counts stored channels per category, to check afterwards which categories were read back
        // in full.
        val stored = db.rawQuery(
            "SELECT category_id,COUNT(*) FROM epg_channels WHERE access_id=? AND protocol=? GROUP BY category_id",
            args(scope),
        ).use { cursor -> buildMap { while (cursor.moveToNext()) put(cursor.getString(0), cursor.getInt(1)) } }
        // The character budget starts with the category ids and names.
        var retainedChars = categories.sumOf { it.id.length + it.name.length }.toLong()
        // LIMIT 40001 is one over the cap so that hitting the cap is detectable.
        val cachedChannels = db.rawQuery(
            "SELECT channel_id,name,category_id,number,has_catchup,catchup_days,catchup_expires_at FROM epg_channels WHERE access_id=? AND protocol=? ORDER BY category_id,ordinal LIMIT 40001",
            args(scope),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    val channelId = cursor.getString(0)
                    val name = cursor.getString(1)
                    val categoryId = cursor.getString(2)
                    val number = cursor.nullableText(3)
                    retainedChars += channelId.length + name.length + categoryId.length + (number?.length ?: 0)
                    // Lengths are added before the check, so the row that crosses 4,194,304
                    // characters, or arrives once 40,000 are held, is not added, and reading stops
                    // there.
                    if (size >= 40_000 || retainedChars > 4_194_304L) break
                    add(
                        LiveChannel(
                            id = channelId,
                            name = name,
                            categoryId = categoryId,
                            number = number,
                            hasCatchup = cursor.nullableBoolean(4),
                            catchupDays = cursor.nullableInt(5),
                            catchupExpiresAtEpochSeconds = cursor.nullableLong(6),
                        ),
                    )
                }
            }
        }
        // Suppose category A stores 300 channels and reading stops after 120 of them. A is then
        // incomplete, and so is every later category read not at all, since their count is
        // missing.
        val synced = cachedChannels.groupingBy { it.categoryId }.eachCount()
        // Categories whose stored channels were not all read back.
        val incomplete = stored.filter { (category, count) -> synced[category] != count }.keys
        var categorySync: Long? = null
        val channelSync = db.rawQuery(
            "SELECT kind,category_id,updated_ms FROM epg_catalogue_sync WHERE access_id=? AND protocol=?",
            args(scope),
        ).use { cursor ->
            buildMap<String, Long> {
                while (cursor.moveToNext()) {
                    // Kind 0 is the category-list stamp. Kind 1 rows are per-category channel
                    // stamps and are dropped for incomplete categories, just as their channels
                    // are.
                    if (cursor.getInt(0) == 0) categorySync = cursor.getLong(2)
                    else if (cursor.getString(1) !in incomplete) put(cursor.getString(1), cursor.getLong(2))
                }
            }
        }
        return StoredCatalogue(
            categories = categories,
            channels = cachedChannels.filter { it.categoryId !in incomplete },
            categoriesUpdatedAtMillis = categorySync,
            channelUpdatedAtMillis = channelSync,
        )
    }

    @Synchronized
    override fun cachedCategory(scope: EpgScope, categoryId: String): StoredCatalogue {
        val db = database()
        // An unknown category returns an empty catalogue without reading channels.
        val category = db.rawQuery(
            "SELECT name FROM epg_categories WHERE access_id=? AND protocol=? AND category_id=?",
            args(scope) + categoryId,
        ).use { cursor -> if (cursor.moveToFirst()) LiveCategory(categoryId, cursor.getString(0)) else null }
            ?: return StoredCatalogue()
        val channels = mutableListOf<LiveChannel>()
        var retainedChars = 0L
        var overflowed = false
        db.rawQuery(
            "SELECT channel_id,name,number,has_catchup,catchup_days,catchup_expires_at FROM epg_channels WHERE access_id=? AND protocol=? AND category_id=? ORDER BY ordinal LIMIT 20001",
            args(scope) + categoryId,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val channelId = cursor.getString(0)
                val name = cursor.getString(1)
                val number = cursor.nullableText(2)
                retainedChars += channelId.length + name.length + categoryId.length + (number?.length ?: 0)
                // Unlike catalogue(), an overflow here clears all the channels read so far, and
                // the channel stamp is omitted.
                if (
                    channels.size >= 20_000 ||
                    retainedChars > 4_194_304L
                ) {
                    channels.clear()
                    overflowed = true
                    break
                }
                channels += LiveChannel(
                    id = channelId,
                    name = name,
                    categoryId = categoryId,
                    number = number,
                    hasCatchup = cursor.nullableBoolean(3),
                    catchupDays = cursor.nullableInt(4),
                    catchupExpiresAtEpochSeconds = cursor.nullableLong(5),
                )
            }
        }
        // Reads the category-list stamp (kind 0) and this category's channel stamp (kind 1) in one
        // query.
        val stamps = db.rawQuery(
            "SELECT kind,updated_ms FROM epg_catalogue_sync WHERE access_id=? AND protocol=? AND (kind=0 OR (kind=1 AND category_id=?))",
            args(scope) + categoryId,
        ).use { cursor ->
            var categoriesSynced: Long? = null
            var channelsSynced: Long? = null
            while (cursor.moveToNext()) {
                if (cursor.getInt(0) == 0) categoriesSynced = cursor.getLong(1)
                else channelsSynced = cursor.getLong(1)
            }
            categoriesSynced to channelsSynced
        }
        return StoredCatalogue(
            categories = listOf(category),
            channels = channels,
            categoriesUpdatedAtMillis = stamps.first,
            channelUpdatedAtMillis = if (!overflowed) stamps.second?.let { mapOf(categoryId to it) }.orEmpty() else emptyMap(),
        )
    }

    @Synchronized
    override fun saveCategories(scope: EpgScope, categories: List<LiveCategory>, nowMillis: Long) {
        // Up to 2,000 categories are allowed. Ids must be 1 to 256 characters and names at most
        // 1,024, checked before the database is opened.
        require(categories.size <= 2_000)
        categories.forEach { require(it.id.length in 1..256 && it.name.length <= 1024) }
        val db = database()
        db.transaction {
            // The scope's category list is replaced whole. With duplicate ids the first occurrence
            // wins, and ordinals follow positions after de-duplication.
            db.delete("epg_categories", "access_id=? AND protocol=?", args(scope))
            categories.distinctBy { it.id }.forEachIndexed { ordinal, category ->
                db.insertOrThrow("epg_categories", null, values(scope).apply {
                    put("category_id", category.id)
                    put("name", category.name)
                    put("ordinal", ordinal)
                }).also { check(it != -1L) }
            }
            // Channels and channel stamps of categories that no longer exist are removed in the
            // same transaction.
            db.delete(
                "epg_channels",
                "access_id=? AND protocol=? AND NOT EXISTS (SELECT 1 FROM epg_categories c WHERE c.access_id=epg_channels.access_id AND c.protocol=epg_channels.protocol AND c.category_id=epg_channels.category_id)",
                args(scope),
            )
            db.delete(
                "epg_catalogue_sync",
                "access_id=? AND protocol=? AND kind=1 AND NOT EXISTS (SELECT 1 FROM epg_categories c WHERE c.access_id=epg_catalogue_sync.access_id AND c.protocol=epg_catalogue_sync.protocol AND c.category_id=epg_catalogue_sync.category_id)",
                args(scope),
            )
            catalogueStamp(db, scope, null, nowMillis)
        }
    }

    @Synchronized
    override fun saveChannels(
        scope: EpgScope,
        categoryId: String,
        channels: List<LiveChannel>,
        nowMillis: Long,
    ) {
        // The 20,000 cap applies to the list as passed, before channels from other categories are
        // filtered out.
        require(categoryId.length in 1..256 && channels.size <= 20_000)
        // Only channels whose categoryId matches are kept, first occurrence per id, and only those
        // are validated.
        val clean = channels.filter { it.categoryId == categoryId }.distinctBy { it.id }
        clean.forEach {
            require(
                it.id.length in 1..256 &&
                    it.name.length <= 1024 &&
                    (it.number?.length ?: 0) <= 128,
            )
        }
        val db = database()
        db.transaction {
            // The category's channel list is replaced whole, with ordinals taken from the filtered
            // order.
            db.delete("epg_channels", "access_id=? AND protocol=? AND category_id=?", args(scope) + categoryId)
            clean.forEachIndexed { ordinal, channel ->
                db.insertOrThrow("epg_channels", null, values(scope).apply {
                    put("category_id", categoryId)
                    put("channel_id", channel.id)
                    put("name", channel.name)
                    put("number", channel.number)
                    put("ordinal", ordinal)
                    put("has_catchup", channel.hasCatchup?.let { if (it) 1 else 0 })
                    put("catchup_days", channel.catchupDays)
                    put("catchup_expires_at", channel.catchupExpiresAtEpochSeconds)
                }).also { check(it != -1L) }
            }
            catalogueStamp(db, scope, categoryId, nowMillis)
        }
    }

    /**
     * Kind 0 with an empty category id stamps the category list; kind 1 stamps one category's
     * channels. REPLACE keeps one row per key.
     */
    private fun catalogueStamp(db: SQLiteDatabase, scope: EpgScope, categoryId: String?, now: Long) {
        db.insertWithOnConflict("epg_catalogue_sync", null, values(scope).apply {
            put("kind", if (categoryId == null) 0 else 1)
            put("category_id", categoryId.orEmpty())
            put("updated_ms", now)
        }, SQLiteDatabase.CONFLICT_REPLACE).also { check(it != -1L) }
    }

    @Synchronized
    fun close() = helper.close()

    private class Helper(context: Context, name: String) :
        SQLiteOpenHelper(context, name, null, SCHEMA_VERSION) {
        // Write-ahead logging is requested before the database is first opened.
        init { setWriteAheadLoggingEnabled(true) }

        // Builds the version-1 tables and then applies every later migration step, so fresh and
        // upgraded databases end with the same schema.
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE epg_events(" +
                    "access_id INTEGER NOT NULL,protocol TEXT NOT NULL,channel_id TEXT NOT NULL," +
                    "event_key TEXT NOT NULL,event_id TEXT,start_ms INTEGER NOT NULL,end_ms INTEGER NOT NULL," +
                    "title TEXT NOT NULL,description TEXT NOT NULL," +
                    "PRIMARY KEY(access_id,protocol,channel_id,event_key),CHECK(end_ms>start_ms))",
            )
            // The index on channel and time serves the per-channel window queries. The end_ms and
            // start_ms indexes serve the cleanup deletions.
            db.execSQL("CREATE INDEX epg_channel_time ON epg_events(access_id,protocol,channel_id,start_ms,end_ms)")
            db.execSQL("CREATE INDEX epg_access_time ON epg_events(access_id,protocol,start_ms,end_ms)")
            db.execSQL("CREATE INDEX epg_expiry ON epg_events(end_ms)")
            db.execSQL("CREATE INDEX epg_future ON epg_events(start_ms)")
            db.execSQL(
                "CREATE TABLE epg_sync(access_id INTEGER NOT NULL,protocol TEXT NOT NULL,kind INTEGER NOT NULL," +
                    "channel_id TEXT NOT NULL,fetched_ms INTEGER,coverage_start_ms INTEGER,coverage_end_ms INTEGER," +
                    "failures INTEGER NOT NULL,retry_ms INTEGER NOT NULL,PRIMARY KEY(access_id,protocol,kind,channel_id))",
            )
            db.execSQL(
                "CREATE TABLE epg_categories(access_id INTEGER NOT NULL,protocol TEXT NOT NULL," +
                    "category_id TEXT NOT NULL,name TEXT NOT NULL,ordinal INTEGER NOT NULL," +
                    "PRIMARY KEY(access_id,protocol,category_id))",
            )
            db.execSQL(
                "CREATE TABLE epg_channels(access_id INTEGER NOT NULL,protocol TEXT NOT NULL," +
                    "category_id TEXT NOT NULL,channel_id TEXT NOT NULL,name TEXT NOT NULL,number TEXT,ordinal INTEGER NOT NULL," +
                    "PRIMARY KEY(access_id,protocol,category_id,channel_id))",
            )
            db.execSQL(
                "CREATE TABLE epg_catalogue_sync(access_id INTEGER NOT NULL,protocol TEXT NOT NULL," +
                    "kind INTEGER NOT NULL,category_id TEXT NOT NULL,updated_ms INTEGER NOT NULL," +
                    "PRIMARY KEY(access_id,protocol,kind,category_id))",
            )
            createSources(db)
            addFullGuideSchema(db)
            addCacheBudgetSchema(db)
            addHistorySchema(db)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Only upgrades from versions 1 to 4 to exactly SCHEMA_VERSION are accepted.
            if (oldVersion !in 1..<SCHEMA_VERSION || newVersion != SCHEMA_VERSION) {
                // Unknown versions fail instead of being migrated.
                throw SQLiteException("EPG database migration unavailable")
            }
            // Steps apply cumulatively. For example, version 2 runs the full-guide, cache-budget
            // and history steps in that order.
            if (oldVersion < 2) createSources(db)
            if (oldVersion < 3) addFullGuideSchema(db)
            if (oldVersion < 4) addCacheBudgetSchema(db)
            // Runs on every accepted upgrade, because any old version is below 5.
            addHistorySchema(db)
        }

        private fun addHistorySchema(db: SQLiteDatabase) {
            // Runs each statement from EpgHistorySchema in order.
            EpgHistorySchema.statements.forEach(db::execSQL)
        }
        private fun addCacheBudgetSchema(db: SQLiteDatabase) {
            // Existing rows get 0 through the default, and the check keeps the column a 0 or 1
            // flag.
            db.execSQL(
                "ALTER TABLE epg_sync ADD COLUMN cache_evicted INTEGER NOT NULL DEFAULT 0 " +
                    "CHECK(cache_evicted IN (0,1))",
            )
            // Matches trimMtbCache's filter on protocol and kind and its ordering by fetched_ms,
            // access_id and channel_id.
            db.execSQL("CREATE INDEX epg_sync_eviction ON epg_sync(protocol,kind,fetched_ms,access_id,channel_id)")
        }

        private fun addFullGuideSchema(db: SQLiteDatabase) {
            // Catchup fields may be null. When set, the flag must be 0 or 1, the days 0 to 365,
            // and the expiry positive.
            db.execSQL("ALTER TABLE epg_channels ADD COLUMN has_catchup INTEGER CHECK(has_catchup IS NULL OR has_catchup IN (0,1))")
            db.execSQL("ALTER TABLE epg_channels ADD COLUMN catchup_days INTEGER CHECK(catchup_days IS NULL OR catchup_days BETWEEN 0 AND 365)")
            db.execSQL("ALTER TABLE epg_channels ADD COLUMN catchup_expires_at INTEGER CHECK(catchup_expires_at IS NULL OR catchup_expires_at>0)")
            db.execSQL("ALTER TABLE epg_sync ADD COLUMN requested_start_ms INTEGER")
            db.execSQL("ALTER TABLE epg_sync ADD COLUMN requested_end_ms INTEGER")
            // past_seconds accepts only 432,000 and 604,800.
            db.execSQL(
                "CREATE TABLE epg_retention(access_id INTEGER NOT NULL,protocol TEXT NOT NULL," +
                    "past_seconds INTEGER NOT NULL CHECK(past_seconds IN (432000,604800))," +
                    "PRIMARY KEY(access_id,protocol))",
            )
        }

        private fun createSources(db: SQLiteDatabase) {
            // There is one source row per scope; the check keeps generations positive.
            db.execSQL(
                "CREATE TABLE epg_sources(access_id INTEGER NOT NULL,protocol TEXT NOT NULL," +
                    "source TEXT NOT NULL,generation INTEGER NOT NULL CHECK(generation>0)," +
                    "PRIMARY KEY(access_id,protocol))",
            )
        }
    }

    companion object {
        const val DATABASE_NAME = "universal_epg.db"
        /**
         * A new version needs a matching onUpgrade step, since onUpgrade rejects any version it
         * does not know.
         */
        const val SCHEMA_VERSION = 5
    }
}
