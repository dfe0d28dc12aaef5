/*
 * Lists SQL statements as plain strings that add two columns to event and retention tables and
 * create a per-date history table whose columns mirror EpgHistoryDate and its cursor, keyed by
 * access, protocol, channel and provider date.
 */
package biz.alvavan.universalplayer.media.epg

object EpgHistorySchema {
    /**
     * CHECK constraints limit history rows and the retention column to the STALKER protocol, with
     * a single allowed seconds value; the fetched_ms index serves lookups by fetch time.
     */
    val statements = listOf(
        "ALTER TABLE epg_events ADD COLUMN mark_archive INTEGER CHECK(mark_archive IS NULL OR mark_archive IN(0,1))",
        "ALTER TABLE epg_retention ADD COLUMN history_past_seconds INTEGER CHECK(history_past_seconds IS NULL OR (protocol='STALKER' AND history_past_seconds=2592000))",
        "CREATE TABLE epg_history_dates(" +
            "access_id INTEGER NOT NULL,protocol TEXT NOT NULL CHECK(protocol='STALKER'),channel_id TEXT NOT NULL," +
            "provider_date TEXT NOT NULL,source_generation INTEGER NOT NULL,complete INTEGER NOT NULL CHECK(complete IN(0,1))," +
            "next_page INTEGER NOT NULL CHECK(next_page>=0),total_items INTEGER,page_size INTEGER," +
            "observed_items INTEGER NOT NULL DEFAULT 0,page_fingerprints TEXT NOT NULL DEFAULT '[]',fetched_ms INTEGER NOT NULL," +
            "failures INTEGER NOT NULL DEFAULT 0,retry_ms INTEGER NOT NULL DEFAULT 0," +
            "PRIMARY KEY(access_id,protocol,channel_id,provider_date))",
        "CREATE INDEX epg_history_expiry ON epg_history_dates(fetched_ms)",
    )
}
