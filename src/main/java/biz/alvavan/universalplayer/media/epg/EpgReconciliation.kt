/*
 * Merges stored programme-guide rows with a new batch, deciding per event which earlier rows it
 * supersedes. merge feeds old rows, then new ones, through a keyed table with slot and id indices.
 * For each event it asks reconcile which candidates are obsolete, deletes them and stores the
 * reconciled event. reconcile only filters, scores and copies, and leaves the deletions to the
 * caller.
 */
package biz.alvavan.universalplayer.media.epg

import java.time.Instant
import kotlin.comparisons.compareBy

/**
 * Per-event reconciliation for rolling EPG snapshots.
 *
 * A previous row of the same channel with the identical title matches the incoming event when:
 *  1. both carry the same `eventId` and their broadcast windows overlap, or
 *  2. both have the identical start and end, and either side has no `eventId` or exactly one
 *     side carries an archive mark.
 *
 * If the incoming event has no archive mark and the matched rows carry more than one distinct
 * `eventId`, nothing is merged. Otherwise every matched row is reported as obsolete so the
 * caller can drop it.
 */
internal object EpgReconciliation {

    data class Result(
        /** The event to store, with description and archive mark filled in from matched rows. */
        val event: EpgEvent,
        /** Previous events to delete. */
        val obsolete: List<EpgEvent>,
    )

    /**
     * [previous] are the candidate events and [incoming] the event to persist. Only events for
     * the incoming channel with the identical title are considered.
     */
    fun reconcile(previous: List<EpgEvent>, incoming: EpgEvent): Result {
        /**
         * A different channel or title never merges, whatever the ids say.
         */
        val sameEvent = previous.filter { it.channelId == incoming.channelId && it.title == incoming.title }

        val replaced = sameEvent.filter { old ->
            when {
                // (1) same event id, overlapping broadcast window.
                old.eventId != null && old.eventId == incoming.eventId &&
                    old.startInstant < incoming.endInstant && incoming.startInstant < old.endInstant
                -> true
                // (2) identical broadcast slot; when both sides carry an id, exactly one side
                //     may carry an archive mark.
                old.startInstant == incoming.startInstant && old.endInstant == incoming.endInstant &&
                    (old.eventId == null || incoming.eventId == null ||
                        (old.markArchive == null) != (incoming.markArchive == null))
                -> true
                else -> false
            }
        }

        // Several distinct ids without an archive mark to decide between them: keep all rows.
        if (incoming.markArchive == null &&
            replaced.filter { it.eventId != null }.map { it.eventId }.distinct().size > 1
        ) {
            // No deletions are reported, so every older row stays beside the incoming one.
            return Result(incoming, emptyList())
        }

        // The richest row (archive mark first, then an id) is the base; the incoming event wins
        // unless the base holds a mark or an id the incoming lacks.
        val base = (replaced + incoming).maxByOrNull { old -> (if (old.markArchive != null) 2 else 0) + (if (old.eventId != null) 1 else 0) }
        /**
         * maxByOrNull keeps the first of equal scores, and matched rows come before incoming, so a
         * tie goes to an old row. base is never null because incoming is in the list. Example: an
         * old row with mark and id scores 3 and an incoming row with only an id scores 1, so the
         * old row becomes base and the first branch picks it.
         */
        val chosen = when {
            base != null && base.markArchive != null && incoming.markArchive == null -> base
            base != null && incoming.eventId == null && base.eventId != null -> base
            else -> incoming
        }
        /**
         * If all descriptions are empty, the result stays empty.
         */
        val desc = if (chosen.description.isNotEmpty()) {
            chosen.description
        } else {
            (replaced + incoming).maxByOrNull { it.description.length }?.description.orEmpty()
        }
        // A missing archive mark is taken from the first matched row with the same id.
        val mark = chosen.markArchive ?: replaced.firstOrNull { it.eventId == chosen.eventId }?.markArchive
        /**
         * When chosen came from replaced, it appears both as the stored event and among the
         * obsolete rows.
         */
        return Result(chosen.copy(description = desc, markArchive = mark), replaced)
    }

    /**
     * Folds [incoming] into [previous] event by event (see [reconcile]) and returns the surviving
     * rows sorted by start, end and event id. Candidates for each event are the stored rows with
     * the same slot (channel, start, end, title) or the same channel and event id.
     */
    fun merge(previous: List<EpgEvent>, incoming: List<EpgEvent>): List<EpgEvent> {
        // Data-class equality on these four fields puts rows with the same broadcast slot into one
        // slotIndex bucket.
        data class Slot(val channel: String, val start: Instant, val end: Instant, val title: String)

        fun EpgEvent.slot() = Slot(channelId, startInstant, endInstant, title)

        fun EpgEvent.key() = channelId to EpgRetention.eventKey(this)

        val result = LinkedHashMap<Pair<String, String>, EpgEvent>()
        // Secondary indices over the table above; they store keys, never events.
        val slotIndex = HashMap<Slot, MutableSet<Pair<String, String>>>()
        val idIndex = HashMap<Pair<String, String>, MutableSet<Pair<String, String>>>()

        // Slot and id are read from the event passed in, so this must be the event actually stored
        // under its key, not a newer version of it.
        fun remove(event: EpgEvent) {
            val key = event.key()
            result.remove(key)
            slotIndex[event.slot()]?.remove(key)
            event.eventId?.let { idIndex[event.channelId to it]?.remove(key) }
        }

        // Old rows are processed first, so each new event meets them as candidates and, on an
        // equal key, replaces them.
        for (event in previous + incoming) {
            val idSet = event.eventId?.let { idIndex[event.channelId to it] }.orEmpty()
            // Buckets with more than 64 keys are ignored to bound the candidate scan.
            val slotSet = slotIndex[event.slot()].orEmpty().takeIf { it.size <= 64 }.orEmpty()
            // The set union drops keys found in both indices, and mapNotNull skips keys that no
            // longer have a row.
            val candidates = (slotSet + idSet.takeIf { it.size <= 64 }.orEmpty()).mapNotNull { result[it] }
            val reconciled = reconcile(candidates, event)
            reconciled.obsolete.forEach { remove(it) }
            // Clear whatever still sits under the stored event's key before putting it.
            result[reconciled.event.key()]?.let { remove(it) }
            // The lookup just above removes the stored row by its own slot and id, so stale index
            // entries are cleared before the new row is indexed.
            result[reconciled.event.key()] = reconciled.event
            slotIndex.getOrPut(reconciled.event.slot()) { linkedSetOf() } += reconciled.event.key()
            reconciled.event.eventId?.let { idIndex.getOrPut(reconciled.event.channelId to it) { linkedSetOf() } += reconciled.event.key() }
        }
        // A missing id sorts as an empty string, before any other id. sortedWith is stable, so
        // full ties keep table order.
        return result.values.sortedWith(compareBy(EpgEvent::startInstant, EpgEvent::endInstant, { it.eventId.orEmpty() }))
    }
}
