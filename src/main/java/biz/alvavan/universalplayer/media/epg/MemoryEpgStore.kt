/*
 * Keeps EPG data in memory per scope: programme rows per channel, sync states, history page
 * states, channel catalogues, source stamps and past retention, all guarded by this instance's
 * monitor. Writers first get a stamp from prepareSource, which clears a scope's rows, sync states
 * and history when its source changes. They then pass that stamp to the save methods, which drop
 * the write when the stamp no longer matches. Saves trim events through EpgRetention.normalize
 * using the scope's retention, merge them into the channel's map and record a sync state. read
 * later filters those rows by a window, and cleanup prunes rows and old history by time.
 */
package biz.alvavan.universalplayer.media.epg

import biz.alvavan.universalplayer.api.MediaProtocol
import biz.alvavan.universalplayer.media.live.LiveCategory
import biz.alvavan.universalplayer.media.live.LiveChannel
import java.time.Instant
import java.time.LocalDate

internal class MemoryEpgStore : EpgStore {

    /**
     * A null channel marks the scope-wide snapshot state kept in sync; a channel id marks that
     * channel's rows and state.
     */
    private data class Key(val scope: EpgScope, val channel: String?)

    /**
     * Events are keyed by EpgRetention.eventKey, so a later event with the same key replaces the
     * stored one.
     */
    private val rows = LinkedHashMap<Key, LinkedHashMap<String, EpgEvent>>()
    private val sync = LinkedHashMap<Key, EpgSyncState>()
    private val catalogues = LinkedHashMap<EpgScope, StoredCatalogue>()
    private val sources = LinkedHashMap<EpgScope, EpgSourceStamp>()
    /**
     * Scopes with no entry use 432,000 seconds in every save and in cleanup.
     */
    private val pastRetention = LinkedHashMap<EpgScope, Long>()
    private val history = LinkedHashMap<Triple<EpgScope, String, LocalDate>, EpgHistoryDate>()

    @Synchronized
    override fun setPastRetention(scope: EpgScope, seconds: Long) {
        /**
         * 432,000 is allowed for any protocol; Xtream also allows 604,800 and Stalker 2,592,000.
         * Any other value throws IllegalArgumentException before the map changes.
         */
        require(
            seconds == EpgRetention.PAST_SECONDS ||
                (scope.protocol == MediaProtocol.XTREAM && seconds == EpgRetention.MTB_PAST_SECONDS) ||
                (scope.protocol == MediaProtocol.STALKER && seconds == EpgRetention.STALKER_HISTORY_SECONDS),
        )
        pastRetention[scope] = seconds
    }

    @Synchronized
    override fun markRequestedWindow(
        scope: EpgScope,
        channelId: String?,
        window: EpgWindow,
        expectedSource: EpgSourceStamp?,
    ) {
        if (!acceptsSource(scope, expectedSource)) return
        val key = Key(scope, channelId)
        val previous = sync[key]
        // Only an existing sync state takes the window; a channel that was never saved or failed
        // records nothing.
        if (previous != null) sync[key] = previous.copy(requestedStart = window.start, requestedEnd = window.end)
    }

    @Synchronized
    override fun sourceStamp(scope: EpgScope): EpgSourceStamp? = sources[scope]

    @Synchronized
    override fun prepareSource(scope: EpgScope, source: String): EpgSourcePreparation {
        val previous = sources[scope]
        val next = EpgSourceStamp(source, previous?.generation ?: 1L)
        // The same source string returns the current stamp unchanged, without clearing or bumping
        // the generation.
        if (previous?.source == source) return EpgSourcePreparation(previous, changed = false)
        // A changed source clears an existing scope. On first preparation there is nothing to
        // clear, yet a Stalker scope whose source differs from that fixed string still reports
        // cleared as true.
        val cleared = previous != null || (scope.protocol == MediaProtocol.STALKER && source != EpgSourceStamp.LEGACY_STALKER_SOURCE)
        // The generation starts at 1 and rises by one per change, and Math.addExact throws rather
        // than wrapping. Example: generation 3 plus a new source gives 4, so writes carrying stamp
        // 3 are refused afterwards.
        val stamped = previous?.let { next.copy(generation = Math.addExact(it.generation, 1L)) } ?: next
        if (cleared) {
            // Every channel's rows, all sync states including the snapshot, and history dates of
            // the scope go; catalogues and retention stay.
            rows.keys.removeAll { it.scope == scope }
            sync.keys.removeAll { it.scope == scope }
            history.keys.removeAll { it.first == scope }
        }
        sources[scope] = stamped
        return EpgSourcePreparation(stamped, cleared)
    }

    private fun acceptsSource(scope: EpgScope, expected: EpgSourceStamp?): Boolean {
        val current = sources[scope]
        // A given stamp must equal the current one exactly. Without a stamp, writes always pass
        // for non-Stalker scopes, and pass for Stalker only while no source is prepared.
        return if (expected != null) current == expected else scope.protocol != MediaProtocol.STALKER || current == null
    }

    @Synchronized
    override fun read(scope: EpgScope, channelIds: List<String>, window: EpgWindow): Map<String, StoredEpg> =
        channelIds.distinct().associateWith { channelId ->
            val all = rows[Key(scope, channelId)]?.values?.sortedBy { it.startInstant }.orEmpty()
            StoredEpg(
                all.filter { it.startInstant < window.end && it.endInstant > window.start },
                all.size,
                all.minOfOrNull { it.startInstant },
                all.maxOfOrNull { it.endInstant },
                sync[Key(scope, channelId)],
            )
        }

    @Synchronized
    override fun syncStates(scope: EpgScope): Map<String, EpgSyncState> =
        sync.mapNotNull { (key, state) ->
            key.channel?.takeIf { key.scope == scope }?.let { it to state }
        }.toMap()

    @Synchronized
    override fun snapshotState(scope: EpgScope): EpgSyncState? = sync[Key(scope, null)]

    @Synchronized
    override fun syncState(scope: EpgScope, channelId: String): EpgSyncState? = sync[Key(scope, channelId)]

    @Synchronized
    override fun saveChannel(
        scope: EpgScope,
        channelId: String,
        events: List<EpgEvent>,
        now: Instant,
        expectedSource: EpgSourceStamp?,
    ): Boolean {
        if (!acceptsSource(scope, expectedSource)) return false
        val bounded = EpgRetention.normalize(
            channelId = channelId,
            events = events,
            now = now,
            pastSeconds = pastRetention[scope] ?: EpgRetention.PAST_SECONDS,
        )
        val channel = rows.getOrPut(Key(scope, channelId)) { LinkedHashMap() }
        bounded.forEach { mergeObserved(channel, it, stalkerReconciliation = scope.protocol == MediaProtocol.STALKER) }
        // The channel's sync state is replaced by a success state built from the kept events, even
        // when that list is empty.
        sync[Key(scope, channelId)] = EpgRetention.success(bounded, now)
        return true
    }

    @Synchronized
    override fun saveSnapshot(
        scope: EpgScope,
        events: Map<String, List<EpgEvent>>,
        now: Instant,
        expectedSource: EpgSourceStamp?,
    ): Boolean {
        if (!acceptsSource(scope, expectedSource)) return false
        // At most 10,000 channels and 50,000 events in total are allowed. The check runs after the
        // stamp check, so a stale stamp returns false without it.
        require(events.size <= 10_000 && events.values.sumOf { it.size } <= EpgRetention.MAX_SNAPSHOT_EVENTS)
        val bounded = events.mapValues {
            EpgRetention.normalize(
                channelId = it.key,
                events = it.value,
                now = now,
                pastSeconds = pastRetention[scope] ?: EpgRetention.PAST_SECONDS,
            )
        }
        // Each channel goes through saveChannel under the same reentrant monitor, which checks the
        // stamp again and normalizes the already bounded lists once more.
        bounded.forEach { (channelId, values) ->
            saveChannel(scope, channelId, values, now, expectedSource)
        }
        // The snapshot state built from all bounded lists is stored under the null-channel key.
        sync[Key(scope, null)] =
            EpgRetention.snapshotSuccess(scope.protocol, bounded.values, now)
        return true
    }

    @Synchronized
    override fun recordFailure(scope: EpgScope, channelId: String?, now: Instant, expectedSource: EpgSourceStamp?): Boolean {
        if (!acceptsSource(scope, expectedSource)) return false
        val key = Key(scope, channelId)
        // The failure state is derived from the previous state for this key, which may be null.
        sync[key] = EpgRetention.failed(sync[key], now)
        return true
    }

    @Synchronized
    override fun cleanup(now: Instant) {
        rows.forEach { (key, channel) ->
            val window = EpgRetention.bounds(now, pastRetention[key.scope] ?: EpgRetention.PAST_SECONDS)
            // Events ending at or before the window start, or starting at or after its end, are
            // dropped. Channel maps emptied this way stay in rows.
            channel.entries.removeAll { it.value.endInstant <= window.start || it.value.startInstant >= window.end }
        }
        // History dates fetched more than 2,592,000,000 ms before now are dropped, whatever the
        // scope's retention.
        history.entries.removeAll { now.toEpochMilli() - it.value.fetchedAtMillis > 2_592_000_000L }
    }

    @Synchronized override fun historyDate(scope: EpgScope, channelId: String, date: LocalDate): EpgHistoryDate? =
        history[Triple(scope, channelId, date)]
    @Synchronized override fun incompleteHistory(scope: EpgScope): Map<String, LocalDate> =
        history.filter { it.key.first == scope && !it.value.complete }.entries.groupBy { it.key.second }
            .mapValues { (_, values) -> values.maxOf { it.key.third } }
    override fun saveHistoryPage(
        scope: EpgScope,
        channelId: String,
        state: EpgHistoryDate,
        events: List<EpgEvent>,
        now: Instant,
        expectedSource: EpgSourceStamp?,
    ): Boolean = synchronized(this) {
        if (!acceptsSource(scope, expectedSource)) return@synchronized false
        val channel = rows.getOrPut(Key(scope, channelId)) { LinkedHashMap() }
        val bounded = EpgRetention.normalize(channelId, events, now, pastRetention[scope] ?: EpgRetention.PAST_SECONDS)
        // History pages always go through reconciliation, whatever the scope's protocol.
        bounded.forEach { mergeObserved(channel, it, stalkerReconciliation = true) }
        // The state is keyed by its own date and replaces any earlier state for that channel and
        // date.
        history[Triple(scope, channelId, state.date)] = state
        true
    }

    private fun mergeObserved(
        channel: LinkedHashMap<String, EpgEvent>,
        event: EpgEvent,
        stalkerReconciliation: Boolean,
    ) {
        // Without reconciliation, the event simply replaces whatever is stored under its key.
        val resolved = if (stalkerReconciliation) {
            val decision = EpgReconciliation.reconcile(channel.values.toList(), event)
            // Events that the reconciliation marks obsolete are removed before any matching.
            channel.entries.removeAll { it.value in decision.obsolete }
            var merged = decision.event
            // Та же передача (время и название), уже сохранённая ранее.
            val sameProgramme = channel.values.filter {
                it.startInstant == event.startInstant &&
                    it.endInstant == event.endInstant &&
                    it.title == event.title
            }
            if (merged.eventId == null) {
                // Берём id, только если он однозначен.
                val identified = sameProgramme.singleOrNull { it.eventId != null }
                if (identified != null) {
                    // The adopted event's markArchive is used only when the merged event has none.
                    merged = merged.copy(
                        eventId = identified.eventId,
                        markArchive = merged.markArchive ?: identified.markArchive,
                    )
                }
            }
            if (merged.eventId != null) {
                // Once an id is known, id-less copies of the same programme are removed, so that
                // it is not kept under two keys.
                channel.entries.removeAll { it.value.eventId == null && it.value in sameProgramme }
            }
            val existing = channel[EpgRetention.eventKey(merged)]
            // A stored markArchive under the same key survives when the incoming event has none.
            if (merged.markArchive == null && existing?.markArchive != null) {
                merged = merged.copy(markArchive = existing.markArchive)
            }
            merged
        } else {
            event
        }
        channel[EpgRetention.eventKey(resolved)] = resolved
    }

    @Synchronized
    override fun catalogue(scope: EpgScope): StoredCatalogue = catalogues[scope] ?: StoredCatalogue()

    @Synchronized
    override fun saveCategories(scope: EpgScope, categories: List<LiveCategory>, nowMillis: Long) {
        // At most 2,000 categories are allowed, with ids of 1–256 characters and names of up to
        // 1,024. A violation throws before anything changes.
        require(categories.size <= 2_000)
        require(categories.all { it.id.length in 1..256 && it.name.length <= 1_024 })
        val valid = categories.map { it.id }.toSet()
        val old = catalogue(scope)
        // Duplicate category ids keep their first entry. Channels and per-category timestamps of
        // categories no longer listed are dropped, and nowMillis is stored with the new list.
        catalogues[scope] =
            old.copy(
                categories.distinctBy { it.id },
                old.channels.filter { it.categoryId in valid },
                nowMillis,
                old.channelUpdatedAtMillis.filterKeys { it in valid },
            )
    }

    @Synchronized
    override fun saveChannels(scope: EpgScope, categoryId: String, channels: List<LiveChannel>, nowMillis: Long) {
        require(categoryId.length in 1..256 && channels.size <= EpgRetention.MAX_CATALOGUE_CHANNELS)
        require(channels.all {
            it.id.length in 1..256 &&
                it.name.length <= 1_024 &&
                (it.number?.length ?: 0) <= 128
        })
        val old = catalogue(scope)
        // Only channels whose categoryId equals the argument are kept, the first per id; the
        // others in the list are ignored.
        val retained = channels.filter { it.categoryId == categoryId }.distinctBy { it.id }.map {
            // Остальные поля канала берутся по умолчанию.
            LiveChannel(
                id = it.id,
                name = it.name,
                categoryId = it.categoryId,
                number = it.number,
                hasCatchup = it.hasCatchup,
                catchupDays = it.catchupDays,
                catchupExpiresAtEpochSeconds = it.catchupExpiresAtEpochSeconds,
            )
        }
        catalogues[scope] = old.copy(
            channels = old.channels.filter { it.categoryId != categoryId } + retained,
            channelUpdatedAtMillis = old.channelUpdatedAtMillis + (categoryId to nowMillis),
        )
    }
}
