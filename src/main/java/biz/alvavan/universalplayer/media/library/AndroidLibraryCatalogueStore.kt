/*
 * Keeps a per-source media catalogue in SQLite: categories, items, fetched provider pages, sync
 * checkpoints, details, seasons, episodes and sealed private identity records. Every public call
 * passes through storage, which rejects the main looper and turns non-cancellation failures into
 * LibraryStorageFailure, and usually through database, which serializes all access on one lock.
 * Rows are scoped by access id, protocol and fingerprint, and each LibrarySource carries an epoch,
 * so reads and writes first call current and ignore anything from an older fingerprint or epoch.
 * Sync writes are fenced by generations drawn from a per-source counter, and commits from a
 * superseded token are rejected. Private records are sealed with the cipher, outside the lock
 * where the call allows, and stored as blobs under their encoded key.
 */
package biz.alvavan.universalplayer.media.library

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteStatement
import android.os.Looper
import android.util.AtomicFile
import biz.alvavan.universalplayer.api.MediaProtocol
import java.io.File
import java.io.FileNotFoundException
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * The optional timing callback receives measurements only for committed page writes. databaseName
 * must pass the pattern check below, and it also names the key file and the key alias, so two
 * stores with different names share neither data nor keys.
 */
class AndroidLibraryCatalogueStore(
    context: Context,
    databaseName: String = DATABASE_NAME,
    private val timing: ((LibraryStorageTiming) -> Unit)? = null,
) : LibraryCatalogueStore {
    /**
     * Everything lives under a library subdirectory of noBackupFilesDir. The constructor never
     * creates it; writeKeyBytes and database create it on demand.
     */
    private val directory = File(context.noBackupFilesDir, "library")
    /**
     * Only letters, digits, underscore, dot and dash are allowed, ending in .db, so the name
     * cannot carry a path separator. A bad name fails construction with IllegalArgumentException.
     */
    private val databaseFile = File(directory, databaseName).also { require(Regex("[a-zA-Z0-9_.-]+\\.db").matches(databaseName)) }
    /**
     * The helper is given an absolute path, so the database opens inside the library directory and
     * not in the default databases directory.
     */
    private val helper = Helper(context.applicationContext, databaseFile.absolutePath)
    /**
     * The alias combines the package name and the database name, so each database name gets its
     * own wrapping key alias.
     */
    private val wrappingKeys = AndroidLibraryIdentityKeys(keyAlias(context, databaseName))
    /**
     * The data key is stored next to the database as <name>.data-key, and AtomicFile handles it so
     * a write replaces the whole file or nothing.
     */
    private val keyFile = AtomicFile(File(directory, "$databaseName.data-key"))
    /**
     * The cipher gets the wrapping keys and a LibraryDataKeys that loads and stores its bytes only
     * through readKeyBytes and writeKeyBytes.
     */
    private val cipher = LibraryIdentityCipher(
        wrappingKeys,
        LibraryDataKeys(wrappingKeys, ::readKeyBytes, ::writeKeyBytes),
    )
    /**
     * Single monitor taken by database and by close, so helper use and every SQL statement run
     * strictly one at a time across threads.
     */
    private val lock = Any()

    /**
     * Returns null only when the key file does not exist yet. Any other I/O error propagates to
     * the caller.
     */
    private fun readKeyBytes(): ByteArray? = try {
        keyFile.readFully()
    } catch (_: FileNotFoundException) {
        null
    }

    /**
     * Makes sure the directory exists, or fails the check, and then writes through AtomicFile. On
     * any exception the partial write is discarded with failWrite, the previous key file stays
     * intact, and the exception is rethrown.
     */
    private fun writeKeyBytes(bytes: ByteArray) {
        check(directory.isDirectory || directory.mkdirs())
        val file = keyFile.startWrite()
        try {
            file.write(bytes)
            keyFile.finishWrite(file)
        } catch (exception: Exception) {
            keyFile.failWrite(file)
            throw exception
        }
    }

    /**
     * Guards every public operation. The main-thread check runs before the try, so calling on the
     * main looper throws IllegalStateException directly. Inside the block, CancellationException
     * passes through unchanged, and every other Exception, including failed require and check
     * calls, is replaced by a bare LibraryStorageFailure.
     */
    private fun <T> storage(block: () -> T): T {
        check(Looper.myLooper() != Looper.getMainLooper()) { "Library storage requires an IO executor" }
        return try {
            block()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            throw LibraryStorageFailure()
        }
    }

    /** When [measured] is given, it receives the lock wait and the time spent holding the lock, in nanoseconds. */
    private fun <T> database(measured: LongArray? = null, block: (SQLiteDatabase) -> T): T = storage {
        // Wait time is taken before entering the monitor and hold time after it, so measured[0] is
        // pure contention and measured[1] covers the directory check, the database open and the
        // block.
        val waitStarted = if (measured != null) System.nanoTime() else 0L
        synchronized(lock) {
            val lockedAt = if (measured != null) System.nanoTime() else 0L
            if (measured != null) measured[0] = lockedAt - waitStarted
            try {
                // Checked on every call, so a deleted directory is recreated before
                // writableDatabase opens or creates the file. The first open runs onCreate or
                // onUpgrade.
                check(directory.isDirectory || directory.mkdirs())
                block(helper.writableDatabase)
            } finally {
                // Filled in a finally block so hold time is recorded even when the block throws.
                // measuredPageWrite still reports only writes that returned true.
                if (measured != null) measured[1] = System.nanoTime() - lockedAt
            }
        }
    }

    /** Reports timing only for writes that committed; a failing timing callback is ignored. */
    private fun measuredPageWrite(
        started: Long,
        encryptionNanos: Long,
        items: Int,
        privateRecords: Int,
        block: (SQLiteDatabase) -> Boolean,
    ): Boolean {
        // Index 0 receives lock wait and index 1 lock hold, both in nanoseconds, written by
        // database.
        val measured = LongArray(2)
        val written = database(measured, block)
        if (written) {
            // runCatching keeps an exception thrown by the callback from turning an already
            // committed write into a LibraryStorageFailure.
            runCatching {
                // Nanoseconds are divided into fractional milliseconds, for example 2_500_000 ns
                // becomes 2.5. The total is measured from started, which callers take before
                // validation, so it also includes validation and encryption.
                timing?.invoke(
                    LibraryStorageTiming(
                        items,
                        privateRecords,
                        encryptionNanos / 1_000_000.0,
                        measured[0] / 1_000_000.0,
                        measured[1] / 1_000_000.0,
                        (System.nanoTime() - started) / 1_000_000.0,
                    ),
                )
            }
        }
        return written
    }

    /**
     * Marks the transaction successful only when body returns normally. An early
     * return@transaction value is a normal lambda return and commits whatever was written before
     * it. A throw skips setTransactionSuccessful, so endTransaction rolls everything back.
     */
    private fun <T> SQLiteDatabase.transaction(body: () -> T): T {
        beginTransaction()
        try {
            val result = body()
            setTransactionSuccessful()
            return result
        } finally {
            endTransaction()
        }
    }

    /**
     * Positional values for SCOPE, in the order of its three placeholders.
     */
    private fun args(source: LibrarySource): Array<String> =
        arrayOf(source.accessId.toString(), source.protocol.name, source.fingerprint)

    /**
     * Same three owner columns as SCOPE, as ContentValues for inserts.
     */
    private fun scopeValues(source: LibrarySource): ContentValues = ContentValues().apply {
        put("access_id", source.accessId); put("protocol", source.protocol.name); put("fingerprint", source.fingerprint)
    }

    /**
     * categoryArgs and itemArgs extend args in step with CATEGORY_SCOPE and ITEM_SCOPE, so their
     * order must keep matching those strings.
     */
    private fun categoryArgs(source: LibrarySource, kind: LibraryKind, categoryId: String): Array<String> =
        args(source) + arrayOf(kind.name, categoryId)

    private fun itemArgs(source: LibrarySource, item: LibraryItem): Array<String> =
        categoryArgs(source, item.kind, item.categoryId) + item.id

    /**
     * Owner columns for a child row of an item: source scope, kind, category id and item id.
     */
    private fun itemValues(source: LibrarySource, item: LibraryItem): ContentValues = scopeValues(source).apply {
        put("kind", item.kind.name)
        put("category_id", item.categoryId); put("item_id", item.id)
    }

    /**
     * Looks up the source row by access id and protocol, its primary key. Then both fingerprint
     * and epoch must match, and a missing row gives false. Example: a source read with epoch 3
     * stops being current once clearMediaCache raises the stored epoch to 4.
     */
    private fun SQLiteDatabase.current(source: LibrarySource): Boolean = rawQuery(
        "SELECT fingerprint,epoch FROM library_sources WHERE access_id=? AND protocol=?",
        arrayOf(source.accessId.toString(), source.protocol.name),
    ).use { row ->
        // Rows belong to the source only while both its fingerprint and its epoch are unchanged.
        row.moveToFirst() && row.getString(0) == source.fingerprint && row.getLong(1) == source.epoch
    }

    /**
     * CONFLICT_REPLACE swaps out the whole row on a primary-key clash, so columns not in values
     * fall back to their defaults. An insert error returns -1, the check throws, and the
     * surrounding transaction rolls back.
     */
    private fun SQLiteDatabase.insert(table: String, values: ContentValues) {
        check(insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L)
    }

    /**
     * Reads and increments the counter on the source row. One counter serves every category run
     * and item sync of the source, so each new token gets a generation no earlier token of the
     * same counter had. The source row must exist, and addExact throws on overflow instead of
     * wrapping.
     */
    private fun SQLiteDatabase.nextGeneration(source: LibrarySource): Long {
        val generation = rawQuery(
            "SELECT counter FROM library_sources WHERE access_id=? AND protocol=?",
            arrayOf(source.accessId.toString(), source.protocol.name),
        ).use { row -> check(row.moveToFirst()); Math.addExact(row.getLong(0), 1L) }
        update(
            "library_sources",
            ContentValues().apply { put("counter", generation) },
            "access_id=? AND protocol=?",
            arrayOf(source.accessId.toString(), source.protocol.name),
        )
        return generation
    }

    /**
     * Returns the stored epoch unchanged when the fingerprint matches. Otherwise it deletes all
     * data rows for this access id and protocol, whatever their fingerprint, and replaces the
     * source row with the epoch one higher, or 1 when no row existed. Example: stored fingerprint
     * A with epoch 2, called with B, gives B with epoch 3.
     */
    override fun prepareSource(accessId: Long, protocol: MediaProtocol, fingerprint: String): LibrarySource =
        database { database ->
            val preview = LibrarySource(accessId, protocol, fingerprint, epoch = 1)
            database.transaction {
                // The scope leaves out fingerprint on purpose, so the delete below also removes
                // rows written under older fingerprints.
                val scope = arrayOf(accessId.toString(), protocol.name)
                val current = database.rawQuery(
                    "SELECT fingerprint,epoch FROM library_sources WHERE access_id=? AND protocol=?",
                    scope,
                ).use { row -> if (row.moveToFirst()) row.getString(0) to row.getLong(1) else null }
                if (current != null && current.first == fingerprint) {
                    LibrarySource(accessId, protocol, fingerprint, current.second)
                } else {
                    // The epoch only grows, which keeps the table's epoch>0 check satisfied and
                    // makes old LibrarySource values stop matching.
                    val source = LibrarySource(accessId, protocol, fingerprint, Math.addExact(current?.second ?: 0L, 1L))
                    DATA_TABLES.forEach { table ->
                        database.delete(table, "access_id=? AND protocol=?", scope)
                    }
                    // The replacing insert sets no counter, so the counter restarts at its default
                    // of 0 whenever the fingerprint changes. This happens together with deleting
                    // every data row.
                    database.insert("library_sources", scopeValues(source).apply { put("epoch", source.epoch) })
                    source
                }
            }
        }

    /**
     * Checks under the lock only; the answer can change as soon as the lock is released.
     */
    override fun isCurrent(source: LibrarySource): Boolean = database { database -> database.current(source) }

    /**
     * A non-positive accessId fails the require inside database and reaches the caller as
     * LibraryStorageFailure. Rows of every protocol under the access are removed.
     */
    override fun removeAccess(accessId: Long) = database { database ->
        require(accessId > 0)
        database.transaction {
            // Drops every cached row of the access and bumps the epoch so outstanding tokens stop matching.
            DATA_TABLES.forEach { table ->
                database.delete(table, "access_id=?", arrayOf(accessId.toString()))
            }
            // Source rows are kept and their epoch raised, not deleted, so the epoch keeps rising
            // and any LibrarySource handed out earlier never matches again.
            database.execSQL("UPDATE library_sources SET fingerprint='',epoch=epoch+1 WHERE access_id=?", arrayOf(accessId))
        }
    }

    /**
     * Deletes the rows of every table for all sources in one transaction.
     */
    override fun clearMediaCache() = database { database ->
        database.transaction {
            // All rows are disposable; bumping the epoch invalidates every outstanding token.
            DATA_TABLES.asReversed().forEach { table -> database.delete(table, null, null) }
            // Only the epoch changes. Fingerprint and counter stay, so prepareSource with the same
            // fingerprint returns the new epoch and generations keep counting upward.
            database.execSQL("UPDATE library_sources SET epoch=epoch+1")
        }
    }

    /**
     * Counts span all sources and epochs without a current check. The literals compare against
     * stored enum names, so they must stay equal to the LibraryKind and MediaProtocol names
     * written by the rest of this store.
     */
    override fun mediaCacheStats(): LibraryMediaCacheStats = database { database ->
        LibraryMediaCacheStats(
            items(database, "kind='MOVIES'"),
            items(database, "kind='SERIES'"),
            rows(database, "SELECT COUNT(*) FROM library_episodes"),
            rows(database, "SELECT COUNT(*) FROM library_pages WHERE protocol='STALKER'"),
            items(database, "protocol='XTREAM'"),
        )
    }

    /**
     * For single-row aggregate queries such as COUNT(*), which always return exactly one row.
     */
    private fun rows(database: SQLiteDatabase, sql: String): Long = database.rawQuery(sql, null).use { row ->
        row.moveToFirst()
        row.getLong(0)
    }

    /**
     * Groups by scope, kind and item id, so an item filed under several categories counts once.
     * Example: item 7 in categories a and b contributes 1. The predicate is pasted into the SQL
     * text, and the callers here pass only constants.
     */
    private fun items(database: SQLiteDatabase, predicate: String): Long = rows(
        database,
        "SELECT COUNT(*) FROM (" +
            "SELECT 1 FROM library_items WHERE $predicate " +
            "GROUP BY access_id,protocol,fingerprint,kind,item_id" +
            ")",
    )

    /**
     * A stale source yields an empty list, not an error. The 4000-row limit matches the most
     * categories saveCategories accepts.
     */
    override fun categories(source: LibrarySource, kind: LibraryKind): List<LibraryCategory> = database { database ->
        if (!database.current(source)) return@database emptyList()
        database.rawQuery(
            "SELECT category_id,name FROM library_categories WHERE $SCOPE AND kind=? " +
                "ORDER BY ordinal,category_id LIMIT 4000",
            args(source) + kind.name,
        ).use { rows -> buildList { while (rows.moveToNext()) add(LibraryCategory(rows.getString(0), rows.getString(1), kind)) } }
    }

    /**
     * Takes a fresh generation and records it as the only live run for this source and kind,
     * because the run's primary key makes the insert replace the previous run. Earlier tokens for
     * the kind therefore stop matching in saveCategories. A stale source fails the check and
     * reaches the caller as LibraryStorageFailure.
     */
    override fun beginCategorySync(source: LibrarySource, kind: LibraryKind): LibraryCategorySyncToken = database { database ->
        database.transaction {
            check(database.current(source))
            val generation = database.nextGeneration(source)
            database.insert(
                "library_category_runs",
                scopeValues(source).apply {
                    put("kind", kind.name)
                    put("generation", generation)
                },
            )
            LibraryCategorySyncToken(source, kind, generation)
        }
    }

    /**
     * Replaces the category list for one run. It first validates, then confirms the source and the
     * run generation are still current, inserts categories, writes private records, deletes
     * categories from other runs, and finally deletes every dependent row whose category is gone.
     * It returns false, with nothing written, when the source or run is stale.
     */
    override fun saveCategories(
        token: LibraryCategorySyncToken,
        categories: List<LibraryCategory>,
        privateRecords: Map<LibraryPrivateRecordKey, LibraryPrivateIdentity>,
        nowMillis: Long,
    ): Boolean = storage {
        // Sealing happens before the lock is taken, so encryption time does not hold up other
        // store calls. The key checks below run only afterwards, inside database.
        val encrypted = encryptPrivate(token.source, privateRecords)
        database { database ->
            require(categories.size <= LibraryStoreLimits.MAX_CATEGORIES)
            categories.forEach {
                LibraryStoreLimits.id(it.id)
                require(it.kind == token.kind && it.name.length <= 1024)
            }
            val kept = categories.map { it.id }.toHashSet()
            privateRecords.keys.forEach {
                // && binds tighter than ||. A key is accepted when it is an artwork record, or a
                // CATEGORY record of this kind whose category is in the new list.
                require(it.type == LibraryRecordType.ARTWORK || it.kind == token.kind && it.type == LibraryRecordType.CATEGORY && it.categoryId in kept)
            }
            database.transaction {
                if (!database.current(token.source)) return@transaction false
                val current = database.rawQuery(
                    "SELECT generation FROM library_category_runs WHERE $SCOPE AND kind=?",
                    args(token.source) + token.kind.name,
                ).use { row -> row.moveToFirst() && row.getLong(0) == token.generation }
                if (!current) return@transaction false
                // distinctBy keeps the first occurrence of an id, and ordinals are positions in
                // the deduplicated list. Example: ids [a,b,a,c] store a=0, b=1, c=2.
                categories.distinctBy { it.id }.forEachIndexed { ordinal, category ->
                    database.insert(
                        "library_categories",
                        scopeValues(token.source).apply {
                            put("kind", token.kind.name)
                            put("category_id", category.id)
                            put("name", category.name)
                            put("ordinal", ordinal)
                            // Tagging rows with the run's generation lets the delete below remove
                            // categories kept from earlier runs but missing from this list.
                            put("generation", token.generation)
                            put("last_seen_ms", nowMillis)
                        },
                    )
                }
                database.writeEncryptedPrivate(token.source, encrypted)
                // Removes categories of older runs first; the cascade that follows then deletes
                // dependent rows whose category no longer exists. Rows with an empty category id
                // and SEARCH_ITEM private records are left alone by that cascade.
                database.delete(
                    "library_categories",
                    "$SCOPE AND kind=? AND generation<>?",
                    args(token.source) + arrayOf(token.kind.name, token.generation.toString()),
                )
                // Drop every row whose category is gone from this run; search discoveries are kept.
                listOf("library_items", "library_sync", "library_pages", "library_details", "library_seasons", "library_episodes", "library_hierarchy", "library_private").forEach { table ->
                    database.delete(
                        table,
                        "$SCOPE AND kind=? AND category_id<>''" +
                            (if (table == "library_private") " AND type<>'SEARCH_ITEM'" else "") + " AND NOT EXISTS (" +
                            "SELECT 1 FROM library_categories c WHERE c.access_id=$table.access_id " +
                            "AND c.protocol=$table.protocol AND c.fingerprint=$table.fingerprint AND c.kind=$table.kind " +
                            "AND c.category_id=$table.category_id)",
                        args(token.source) + token.kind.name,
                    )
                }
                // Reached only after every insert and delete succeeded, so the transaction
                // commits.
                true
            }
        }
    }

    /**
     * A stale source counts as 0 instead of failing.
     */
    override fun count(source: LibrarySource, kind: LibraryKind, categoryId: String?): Int = database { database ->
        if (database.current(source)) database.count(source, kind, categoryId) else 0
    }

    /**
     * Without a category it counts distinct item ids across every category of the kind. With one
     * it counts rows, since item ids are unique within a category by primary key. Example: an item
     * filed in two categories adds 1 to the kind total and 1 to each category.
     */
    private fun SQLiteDatabase.count(source: LibrarySource, kind: LibraryKind, categoryId: String?): Int {
        val distinct = categoryId == null
        val countExpression = if (distinct) "COUNT(DISTINCT item_id)" else "COUNT(*)"
        val category = if (categoryId == null) "" else " AND category_id=?"
        return rawQuery(
            "SELECT $countExpression FROM library_items WHERE $SCOPE AND kind=?$category",
            args(source) + kind.name + (if (categoryId == null) emptyArray() else arrayOf(categoryId)),
        ).use { row -> row.moveToFirst(); row.getInt(0) }
    }

    /**
     * offset must be non-negative and limit between 1 and 200. The page and the total are read in
     * one transaction so they agree. Items are ordered by ordinal, then item id, and a stale
     * source gives an empty window with total 0.
     */
    override fun window(source: LibrarySource, kind: LibraryKind, categoryId: String, offset: Int, limit: Int): LibraryWindow =
        database { database ->
            require(offset >= 0 && limit in 1..LibraryStoreLimits.MAX_WINDOW)
            LibraryStoreLimits.id(categoryId)
            if (!database.current(source)) return@database LibraryWindow(emptyList(), 0, offset)
            database.transaction {
                val items = database.rawQuery(
                    "SELECT $ITEM_FIELDS FROM library_items WHERE $CATEGORY_SCOPE " +
                        "ORDER BY ordinal,item_id LIMIT ? OFFSET ?",
                    categoryArgs(source, kind, categoryId) + arrayOf(limit.toString(), offset.toString()),
                ).use { rows -> buildList { while (rows.moveToNext()) add(item(rows)) } }
                LibraryWindow(items, database.count(source, kind, categoryId), offset)
            }
        }

    /**
     * Returns the zero-based index of the item in the window order, by counting the rows that sort
     * before it on (ordinal, item_id). Example: x at ordinal 0, a and b both at ordinal 1, so b is
     * at 2. Returns null when the item or the source is gone.
     */
    override fun positionOf(source: LibrarySource, kind: LibraryKind, categoryId: String, itemId: String): Int? =
        database { database ->
            LibraryStoreLimits.id(categoryId)
            LibraryStoreLimits.id(itemId)
            if (!database.current(source)) return@database null
            database.transaction {
                val scope = categoryArgs(source, kind, categoryId)
                val position = database.rawQuery(
                    "SELECT ordinal FROM library_items WHERE $ITEM_SCOPE",
                    scope + itemId,
                ).use { rows -> if (rows.moveToFirst()) rows.getLong(0) else null } ?: return@transaction null
                database.rawQuery(
                    "SELECT COUNT(*) FROM library_items WHERE $CATEGORY_SCOPE " +
                        "AND (ordinal<? OR (ordinal=? AND item_id<?))",
                    scope + arrayOf(position.toString(), position.toString(), itemId),
                ).use { rows -> rows.moveToFirst(); rows.getInt(0) }
            }
        }

    /**
     * Matches a substring of the lowercased name with instr, using the same Locale.ROOT
     * lowercasing that insertItem applies to search_name. The NOT EXISTS clause keeps only the
     * matching row with the smallest category id for each item, so an item filed in several
     * categories appears once. A query longer than 80 characters fails the require, and a blank
     * query returns empty.
     */
    override fun search(source: LibrarySource, query: String, kind: LibraryKind?, limit: Int): List<LibraryItem> = database { database ->
        require(query.length <= LibraryStoreLimits.MAX_QUERY && limit in 1..LibraryStoreLimits.MAX_SEARCH)
        val normalized = query.trim().lowercase(Locale.ROOT)
        if (normalized.isEmpty() || !database.current(source)) return@database emptyList()
        val scope = if (kind == null) "" else " AND kind=?"
        val extra = if (kind == null) emptyArray() else arrayOf(kind.name)
        database.rawQuery(
            "SELECT $ITEM_FIELDS FROM library_items WHERE $SCOPE$scope " +
                "AND instr(search_name,?)>0 AND NOT EXISTS (" +
                "SELECT 1 FROM library_items duplicate WHERE duplicate.access_id=library_items.access_id " +
                "AND duplicate.protocol=library_items.protocol AND duplicate.fingerprint=library_items.fingerprint " +
                "AND duplicate.kind=library_items.kind AND duplicate.item_id=library_items.item_id " +
                "AND duplicate.category_id<library_items.category_id " +
                "AND instr(duplicate.search_name,?)>0) " +
                "ORDER BY search_name,item_id,category_id LIMIT ?",
            args(source) + extra + arrayOf(normalized, normalized, limit.toString()),
        ).use { rows -> buildList { while (rows.moveToNext()) add(item(rows)) } }
    }

    /**
     * Returns null both for a stale source and for an unknown item.
     */
    override fun item(source: LibrarySource, kind: LibraryKind, categoryId: String, itemId: String): LibraryItem? = database { database ->
        if (database.current(source)) database.readItem(source, kind, categoryId, itemId) else null
    }

    /**
     * Keyset pagination: pass the category and item id of the last row returned to get the rows
     * after it in (category_id, item_id) order. Only year and artwork key are read, and the other
     * metadata fields take LibraryMetadata's defaults.
     */
    override fun searchProjection(
        source: LibrarySource,
        kind: LibraryKind,
        afterCategoryId: String,
        afterItemId: String,
        limit: Int,
    ): List<LibraryItem> = database { database ->
        require(limit in 1..200)
        if (!database.current(source)) return@database emptyList()
        database.rawQuery(
            "SELECT item_id,name,category_id,year,artwork_key FROM library_items " +
                "WHERE $SCOPE AND kind=? AND (category_id,item_id)>(?,?) " +
                "ORDER BY category_id,item_id LIMIT ?",
            args(source) + arrayOf(kind.name, afterCategoryId, afterItemId, limit.toString()),
        ).use { rows ->
            buildList {
                while (rows.moveToNext()) add(
                    LibraryItem(
                        id = rows.getString(0),
                        name = rows.getString(1),
                        categoryId = rows.getString(2),
                        kind = kind,
                        metadata = LibraryMetadata(
                            year = if (rows.isNull(3)) null else rows.getString(3),
                            artworkKey = if (rows.isNull(4)) null else rows.getString(4),
                        ),
                    ),
                )
            }
        }
    }

    /**
     * Joins the epoch with the row count and the sums of generation, rows_seen and updated_ms over
     * the sync rows of this kind. Example: epoch 3 and two rows with generations 5 and 9 start
     * "3:2:14:...". Any begin, commit or merge that rewrites a sync row changes at least one part.
     */
    override fun searchProjectionStamp(source: LibrarySource, kind: LibraryKind): String? = database { database ->
        if (!database.current(source)) return@database null
        val stamp = database.rawQuery(
            "SELECT COUNT(*),COALESCE(SUM(generation),0),COALESCE(SUM(rows_seen),0),COALESCE(SUM(updated_ms),0) " +
                "FROM library_sync WHERE $SCOPE AND kind=?",
            args(source) + kind.name,
        ).use { rows -> rows.moveToFirst(); "${rows.getLong(0)}:${rows.getLong(1)}:${rows.getLong(2)}:${rows.getLong(3)}" }
        "${source.epoch}:$stamp"
    }

    /**
     * Stores items found by search, which may span several categories. Validation runs inside
     * storage, so failures still reach the caller as LibraryStorageFailure. Private keys must be
     * artwork, or SEARCH_ITEM records that match one of the given items.
     */
    override fun saveSearchDiscovery(
        source: LibrarySource,
        items: List<LibraryItem>,
        privateRecords: Map<LibraryPrivateRecordKey, LibraryPrivateIdentity>,
        nowMillis: Long,
    ): Boolean = storage {
        require(items.size <= 100)
        LibraryStoreLimits.page(items)
        privateRecords.keys.forEach { key ->
            if (key.type == LibraryRecordType.ARTWORK) return@forEach
            require(
                key.type == LibraryRecordType.SEARCH_ITEM && items.any {
                    it.kind == key.kind && it.categoryId == key.categoryId && it.id == key.itemId
                },
            )
        }
        val encrypted = encryptPrivate(source, privateRecords)
        database { database ->
            database.transaction {
                if (!database.current(source)) return@transaction false
                database.compileStatement(INSERT_ITEM).use { statement ->
                    items.forEach { item ->
                        // Items already stored by a provider sync are kept as they are; discoveries sort after them.
                        if (database.readItem(source, item.kind, item.categoryId, item.id) == null) {
                            // Generation 0 never equals a generation from nextGeneration, which
                            // starts at 1, so a completing commitPage in the same category deletes
                            // these rows. Long.MAX_VALUE / 2 sorts after every ordinal a sync
                            // assigns and leaves room for mergePage's MAX(ordinal)+1.
                            statement.insertItem(
                                source,
                                item,
                                ordinal = Long.MAX_VALUE / 2,
                                generation = 0,
                                now = nowMillis,
                            )
                        }
                    }
                }
                // Private records are written even when every item already existed.
                database.writeEncryptedPrivate(source, encrypted)
                true
            }
        }
    }

    /**
     * Exact lookup by full primary key; used to confirm an item still exists before writing
     * details or seasons.
     */
    private fun SQLiteDatabase.readItem(source: LibrarySource, kind: LibraryKind, categoryId: String, itemId: String): LibraryItem? =
        rawQuery(
            "SELECT $ITEM_FIELDS FROM library_items WHERE $ITEM_SCOPE",
            categoryArgs(source, kind, categoryId) + itemId,
        ).use { rows -> if (rows.moveToFirst()) item(rows) else null }

    /**
     * The stored opaque value is decrypted as part of reading the state.
     */
    override fun syncState(source: LibrarySource, category: LibraryCategory): LibrarySyncState? = database { database ->
        if (database.current(source)) database.readSync(source, category) else null
    }

    /**
     * providerPage must be non-negative. A stale source or a page never fetched gives null.
     */
    override fun fetchedPage(source: LibrarySource, category: LibraryCategory, providerPage: Int): LibraryFetchedPage? = database { database ->
        require(providerPage >= 0)
        if (!database.current(source)) return@database null
        database.rawQuery(
            "SELECT $PAGE_FIELDS FROM library_pages WHERE $CATEGORY_SCOPE AND provider_page=?",
            categoryArgs(source, category.kind, category.id) + providerPage.toString(),
        ).use { rows -> if (rows.moveToFirst()) rows.fetchedPage() else null }
    }

    /**
     * Ordered by provider page, at most 10000 rows.
     */
    override fun fetchedPages(source: LibrarySource, category: LibraryCategory): List<LibraryFetchedPage> = database { database ->
        if (!database.current(source)) return@database emptyList()
        database.rawQuery(
            "SELECT $PAGE_FIELDS FROM library_pages WHERE $CATEGORY_SCOPE " +
                "ORDER BY provider_page LIMIT 10000",
            categoryArgs(source, category.kind, category.id),
        ).use { rows -> buildList { while (rows.moveToNext()) add(rows.fetchedPage()) } }
    }

    /**
     * One row per provider page, replaced when the page is fetched again. It is tagged with the
     * token's generation, so a completing commitPage removes page rows from other generations.
     */
    private fun SQLiteDatabase.writeFetchedPage(token: LibrarySyncToken, page: LibraryFetchedPage) {
        insert(
            "library_pages",
            scopeValues(token.source).apply {
                put("kind", token.category.kind.name); put("category_id", token.category.id); put("generation", token.generation)
                put("provider_page", page.providerPage); put("fetched_ms", page.fetchedAtMillis); put("item_count", page.itemCount)
                put("provider_total", page.providerTotal); put("max_page_items", page.providerMaxPageItems)
                put("next_page", page.nextPage); put("complete", if (page.complete) 1 else 0)
            },
        )
    }

    /**
     * The opaque blob is opened with the category's checkpoint key. A null from cipher.open leaves
     * opaque null instead of failing the read.
     */
    private fun SQLiteDatabase.readSync(source: LibrarySource, category: LibraryCategory): LibrarySyncState? =
        rawQuery(
            "SELECT generation,next_page,rows_seen,complete,updated_ms,completed_ms,provider_total,opaque FROM library_sync WHERE $CATEGORY_SCOPE",
            categoryArgs(source, category.kind, category.id),
        ).use { rows ->
            if (!rows.moveToFirst()) null else LibrarySyncState(
                token = LibrarySyncToken(source, category, rows.getLong(0)),
                nextPage = rows.getInt(1),
                rowsSeen = rows.getLong(2),
                complete = rows.getInt(3) != 0,
                updatedAtMillis = rows.getLong(4),
                completedAtMillis = rows.longOrNull(5),
                providerTotal = rows.longOrNull(6),
                opaque = if (rows.isNull(7)) null else cipher.open(source, checkpointKey(category), rows.getBlob(7)),
            )
        }

    /**
     * With resume, an unfinished checkpoint is returned as it is. Otherwise a new generation
     * starts at page 0 with rowsSeen 0 and keeps the previous completedAtMillis, while
     * providerTotal and opaque take the constructor's defaults. Existing items are not deleted
     * here; only a completing commitPage of the new generation removes the old ones.
     */
    override fun beginSync(
        source: LibrarySource,
        category: LibraryCategory,
        resume: Boolean,
        nowMillis: Long,
    ): LibrarySyncState = database { database ->
        database.transaction {
            // A stale source fails this check, which rolls back the transaction and reaches the
            // caller as LibraryStorageFailure.
            check(database.current(source))
            LibraryStoreLimits.id(category.id)
            val existing = database.readSync(source, category)
            if (resume && existing != null && !existing.complete) return@transaction existing
            val token = LibrarySyncToken(source, category, database.nextGeneration(source))
            val state = LibrarySyncState(
                token = token,
                nextPage = 0,
                rowsSeen = 0,
                complete = false,
                updatedAtMillis = nowMillis,
                completedAtMillis = existing?.completedAtMillis,
            )
            database.writeSync(state)
            state
        }
    }

    /**
     * By default the opaque value is sealed here, while the lock is held. commitPage passes a
     * value sealed outside the lock, while beginSync and mergePage use the default.
     */
    private fun SQLiteDatabase.writeSync(
        state: LibrarySyncState,
        encryptedOpaque: ByteArray? = state.opaque?.let { cipher.seal(state.token.source, checkpointKey(state.token.category), it) },
    ) {
        insert(
            "library_sync",
            scopeValues(state.token.source).apply {
                put("kind", state.token.category.kind.name); put("category_id", state.token.category.id)
                put("generation", state.token.generation); put("next_page", state.nextPage); put("rows_seen", state.rowsSeen)
                put("complete", if (state.complete) 1 else 0); put("updated_ms", state.updatedAtMillis)
                put("completed_ms", state.completedAtMillis); put("provider_total", state.providerTotal)
                put("opaque", encryptedOpaque)
            },
        )
    }

    /**
     * Writes one page of a sequential sync. It checks the token against the stored generation, the
     * expected page and the incomplete flag both before and inside the write transaction. New
     * items get ordinals that continue from rowsSeen. The final page, with nextPage null, deletes
     * items and pages of other generations, prunes orphaned child rows and marks the checkpoint
     * complete.
     */
    override fun commitPage(
        token: LibrarySyncToken,
        expectedPage: Int,
        items: List<LibraryItem>,
        nextPage: Int?,
        privateRecords: Map<LibraryPrivateRecordKey, LibraryPrivateIdentity>,
        opaque: LibraryPrivateIdentity?,
        providerTotal: Long?,
        nowMillis: Long,
        providerMaxPageItems: Int?,
        providerPage: Int,
        rawItemCount: Int,
    ): Boolean = storage {
        val started = System.nanoTime()
        // nextPage must move past expectedPage, and null means this is the last page.
        require(
            items.size <= LibraryStoreLimits.MAX_PAGE && expectedPage >= 0 &&
                (nextPage == null || nextPage > expectedPage) &&
                (providerTotal == null || providerTotal >= 0),
        )
        val measuredPage = LibraryFetchedPage(
            providerPage = providerPage,
            fetchedAtMillis = nowMillis,
            itemCount = rawItemCount,
            providerTotal = providerTotal,
            providerMaxPageItems = providerMaxPageItems,
            nextPage = nextPage,
            complete = nextPage == null,
        )
        LibraryStoreLimits.page(items)
        items.forEach { require(it.kind == token.category.kind && it.categoryId == token.category.id) }
        val itemIds = items.map { it.id }.toHashSet()
        privateRecords.keys.forEach {
            require(
                it.type == LibraryRecordType.ARTWORK ||
                    it.type == LibraryRecordType.ITEM && it.kind == token.category.kind &&
                    it.categoryId == token.category.id && it.itemId in itemIds,
            )
        }
        // Quick check in its own lock hold that skips encryption for stale tokens. The transaction
        // checks everything again, since the checkpoint can move between the two lock holds.
        if (!database { it.current(token.source) && it.matchesCheckpoint(token, expectedPage) }) return@storage false

        // Encryption runs outside the database lock.
        val encryptionStarted = System.nanoTime()
        val encrypted = encryptPrivate(token.source, privateRecords)
        // Only a non-final page seals opaque, because the completed checkpoint stores no opaque
        // value.
        val encryptedOpaque = if (opaque == null || nextPage == null) null else cipher.seal(token.source, checkpointKey(token.category), opaque)
        measuredPageWrite(started, System.nanoTime() - encryptionStarted, items.size, privateRecords.size) { database ->
            database.transaction {
                if (!database.current(token.source)) return@transaction false
                val checkpoint = database.readSync(token.source, token.category) ?: return@transaction false
                // Another commit may have advanced or completed the checkpoint, or a new beginSync
                // may have replaced the generation, since the pre-check.
                if (checkpoint.token.generation != token.generation || checkpoint.complete ||
                    checkpoint.nextPage != expectedPage
                ) {
                    return@transaction false
                }
                // Only rows already stored under this generation keep their ordinal, for example
                // when a page is written again or an id repeats. Rows from older generations get a
                // fresh ordinal.
                val existing = database.itemPositions(token.source, token.category, itemIds, token.generation)
                database.compileStatement(INSERT_ITEM).use { statement ->
                    items.forEachIndexed { offset, item ->
                        val position = existing.getOrPut(item.id) {
                            // Ordinal is rowsSeen plus the item's index in this page. Example:
                            // rowsSeen 40 and 20 new items give ordinals 40 to 59. Items [a,b,a]
                            // from rowsSeen 0 give a=0 and b=1, the second a reuses 0, and ordinal
                            // 2 stays unused.
                            ItemPosition(Math.addExact(checkpoint.rowsSeen, offset.toLong()), token.generation)
                        }
                        // INSERT OR REPLACE overwrites the row in place and moves it to the
                        // token's generation.
                        statement.insertItem(token.source, item, position.ordinal, token.generation, nowMillis)
                    }
                }
                database.writeEncryptedPrivate(token.source, encrypted)
                database.writeFetchedPage(token, measuredPage)
                if (nextPage == null) {
                    val scope = categoryArgs(token.source, token.category.kind, token.category.id) + token.generation.toString()
                    // Removes every item of this category not written in this generation,
                    // including search discoveries stored with generation 0.
                    database.delete("library_items", "$CATEGORY_SCOPE AND generation<>?", scope)
                    database.delete("library_pages", "$CATEGORY_SCOPE AND generation<>?", scope)
                    database.pruneOrphans(token.source, token.category)
                }
                // rowsSeen grows by items.size, counting repeated ids, which keeps the next page's
                // ordinals after every offset used here. Example: 60 plus 20 gives 80. The final
                // page still stores expectedPage+1 and clears opaque.
                database.writeSync(
                    checkpoint.copy(
                        nextPage = nextPage ?: Math.addExact(expectedPage, 1),
                        rowsSeen = Math.addExact(checkpoint.rowsSeen, items.size.toLong()),
                        complete = nextPage == null,
                        updatedAtMillis = nowMillis,
                        completedAtMillis = if (nextPage == null) nowMillis else checkpoint.completedAtMillis,
                        providerTotal = providerTotal ?: checkpoint.providerTotal,
                        opaque = if (nextPage == null) null else opaque,
                    ),
                    encryptedOpaque,
                )
                true
            }
        }
    }

    /**
     * Adds a provider page to a category that already has a sync checkpoint, without advancing
     * that checkpoint or checking page order. New items get ordinals after the current maximum.
     * Existing items keep both ordinal and generation. The page row is tagged with the
     * checkpoint's generation.
     */
    override fun mergePage(
        source: LibrarySource,
        category: LibraryCategory,
        providerPage: Int,
        items: List<LibraryItem>,
        nextPage: Int?,
        privateRecords: Map<LibraryPrivateRecordKey, LibraryPrivateIdentity>,
        providerTotal: Long?,
        providerMaxPageItems: Int?,
        rawItemCount: Int,
        nowMillis: Long,
    ): Boolean = storage {
        val measurementStarted = System.nanoTime()
        val measuredPage = LibraryFetchedPage(
            providerPage = providerPage,
            fetchedAtMillis = nowMillis,
            itemCount = rawItemCount,
            providerTotal = providerTotal,
            providerMaxPageItems = providerMaxPageItems,
            nextPage = nextPage,
            complete = nextPage == null,
        )
        LibraryStoreLimits.page(items)
        items.forEach { require(it.kind == category.kind && it.categoryId == category.id) }
        val kept = items.map { it.id }.toHashSet()
        privateRecords.keys.forEach {
            require(
                it.type == LibraryRecordType.ARTWORK ||
                    it.type == LibraryRecordType.ITEM && it.kind == category.kind &&
                    it.categoryId == category.id && it.itemId in kept,
            )
        }
        // The checkpoint token is snapshotted in its own lock hold. The transaction returns false
        // if the token changed meanwhile, for example through a new beginSync.
        val checkpoint = database { database ->
            if (database.current(source)) database.readSync(source, category)?.token else null
        } ?: return@storage false

        val encryptedStarted = System.nanoTime()
        val encrypted = encryptPrivate(source, privateRecords)
        measuredPageWrite(measurementStarted, System.nanoTime() - encryptedStarted, items.size, privateRecords.size) { database ->
            database.transaction {
                if (!database.current(source)) return@transaction false
                val current = database.readSync(source, category) ?: return@transaction false
                if (current.token != checkpoint) return@transaction false
                // COALESCE yields 0 for a category without synced items. Otherwise it is the
                // highest synced ordinal plus one, for example 59 gives 60. Search discoveries,
                // stored with generation 0, are left out.
                var nextOrdinal = database.rawQuery(
                    "SELECT COALESCE(MAX(ordinal),-1)+1 FROM library_items WHERE $CATEGORY_SCOPE AND generation<>0",
                    categoryArgs(source, category.kind, category.id),
                ).use { rows -> rows.moveToFirst(); rows.getLong(0) }
                // No generation filter: an existing row keeps its stored generation, so a
                // completing commitPage of another generation still deletes it unless that sync
                // writes it again.
                val existing = database.itemPositions(source, category, kept)
                database.compileStatement(INSERT_ITEM).use { statement ->
                    items.forEach { item ->
                        val position = existing.getOrPut(item.id) {
                            ItemPosition(nextOrdinal, current.token.generation).also { nextOrdinal += 1 }
                        }
                        statement.insertItem(source, item, position.ordinal, position.generation, nowMillis)
                    }
                }
                database.writeEncryptedPrivate(source, encrypted)
                database.writeFetchedPage(current.token, measuredPage)
                // The checkpoint is rewritten only when a total arrived or the appended ordinals
                // passed rowsSeen. Example: rowsSeen 60 and nextOrdinal 63 store 63. The default
                // argument reseals the decrypted opaque value.
                if (providerTotal != null || nextOrdinal > current.rowsSeen) {
                    database.writeSync(
                        current.copy(
                            rowsSeen = maxOf(current.rowsSeen, nextOrdinal),
                            providerTotal = providerTotal ?: current.providerTotal,
                        ),
                    )
                }
                true
            }
        }
    }

    /**
     * True only when a checkpoint exists for the category with the token's generation, the
     * expected next page, and complete still 0.
     */
    private fun SQLiteDatabase.matchesCheckpoint(token: LibrarySyncToken, expectedPage: Int): Boolean =
        rawQuery(
            "SELECT generation,next_page,complete FROM library_sync WHERE $CATEGORY_SCOPE",
            categoryArgs(token.source, token.category.kind, token.category.id),
        ).use { rows -> rows.moveToFirst() && rows.getLong(0) == token.generation && rows.getInt(1) == expectedPage && rows.getInt(2) == 0 }

    /**
     * Returns the stored ordinal and generation of each requested id found. A null generation
     * matches any generation. Ids go in chunks of 500, so each query binds the scope values, the
     * optional generation and at most 500 ids. The mutable map lets callers record positions for
     * new ids with getOrPut.
     */
    private fun SQLiteDatabase.itemPositions(
        source: LibrarySource,
        category: LibraryCategory,
        itemIds: Set<String>,
        generation: Long? = null,
    ): MutableMap<String, ItemPosition> {
        val positions = HashMap<String, ItemPosition>(itemIds.size)
        itemIds.chunked(500).forEach { ids ->
            val generationScope = if (generation == null) "" else " AND generation=?"
            val generationArg = listOfNotNull(generation?.toString()).toTypedArray()
            rawQuery(
                "SELECT item_id,ordinal,generation FROM library_items WHERE $CATEGORY_SCOPE$generationScope " +
                    "AND item_id IN (${ids.joinToString(",") { "?" }})",
                categoryArgs(source, category.kind, category.id) + generationArg + ids.toTypedArray(),
            ).use { rows ->
                while (rows.moveToNext()) {
                    positions[rows.getString(0)] = ItemPosition(rows.getLong(1), rows.getLong(2))
                }
            }
        }
        return positions
    }

    /**
     * The statement is reused across items, so clearBindings resets every slot to NULL first.
     * Without it, a null durationSeconds, which is bound only when present, would keep the
     * previous item's value. search_name uses the same Locale.ROOT lowercasing as search.
     */
    private fun SQLiteStatement.insertItem(source: LibrarySource, item: LibraryItem, ordinal: Long, generation: Long, now: Long) {
        clearBindings()
        bindLong(1, source.accessId); bindString(2, source.protocol.name); bindString(3, source.fingerprint)
        bindString(4, item.kind.name); bindString(5, item.categoryId); bindString(6, item.id)
        bindString(7, item.name); bindString(8, item.name.lowercase(Locale.ROOT)); bindLong(9, ordinal); bindLong(10, generation); bindLong(11, now)
        val metadata = item.metadata
        text(12, metadata.plot)
        text(13, metadata.year)
        metadata.durationSeconds?.let { bindLong(14, it) }
        text(15, metadata.rating)
        text(16, metadata.genre)
        text(17, metadata.cast)
        text(18, metadata.director)
        text(19, metadata.artworkKey)
        // A failed insert throws, which rolls back the caller's transaction.
        check(executeInsert() != -1L)
    }

    /**
     * After a category sync completes, deletes the item-level child rows whose item is no longer
     * in the category. Rows with an empty item id are untouched, and SEARCH_ITEM private records
     * are kept.
     */
    private fun SQLiteDatabase.pruneOrphans(source: LibrarySource, category: LibraryCategory) {
        listOf("library_details", "library_seasons", "library_episodes", "library_hierarchy", "library_private").forEach { table ->
            val extra = if (table == "library_private") " AND type<>'SEARCH_ITEM'" else ""
            delete(
                table,
                "$CATEGORY_SCOPE AND item_id<>''$extra AND NOT EXISTS (" +
                    "SELECT 1 FROM library_items i WHERE i.access_id=$table.access_id " +
                    "AND i.protocol=$table.protocol AND i.fingerprint=$table.fingerprint " +
                    "AND i.kind=$table.kind AND i.category_id=$table.category_id " +
                    "AND i.item_id=$table.item_id)",
                categoryArgs(source, category.kind, category.id),
            )
        }
    }

    /**
     * The returned details reuse the caller's item and take only metadata from the row.
     */
    override fun details(source: LibrarySource, item: LibraryItem): LibraryDetails? = database { database ->
        if (!database.current(source)) return@database null
        database.rawQuery("SELECT $METADATA_FIELDS FROM library_details WHERE $ITEM_SCOPE", itemArgs(source, item)).use { rows ->
            if (rows.moveToFirst()) LibraryDetails(item, rows.metadata(0)) else null
        }
    }

    /**
     * Limit checks run inside database, so failures become LibraryStorageFailure. Details are
     * written only while the source is current and the item row exists, and the private records
     * are sealed inside the lock through writePrivate.
     */
    override fun saveDetails(
        source: LibrarySource,
        details: LibraryDetails,
        privateRecords: Map<LibraryPrivateRecordKey, LibraryPrivateIdentity>,
        nowMillis: Long,
    ): Boolean = database { database ->
        LibraryStoreLimits.metadata(details.metadata)
        validateItemPrivate(details.item, privateRecords)
        database.transaction {
            // Details are only stored for an item that is still visible under the current source.
            if (!database.current(source) || database.readItem(source, details.item.kind, details.item.categoryId, details.item.id) == null) {
                return@transaction false
            }
            database.insert(
                "library_details",
                itemValues(source, details.item).apply {
                    metadata(details.metadata)
                    put("updated_ms", nowMillis)
                },
            )
            database.writePrivate(source, privateRecords)
            true
        }
    }

    /**
     * Each key must be an artwork record or belong to this item, at any season or episode depth
     * below it.
     */
    private fun validateItemPrivate(item: LibraryItem, records: Map<LibraryPrivateRecordKey, LibraryPrivateIdentity>) {
        records.keys.forEach {
            require(
                it.type == LibraryRecordType.ARTWORK ||
                    it.kind == item.kind && it.categoryId == item.categoryId && it.itemId == item.id,
            )
        }
    }

    /**
     * A hierarchy row is the marker that a list was saved. Season id "" stands for the series'
     * season list, a real season id for that season's episode list. This lets seasons and episodes
     * return null for never saved, as opposed to an empty list.
     */
    private fun SQLiteDatabase.hierarchyKnown(source: LibrarySource, item: LibraryItem, seasonId: String): Boolean =
        rawQuery(
            "SELECT 1 FROM library_hierarchy WHERE $ITEM_SCOPE AND season_id=?",
            itemArgs(source, item) + seasonId,
        ).use { it.moveToFirst() }

    /**
     * Replaces the marker and refreshes its updated_ms.
     */
    private fun SQLiteDatabase.stampHierarchy(source: LibrarySource, item: LibraryItem, seasonId: String, now: Long) {
        insert("library_hierarchy", itemValues(source, item).apply { put("season_id", seasonId); put("updated_ms", now) })
    }

    /**
     * Null means the season list was never saved or the source is stale. Numbered seasons come
     * first in number order, since number IS NULL sorts false before true, then ordinal, then id.
     */
    override fun seasons(source: LibrarySource, series: LibraryItem): List<LibrarySeason>? = database { database ->
        if (!database.current(source) || !database.hierarchyKnown(source, series, "")) return@database null
        database.rawQuery(
            "SELECT season_id,name,number FROM library_seasons WHERE $ITEM_SCOPE " +
                "ORDER BY number IS NULL,number,ordinal,season_id LIMIT 10000",
            itemArgs(source, series),
        ).use { rows -> buildList { while (rows.moveToNext()) add(LibrarySeason(rows.getString(0), rows.getString(1), rows.intOrNull(2))) } }
    }

    /**
     * Replaces the whole season list of a series and removes episodes, markers and private records
     * of seasons that are gone. Then it stamps the series-level marker. Season numbers must not be
     * negative, and null counts as 0 in that check.
     */
    override fun saveSeasons(
        source: LibrarySource,
        series: LibraryItem,
        seasons: List<LibrarySeason>,
        privateRecords: Map<LibraryPrivateRecordKey, LibraryPrivateIdentity>,
        nowMillis: Long,
    ): Boolean = database { database ->
        require(series.kind == LibraryKind.SERIES && seasons.size <= LibraryStoreLimits.MAX_HIERARCHY)
        seasons.forEach { LibraryStoreLimits.id(it.id); require(it.name.length <= 1024 && (it.number ?: 0) >= 0) }
        validateItemPrivate(series, privateRecords)
        database.transaction {
            // Seasons are only stored while the source is current and the series is still visible.
            if (!database.current(source) || database.readItem(source, series.kind, series.categoryId, series.id) == null) {
                return@transaction false
            }
            // Every old season row is deleted before reinserting, so seasons missing from the new
            // list disappear. Ordinals follow the deduplicated list, keeping the first occurrence
            // of an id.
            database.delete("library_seasons", ITEM_SCOPE, itemArgs(source, series))
            seasons.distinctBy { it.id }.forEachIndexed { ordinal, season ->
                database.insert(
                    "library_seasons",
                    itemValues(source, series).apply {
                        put("season_id", season.id); put("name", season.name); put("number", season.number)
                        put("ordinal", ordinal); put("updated_ms", nowMillis)
                    },
                )
            }
            // season_id<>'' spares the series-level marker and rows not tied to a season, so only
            // rows of seasons no longer listed are removed.
            listOf("library_episodes", "library_hierarchy", "library_private").forEach { table ->
                database.delete(
                    table,
                    "$ITEM_SCOPE AND season_id<>'' AND NOT EXISTS (" +
                        "SELECT 1 FROM library_seasons s WHERE s.access_id=$table.access_id " +
                        "AND s.protocol=$table.protocol AND s.fingerprint=$table.fingerprint AND s.kind=$table.kind " +
                        "AND s.category_id=$table.category_id AND s.item_id=$table.item_id " +
                        "AND s.season_id=$table.season_id)",
                    itemArgs(source, series),
                )
            }
            // The marker is written last, so seasons never reports a list from a transaction that
            // did not complete.
            database.writePrivate(source, privateRecords)
            database.stampHierarchy(source, series, "", nowMillis)
            true
        }
    }

    /**
     * Null means the season's episodes were never saved or the source is stale. Ordering puts
     * numbered episodes first by number, then ordinal, then id, at most 10000 rows.
     */
    override fun episodes(source: LibrarySource, series: LibraryItem, season: LibrarySeason): List<LibraryEpisode>? = database { database ->
        if (!database.current(source) || !database.hierarchyKnown(source, series, season.id)) return@database null
        database.rawQuery(
            "SELECT episode_id,name,season_id,season_number,episode_number,$METADATA_FIELDS " +
                "FROM library_episodes WHERE $ITEM_SCOPE AND season_id=? " +
                "ORDER BY episode_number IS NULL,episode_number,ordinal,episode_id LIMIT 10000",
            itemArgs(source, series) + season.id,
        ).use { rows ->
            buildList {
                while (rows.moveToNext()) add(
                    LibraryEpisode(rows.getString(0), rows.getString(1), rows.getString(2), rows.intOrNull(3), rows.intOrNull(4), rows.metadata(5)),
                )
            }
        }
    }

    /**
     * Replaces the episodes of one season. The season must already exist from saveSeasons, or the
     * call returns false. Stale private records of removed episodes are deleted, and the season's
     * marker is stamped.
     */
    override fun saveEpisodes(
        source: LibrarySource,
        series: LibraryItem,
        season: LibrarySeason,
        episodes: List<LibraryEpisode>,
        privateRecords: Map<LibraryPrivateRecordKey, LibraryPrivateIdentity>,
        nowMillis: Long,
    ): Boolean = database { database ->
        require(series.kind == LibraryKind.SERIES && episodes.size <= LibraryStoreLimits.MAX_HIERARCHY)
        episodes.forEach { episode ->
            LibraryStoreLimits.id(episode.id)
            LibraryStoreLimits.metadata(episode.metadata)
            require(episode.seasonId == season.id && episode.name.length <= 1024 && (episode.episodeNumber ?: 0) >= 0)
        }
        // Sums string lengths in characters, not encoded bytes, of name, plot and cast over all
        // episodes. The total must stay at or below 8388608, or the require fails.
        val retainedBytes = episodes.sumOf {
            val nameBytes = it.name.length.toLong()
            val plotBytes = (it.metadata.plot?.length ?: 0).toLong()
            val castBytes = (it.metadata.cast?.length ?: 0).toLong()
            nameBytes + plotBytes + castBytes
        }
        require(retainedBytes <= 8388608L)
        validateItemPrivate(series, privateRecords)
        database.transaction {
            if (!database.current(source)) return@transaction false
            val seasonValues = itemArgs(source, series) + season.id
            // The season row must already exist. Episodes for a season that saveSeasons removed or
            // never wrote are rejected with false.
            val seasonExists = database.rawQuery(
                "SELECT 1 FROM library_seasons WHERE $ITEM_SCOPE AND season_id=?",
                seasonValues,
            ).use { it.moveToFirst() }
            if (!seasonExists) return@transaction false

            // All episodes of this season are cleared before reinserting, so removed episodes
            // vanish. Ordinals follow the deduplicated list, first occurrence kept.
            database.delete("library_episodes", "$ITEM_SCOPE AND season_id=?", seasonValues)
            episodes.distinctBy { it.id }.forEachIndexed { ordinal, episode ->
                database.insert(
                    "library_episodes",
                    itemValues(source, series).apply {
                        put("season_id", season.id)
                        put("episode_id", episode.id)
                        put("name", episode.name)
                        put("season_number", episode.seasonNumber)
                        put("episode_number", episode.episodeNumber)
                        put("ordinal", ordinal)
                        put("updated_ms", nowMillis)
                        metadata(episode.metadata)
                    },
                )
            }
            // Removes private records of this season whose episode is no longer listed.
            // Season-level rows with an empty episode id stay.
            database.delete(
                "library_private",
                "$ITEM_SCOPE AND season_id=? AND episode_id<>'' " +
                    "AND NOT EXISTS (" +
                    "SELECT 1 FROM library_episodes e WHERE e.access_id=library_private.access_id " +
                    "AND e.protocol=library_private.protocol AND e.fingerprint=library_private.fingerprint " +
                    "AND e.kind=library_private.kind AND e.category_id=library_private.category_id " +
                    "AND e.item_id=library_private.item_id AND e.season_id=library_private.season_id " +
                    "AND e.episode_id=library_private.episode_id)",
                seasonValues,
            )
            database.writePrivate(source, privateRecords)
            // Marks this season's episode list as saved, so episodes returns a list, even an empty
            // one, instead of null.
            database.stampHierarchy(source, series, season.id, nowMillis)
            true
        }
    }

    /**
     * Single-key form of readPrivateBatch; it returns null when the record is missing, cannot be
     * opened, or the source went stale.
     */
    override fun readPrivate(source: LibrarySource, key: LibraryPrivateRecordKey): LibraryPrivateIdentity? =
        readPrivateBatch(source, listOf(key))[key]

    /**
     * Takes at most 500 keys. Rows are read under the lock, decrypted outside it, and the source
     * is checked again afterwards, so identities from an epoch that changed during decryption are
     * dropped. Keys with the same encoded form collapse to one entry, and records that cipher.open
     * cannot open are omitted.
     */
    override fun readPrivateBatch(
        source: LibrarySource,
        keys: List<LibraryPrivateRecordKey>,
    ): Map<LibraryPrivateRecordKey, LibraryPrivateIdentity> = storage {
        require(keys.size <= 500)
        if (keys.isEmpty()) return@storage emptyMap()
        val requested = keys.associateBy { it.encoded() }
        val encrypted = database { database -> database.readPrivateRows(source, requested) }
        val opened = encrypted.mapNotNull { record -> cipher.open(source, record.key, record.ciphertext)?.let { record.key to it } }
            .toMap()
        // Decrypted identities are only returned while the source is still current after opening them.
        if (database { database -> database.current(source) }) opened else emptyMap()
    }

    /**
     * Single-record form of savePrivateBatch.
     */
    override fun savePrivate(source: LibrarySource, key: LibraryPrivateRecordKey, identity: LibraryPrivateIdentity): Boolean =
        savePrivateBatch(source, mapOf(key to identity))

    /**
     * Unlike the other writers, sealing happens inside the lock and the keys are not checked
     * against stored items. Returns false for a stale source.
     */
    override fun savePrivateBatch(
        source: LibrarySource,
        records: Map<LibraryPrivateRecordKey, LibraryPrivateIdentity>,
    ): Boolean = database { database ->
        database.transaction {
            if (!database.current(source)) return@transaction false
            database.writePrivate(source, records)
            true
        }
    }

    /**
     * Returns encrypted rows mapped back to the caller's key objects through their encoded form.
     * The IN list has one placeholder per key, and the caller guarantees at least one.
     */
    private fun SQLiteDatabase.readPrivateRows(source: LibrarySource, keys: Map<String, LibraryPrivateRecordKey>): List<EncryptedPrivate> {
        if (!current(source)) return emptyList()
        return rawQuery(
            "SELECT record_key,ciphertext FROM library_private WHERE $SCOPE " +
                "AND record_key IN (${keys.keys.joinToString(",") { "?" }})",
            args(source) + keys.keys.toTypedArray(),
        ).use { rows -> buildList { while (rows.moveToNext()) add(EncryptedPrivate(keys.getValue(rows.getString(0)), rows.getBlob(1))) } }
    }

    /**
     * Seals inside the caller's lock hold, for paths that do not encrypt in advance.
     */
    private fun SQLiteDatabase.writePrivate(source: LibrarySource, records: Map<LibraryPrivateRecordKey, LibraryPrivateIdentity>) {
        writeEncryptedPrivate(source, encryptPrivate(source, records))
    }

    /**
     * At most 40000 records, with byteCount summing to no more than 16777216. A violation throws
     * IllegalArgumentException, which the enclosing storage turns into LibraryStorageFailure. Each
     * record is sealed together with its own key.
     */
    private fun encryptPrivate(
        source: LibrarySource,
        records: Map<LibraryPrivateRecordKey, LibraryPrivateIdentity>,
    ): List<EncryptedPrivate> {
        require(records.size <= 40000 && records.values.sumOf { it.byteCount.toLong() } <= 16777216L)
        return records.map { (key, value) -> EncryptedPrivate(key, cipher.seal(source, key, value)) }
    }

    /**
     * Rows are keyed by scope plus the encoded key, so writing a record again replaces it. The
     * key's parts are also stored in plain columns, which the cascading deletes elsewhere match
     * on.
     */
    private fun SQLiteDatabase.writeEncryptedPrivate(source: LibrarySource, encrypted: List<EncryptedPrivate>) {
        if (encrypted.isEmpty()) return
        compileStatement(INSERT_PRIVATE).use { statement ->
            encrypted.forEach { (key, ciphertext) ->
                statement.clearBindings()
                statement.bindLong(1, source.accessId); statement.bindString(2, source.protocol.name); statement.bindString(3, source.fingerprint)
                statement.bindString(4, key.encoded()); statement.bindString(5, key.type.name); statement.bindString(6, key.kind.name)
                statement.bindString(7, key.categoryId); statement.bindString(8, key.itemId); statement.bindString(9, key.seasonId)
                statement.bindString(10, key.episodeId); statement.bindString(11, key.artworkKey); statement.bindBlob(12, ciphertext)
                check(statement.executeInsert() != -1L)
            }
        }
    }

    /**
     * Taking the lock means close waits for any running operation to finish first.
     */
    override fun close() {
        synchronized(lock) {
            helper.close()
        }
    }

    /**
     * Write-ahead logging is turned on in init, before the first open.
     */
    private class Helper(context: Context, path: String) : SQLiteOpenHelper(context, path, null, SCHEMA_VERSION) {
        init { setWriteAheadLoggingEnabled(true) }

        override fun onConfigure(database: SQLiteDatabase) {
            // Caps the database file size. A write that would grow past the cap fails, and the
            // store reports it as LibraryStorageFailure.
            database.setMaximumSize(268435456L)
            // Bounds the size the write-ahead log keeps after a checkpoint.
            database.rawQuery("PRAGMA journal_size_limit=8388608", null).use { it.moveToFirst() }
        }

        /**
         * Builds the full current schema. Every data table leads its primary key with access_id,
         * protocol and fingerprint, matching SCOPE and the scoped deletes. The page cache part is
         * shared with onUpgrade.
         */
        override fun onCreate(database: SQLiteDatabase) {
            database.execSQL("CREATE TABLE library_sources(access_id INTEGER NOT NULL,protocol TEXT NOT NULL,fingerprint TEXT NOT NULL,epoch INTEGER NOT NULL CHECK(epoch>0),counter INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(access_id,protocol))")
            database.execSQL("CREATE TABLE library_category_runs(access_id INTEGER NOT NULL,protocol TEXT NOT NULL,fingerprint TEXT NOT NULL,kind TEXT NOT NULL,generation INTEGER NOT NULL,PRIMARY KEY(access_id,protocol,fingerprint,kind))")
            database.execSQL("CREATE TABLE library_categories(access_id INTEGER NOT NULL,protocol TEXT NOT NULL,fingerprint TEXT NOT NULL,kind TEXT NOT NULL,category_id TEXT NOT NULL,name TEXT NOT NULL,ordinal INTEGER NOT NULL,generation INTEGER NOT NULL,last_seen_ms INTEGER NOT NULL,PRIMARY KEY(access_id,protocol,fingerprint,kind,category_id))")
            database.execSQL("CREATE INDEX library_category_order ON library_categories(access_id,protocol,fingerprint,kind,ordinal,category_id)")
            database.execSQL("CREATE TABLE library_sync(access_id INTEGER NOT NULL,protocol TEXT NOT NULL,fingerprint TEXT NOT NULL,kind TEXT NOT NULL,category_id TEXT NOT NULL,generation INTEGER NOT NULL,next_page INTEGER NOT NULL,rows_seen INTEGER NOT NULL,complete INTEGER NOT NULL,updated_ms INTEGER NOT NULL,completed_ms INTEGER,provider_total INTEGER,opaque BLOB,PRIMARY KEY(access_id,protocol,fingerprint,kind,category_id))")
            database.execSQL("CREATE TABLE library_items(access_id INTEGER NOT NULL,protocol TEXT NOT NULL,fingerprint TEXT NOT NULL,kind TEXT NOT NULL,category_id TEXT NOT NULL,item_id TEXT NOT NULL,name TEXT NOT NULL,search_name TEXT NOT NULL,ordinal INTEGER NOT NULL,generation INTEGER NOT NULL,last_seen_ms INTEGER NOT NULL,plot TEXT,year TEXT,duration_seconds INTEGER,rating TEXT,genre TEXT,cast_names TEXT,director TEXT,artwork_key TEXT,PRIMARY KEY(access_id,protocol,fingerprint,kind,category_id,item_id))")
            database.execSQL("CREATE INDEX library_item_window ON library_items(access_id,protocol,fingerprint,kind,category_id,ordinal,item_id)")
            database.execSQL("CREATE INDEX library_item_search ON library_items(access_id,protocol,fingerprint,search_name,item_id,category_id)")
            database.execSQL("CREATE INDEX library_item_generation ON library_items(access_id,protocol,fingerprint,kind,category_id,generation)")
            database.execSQL("CREATE TABLE library_details(access_id INTEGER NOT NULL,protocol TEXT NOT NULL,fingerprint TEXT NOT NULL,kind TEXT NOT NULL,category_id TEXT NOT NULL,item_id TEXT NOT NULL,plot TEXT,year TEXT,duration_seconds INTEGER,rating TEXT,genre TEXT,cast_names TEXT,director TEXT,artwork_key TEXT,updated_ms INTEGER NOT NULL,PRIMARY KEY(access_id,protocol,fingerprint,kind,category_id,item_id))")
            database.execSQL("CREATE TABLE library_seasons(access_id INTEGER NOT NULL,protocol TEXT NOT NULL,fingerprint TEXT NOT NULL,kind TEXT NOT NULL,category_id TEXT NOT NULL,item_id TEXT NOT NULL,season_id TEXT NOT NULL,name TEXT NOT NULL,number INTEGER,ordinal INTEGER NOT NULL,updated_ms INTEGER NOT NULL,PRIMARY KEY(access_id,protocol,fingerprint,kind,category_id,item_id,season_id))")
            database.execSQL("CREATE TABLE library_episodes(access_id INTEGER NOT NULL,protocol TEXT NOT NULL,fingerprint TEXT NOT NULL,kind TEXT NOT NULL,category_id TEXT NOT NULL,item_id TEXT NOT NULL,season_id TEXT NOT NULL,episode_id TEXT NOT NULL,name TEXT NOT NULL,season_number INTEGER,episode_number INTEGER,ordinal INTEGER NOT NULL,updated_ms INTEGER NOT NULL,plot TEXT,year TEXT,duration_seconds INTEGER,rating TEXT,genre TEXT,cast_names TEXT,director TEXT,artwork_key TEXT,PRIMARY KEY(access_id,protocol,fingerprint,kind,category_id,item_id,season_id,episode_id))")
            database.execSQL("CREATE INDEX library_episode_order ON library_episodes(access_id,protocol,fingerprint,kind,category_id,item_id,season_id,episode_number,ordinal)")
            database.execSQL("CREATE TABLE library_hierarchy(access_id INTEGER NOT NULL,protocol TEXT NOT NULL,fingerprint TEXT NOT NULL,kind TEXT NOT NULL,category_id TEXT NOT NULL,item_id TEXT NOT NULL,season_id TEXT NOT NULL,updated_ms INTEGER NOT NULL,PRIMARY KEY(access_id,protocol,fingerprint,kind,category_id,item_id,season_id))")
            database.execSQL("CREATE TABLE library_private(access_id INTEGER NOT NULL,protocol TEXT NOT NULL,fingerprint TEXT NOT NULL,record_key TEXT NOT NULL,type TEXT NOT NULL,kind TEXT NOT NULL,category_id TEXT NOT NULL,item_id TEXT NOT NULL,season_id TEXT NOT NULL,episode_id TEXT NOT NULL,artwork_key TEXT NOT NULL,ciphertext BLOB NOT NULL,PRIMARY KEY(access_id,protocol,fingerprint,record_key))")
            database.execSQL("CREATE INDEX library_private_owner ON library_private(access_id,protocol,fingerprint,kind,category_id,item_id,season_id,episode_id)")
            addPageCache(database)
        }

        private fun addPageCache(database: SQLiteDatabase) {
            // Also adds an index on kind and item id, the lookup shape behind distinct-item
            // counting and the search duplicate check.
            database.execSQL("CREATE TABLE library_pages(access_id INTEGER NOT NULL,protocol TEXT NOT NULL,fingerprint TEXT NOT NULL,kind TEXT NOT NULL,category_id TEXT NOT NULL,provider_page INTEGER NOT NULL,generation INTEGER NOT NULL,fetched_ms INTEGER NOT NULL,item_count INTEGER NOT NULL,provider_total INTEGER,max_page_items INTEGER,next_page INTEGER,complete INTEGER NOT NULL,PRIMARY KEY(access_id,protocol,fingerprint,kind,category_id,provider_page))")
            database.execSQL("CREATE INDEX library_item_identity ON library_items(access_id,protocol,fingerprint,kind,item_id,category_id)")
        }

        override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Only the upgrade from 1 to 2 is handled. Any other pair throws, so opening fails and
            // every call reports LibraryStorageFailure.
            if (oldVersion == 1 && newVersion == 2) addPageCache(database)
            else throw SQLiteException("Library schema migration unavailable")
        }
    }

    /**
     * Where an existing item sits. mergePage reuses both fields, and commitPage reuses only the
     * ordinal.
     */
    private data class ItemPosition(val ordinal: Long, val generation: Long)
    /**
     * Pairs a record key with its sealed bytes, destructured in writeEncryptedPrivate.
     */
    private data class EncryptedPrivate(val key: LibraryPrivateRecordKey, val ciphertext: ByteArray)

    companion object {
        const val DATABASE_NAME = "catalogue.db"
        /**
         * Must move together with the cases onUpgrade handles.
         */
        const val SCHEMA_VERSION = 2

        /**
         * Every table that holds per-source rows. prepareSource, removeAccess and clearMediaCache
         * walk this list, so a data table left out would survive invalidation.
         */
        private val DATA_TABLES = listOf(
            "library_category_runs", "library_categories", "library_sync", "library_pages",
            "library_items", "library_details", "library_seasons", "library_episodes",
            "library_hierarchy", "library_private",
        )

        /**
         * Placeholder order in SCOPE and the scopes built on it must match args, categoryArgs and
         * itemArgs.
         */
        private const val SCOPE = "access_id=? AND protocol=? AND fingerprint=?"
        private const val CATEGORY_SCOPE = "$SCOPE AND kind=? AND category_id=?"
        private const val ITEM_SCOPE = "$CATEGORY_SCOPE AND item_id=?"
        /**
         * Column order read by the metadata cursor helper, and bound in slots 12 to 19 of
         * INSERT_ITEM. The cast column is named cast_names.
         */
        private const val METADATA_FIELDS = "plot,year,duration_seconds,rating,genre,cast_names,director,artwork_key"
        /**
         * The item cursor reader expects columns in exactly this order.
         */
        private const val ITEM_FIELDS = "item_id,name,category_id,kind,$METADATA_FIELDS"
        private const val PAGE_FIELDS = "provider_page,fetched_ms,item_count,provider_total,max_page_items,next_page,complete"

        /**
         * Nineteen placeholders: eleven fixed columns plus the eight metadata fields, matching the
         * bind indexes in insertItem.
         */
        private const val INSERT_ITEM = "INSERT OR REPLACE INTO library_items(access_id,protocol,fingerprint,kind,category_id,item_id,name,search_name,ordinal,generation,last_seen_ms,$METADATA_FIELDS) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
        /**
         * Twelve placeholders, matching the bind indexes in writeEncryptedPrivate.
         */
        private const val INSERT_PRIVATE = "INSERT OR REPLACE INTO library_private(access_id,protocol,fingerprint,record_key,type,kind,category_id,item_id,season_id,episode_id,artwork_key,ciphertext) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)"

        /**
         * Alias of the wrapping key, built from the package name and database name.
         */
        internal fun keyAlias(context: Context, databaseName: String): String =
            "${context.packageName}.library-catalogue.v1.$databaseName"

        /**
         * The key that seals and opens a category's opaque checkpoint value. writeSync, readSync
         * and commitPage must all use it, or stored checkpoints will not open.
         */
        private fun checkpointKey(category: LibraryCategory): LibraryPrivateRecordKey =
            LibraryPrivateRecordKey(LibraryRecordType.CHECKPOINT, category.kind, category.id)
    }
}

// Converts between SQLite rows and library model objects: cursor readers map fixed column positions,
// binding helpers write values into statements and content values.
private fun Cursor.textOrNull(index: Int): String? =
    if (isNull(index)) null else getString(index)

private fun Cursor.longOrNull(index: Int): Long? =
    if (isNull(index)) null else getLong(index)

private fun Cursor.intOrNull(index: Int): Int? =
    if (isNull(index)) null else getInt(index)

/**
 * Reads columns 0 to 6 by position, and columns 3 to 5 may be NULL. Column 6 becomes true for any
 * non-zero integer, so 1 gives true and 0 gives false.
 */
private fun Cursor.fetchedPage(): LibraryFetchedPage = LibraryFetchedPage(
    getInt(0),
    getLong(1),
    getInt(2),
    longOrNull(3),
    intOrNull(4),
    intOrNull(5),
    getInt(6) != 0,
)

private fun Cursor.metadata(offset: Int): LibraryMetadata = LibraryMetadata(
    plot = textOrNull(offset),
    year = textOrNull(offset + 1),
    durationSeconds = longOrNull(offset + 2),
    rating = textOrNull(offset + 3),
    genre = textOrNull(offset + 4),
    cast = textOrNull(offset + 5),
    director = textOrNull(offset + 6),
    artworkKey = textOrNull(offset + 7),
)

/**
 * Reads a row selected with ITEM_FIELDS: id, name, category and kind in columns 0 to 3, metadata
 * from 4 onward. valueOf throws IllegalArgumentException if the stored kind text is not an exact
 * LibraryKind constant name.
 */
private fun item(rows: Cursor): LibraryItem = LibraryItem(
    id = rows.getString(0),
    name = rows.getString(1),
    categoryId = rows.getString(2),
    kind = LibraryKind.valueOf(rows.getString(3)),
    metadata = rows.metadata(4),
)

// Null values leave the parameter unbound.
private fun SQLiteStatement.text(index: Int, value: String?) {
    if (value != null) bindString(index, value)
}

/**
 * Null fields are written as SQL NULL. The cast is stored in the cast_names column.
 */
private fun ContentValues.metadata(value: LibraryMetadata) {
    put("plot", value.plot)
    put("year", value.year)
    put("duration_seconds", value.durationSeconds)
    put("rating", value.rating)
    put("genre", value.genre)
    put("cast_names", value.cast)
    put("director", value.director)
    put("artwork_key", value.artworkKey)
}
