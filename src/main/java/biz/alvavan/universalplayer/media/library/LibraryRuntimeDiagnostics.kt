/*
 * Formats library load events into single text lines and hands them to a sink, doing nothing
 * unless enabled. Each line starts with the protocol and event names joined by an underscore. It
 * then adds the access id, an optional media kind, a hashed category reference, an optional stage
 * and allowlisted numeric values. Value names not in FIELDS are dropped, and negative values are
 * printed as zero.
 */
package biz.alvavan.universalplayer.media.library

import java.security.MessageDigest

/**
 * Структурированные события library-path: provider page → cache → UI → poster work.
 * Значения принимаются только по allowlist [FIELDS]; категория выводится только
 * в виде усечённого SHA-256 её идентификатора.
 */
class LibraryRuntimeDiagnostics(private val enabled: Boolean = false, private val sink: (String) -> Unit = {}) {
    enum class Event {
        CATEGORIES_REQUEST, CATEGORIES_RESPONSE, PAGE_REQUEST, PAGE_RESPONSE, PAGE_DB_WRITE,
        PAGE_UI_READ, CACHE_COUNTS, LEGACY_EMPTY_REVALIDATION, LOAD_FAILED, NATIVE_BATCH,
        FIRST_GRID_VISIBLE, POSTER_SCHEDULED, PROVIDER_UI_PUBLISH, PERSIST_START, PERSIST_END,
        LIBRARY_OPEN, POSTER_COMPLETE,
    }

    /** Стадии пользовательского load. */
    enum class Stage { CATEGORIES_HTTP, CATEGORIES_DB, CACHE_READ, IDENTITY_RESTORE, PAGE_HTTP, IDENTITY_CAPTURE, PAGE_DB, NATIVE_HTTP, NATIVE_DB }

    fun emit(
        event: Event,
        source: LibrarySource,
        category: LibraryCategory? = null,
        kind: LibraryKind? = category?.kind,
        metrics: Map<String, Long> = emptyMap(),
        stage: Stage? = null,
    ) {
        if (!enabled) return
        val line = buildString {
            append(source.protocol.name).append('_').append(event.name)
            append(" access=").append(source.accessId)
            kind?.let { append(" media=").append(it.name) }
            category?.let {
                val digest = MessageDigest.getInstance("SHA-256").digest(it.id.toByteArray())
                // Only the first 8 digest bytes are kept, printed as 16 lowercase hex characters,
                // so the raw category id never appears in the line.
                append(" category_ref=").append(digest.take(8).joinToString("") { "%02x".format(it) })
            }
            stage?.let { append(" stage=").append(it.name) }
            // Values appear in the map's iteration order, so a LinkedHashMap keeps the caller's
            // order in the output.
            for ((name, value) in metrics) if (name in FIELDS) append(' ').append(name).append('=').append(value.coerceAtLeast(0L))
        }
        runCatching { sink(line) } // ошибки sink игнорируются
    }

    companion object {
        private val FIELDS = setOf(
            "page", "items", "raw_items", "total", "categories", "cached_pages",
            "duration_ms", "http_headers_ms", "body_read_ms", "decode_ms", "json_ms", "framing_ms", "model_ms", "response_bytes",
            "identity_ms", "store_ms", "ui_query_ms", "first_grid_ms",
            "batch", "complete", "poster_jobs", "pending_jobs", "schedule_ms", "prefetch", "publish_ms",
            "artwork_jobs_active", "artwork_jobs_queued", "artwork_ms",
        )
    }
}
