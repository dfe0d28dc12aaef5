/*
 * Validates one page of a Stalker EPG history response and builds the cursor for the next request.
 * The cursor carries the total and page size from the first page, a running item count and one
 * SHA-256 fingerprint per page. These let each call check the new page against earlier ones. Any
 * mismatch throws LiveFailure(INVALID_RESPONSE), after a trace event when a provider date is
 * given.
 */
package biz.alvavan.universalplayer.media.epg

import biz.alvavan.universalplayer.media.live.LiveCancellation
import biz.alvavan.universalplayer.media.live.LiveError
import biz.alvavan.universalplayer.media.live.LiveFailure
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import org.json.JSONObject

object StalkerHistoryPages {
    fun parse(payload: Any,channelId: String,cursor: EpgHistoryCursor,secrets: List<String>,
              cancellation: LiveCancellation,date: LocalDate? = null): EpgHistoryPage {
        // Reports why the page was refused (when tracing a provider date) and fails the request.
        fun reject(reason: String): Nothing {
            if (date != null) {
                cancellation.epgTrace?.emit("history_stop",mapOf("provider_date" to date.toString(),
                    "requested_page" to cursor.nextPage,"reason" to reason,"completed" to false))
            }
            invalid()
        }
        val root = payload as? JSONObject ?: reject("invalid_shape")
        val data = root.optJSONArray("data") ?: reject("invalid_shape")
        // Counts may arrive as strings or numbers; only short non-negative digit runs are accepted.
        fun integer(key: String): Int {
            val value = root.opt(key)
            if (value !is String && value !is Int && value !is Long) reject("invalid_counts")
            // A value such as "0042" passes and becomes 42. Seven or more digits, signs and
            // decimals are rejected.
            return value.toString().takeIf { Regex("[0-9]{1,6}").matches(it) }?.toIntOrNull() ?: reject("invalid_counts")
        }
        val totalItems = integer("total_items")
        val pageItems = integer("max_page_items")
        // These bounds cap a history at 2000 items and 64 pages. A page may hold fewer items than
        // max_page_items, but never more.
        if (totalItems !in 0..2000 || pageItems !in 1..2000 || data.length() > pageItems ||
            cursor.nextPage !in 0..2000 || cursor.observedItems !in 0..2000 ||
            cursor.pageFingerprints.size>=64) reject("invalid_counts")
        // Total and page size must stay as first seen, and a null cursor field means no page has
        // been read yet.
        cursor.totalItems?.let{if (it != totalItems) reject("changing_total")}
        cursor.pageSize?.let{if (it != pageItems) reject("changing_total")}
        val identity = (0 until data.length()).map { index->
            cancellation.throwIfCancelled()
            val item = data.optJSONObject(index) ?: reject("invalid_shape")
            for (key in listOf("ch_id","channel_id")) {
                // An item that names a different channel rejects the whole page, while items
                // lacking both keys pass.
                if (item.has(key) && item.opt(key)?.toString() != channelId) reject("invalid_channel")
            }
            // A missing field becomes an empty slot, so every identity line keeps four fields.
            listOf("id","ch_id","start_timestamp","stop_timestamp").joinToString("|"){item.opt(it)?.toString() ?: ""}
        }
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(identity.joinToString("\n").toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 255) }
        // Empty pages skip the repeat check, because every empty page hashes alike.
        if (data.length()>0 && cursor.pageFingerprints.contains(fingerprint)) reject("repeated_page")
        val observed=cursor.observedItems+data.length()
        // Take 25 total items in pages of 10. After 10 items, a full page brings the count to 20
        // and paging continues, and 5 more reach 25 and finish. Four items instead would leave 24
        // with a short page, so the page is rejected.
        if (observed>totalItems || data.length()==0 && observed<totalItems || data.length()<pageItems && observed<totalItems) {
            cancellation.epgTrace?.let { it.inspectIncompleteHistory(channelId,date,cursor,totalItems,pageItems,data,
                fingerprint,secrets) }
            reject("incomplete_page")
        }
        val terminal=observed==totalItems
        // A cursor at page 0 moves to page 2, and later pages advance by one.
        val nextCursor=EpgHistoryCursor(nextPage=if(cursor.nextPage==0)2 else cursor.nextPage+1,
            totalItems=totalItems,pageSize=pageItems,observedItems=observed,
            pageFingerprints=cursor.pageFingerprints+fingerprint)
        // The wide window keeps every event in range, so events dropped by the parser show up only
        // as dropped_count.
        val events=EpgParsers.stalker(root,channelId,EpgWindow(Instant.EPOCH,Instant.parse("2200-01-01T00:00:00Z")),
            secrets,cancellation)
        if (date != null) {
            cancellation.epgTrace?.emit("history_page",mapOf("provider_date" to date.toString(),
                "requested_page" to cursor.nextPage,"next_page" to nextCursor.nextPage,"total_items" to totalItems,
                "observed_items" to observed,"data_count" to data.length(),"parsed" to events.size,
                "dropped_count" to (data.length()-events.size).coerceAtLeast(0),"completed" to terminal,
                "reason" to if (terminal) "date_complete" else "page_partial"))
        }
        return EpgHistoryPage(events,nextCursor,terminal)
    }

    private fun invalid(): Nothing = throw LiveFailure(LiveError.INVALID_RESPONSE)
}
