/*
 * Classifies why a favorites operation failed; wire is the text displayLine prints. response picks
 * HTTP, INVALID_JSON or ENVELOPE_SCHEMA; withoutResponse picks four others.
 */
package biz.alvavan.universalplayer.media.favorites

enum class FavoriteErrorKind(val wire: String) {
    HTTP("http"),
    INVALID_JSON("invalid_json"),
    ENVELOPE_SCHEMA("envelope_schema"),
    PAYLOAD_SCHEMA("payload_schema"),
    TRANSPORT_UNKNOWN("transport_unknown"),
    SESSION_CHANGED("session_changed"),
    AUTHENTICATION("authentication"),
    REFRESH_FAILED("refresh_failed"),
    RESPONSE_INVALID("response_invalid"),
    LOCAL_STORAGE("local_storage"),
    SNAPSHOT_INVALID("snapshot_invalid"),
}
