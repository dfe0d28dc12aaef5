/*
 * Converts between SQLite rows and library model objects. Cursor readers map fixed column
 * positions into pages, items and metadata, and binding helpers write values into statements and
 * content values. Item queries must select id, category, name and kind in columns 0 to 3, with the
 * eight metadata columns from 4 onward.
 */
package biz.alvavan.universalplayer.media.library

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteStatement

private fun Cursor.textOrNull(index: Int): String? =
    if (isNull(index)) null else getString(index)

internal fun Cursor.longOrNull(index: Int): Long? =
    if (isNull(index)) null else getLong(index)

internal fun Cursor.intOrNull(index: Int): Int? =
    if (isNull(index)) null else getInt(index)

/**
 * Reads columns 0 to 6 by position, and columns 3 to 5 may be NULL. Column 6 becomes true for any
 * non-zero integer, so 1 gives true and 0 gives false.
 */
internal fun Cursor.fetchedPage(): LibraryFetchedPage = LibraryFetchedPage(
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
 * valueOf throws IllegalArgumentException if the stored kind text is not an exact LibraryKind
 * constant name.
 */
internal fun Cursor.item(): LibraryItem = LibraryItem(
    id = getString(0),
    categoryId = getString(1),
    name = getString(2),
    kind = LibraryKind.valueOf(getString(3)),
    metadata = metadata(4),
)

// Null values leave the parameter unbound.
internal fun SQLiteStatement.text(index: Int, value: String?) {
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
