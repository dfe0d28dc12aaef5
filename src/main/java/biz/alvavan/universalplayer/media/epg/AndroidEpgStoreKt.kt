/*
 * Cursor readers that turn SQL NULL into Kotlin null and decode stored integers as Boolean or as
 * an epoch-millisecond Instant. The sync reader builds an EpgSyncState from eight consecutive
 * columns starting at an offset, so a query must select those columns in that order.
 */
@file:JvmName("AndroidEpgStoreKt")

package biz.alvavan.universalplayer.media.epg

import android.database.Cursor
import java.time.Instant

internal fun Cursor.nullableText(index: Int): String? =
    if (isNull(index)) null else getString(index)

/**
 * Only 1 reads as true here, whereas the sync flag accepts any non-zero value.
 */
internal fun Cursor.nullableBoolean(index: Int): Boolean? =
    if (isNull(index)) null else getInt(index) == 1

internal fun Cursor.nullableInt(index: Int): Int? =
    if (isNull(index)) null else getInt(index)

internal fun Cursor.nullableLong(index: Int): Long? =
    if (isNull(index)) null else getLong(index)

internal fun Cursor.nullableInstant(index: Int): Instant? =
    if (isNull(index)) null else Instant.ofEpochMilli(getLong(index))

/** Reads the eight sync-state columns starting at [offset]. */
internal fun Cursor.sync(offset: Int): EpgSyncState =
    EpgSyncState(
        nullableLong(offset),
        nullableInstant(offset + 1),
        nullableInstant(offset + 2),
        getInt(offset + 3),
        getLong(offset + 4),
        nullableInstant(offset + 5),
        nullableInstant(offset + 6),
        getInt(offset + 7) != 0,
    )
