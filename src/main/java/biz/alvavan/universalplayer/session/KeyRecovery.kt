/*
 * Outcomes of key recovery or import; reports default to NOT_ATTEMPTED.
 */
package biz.alvavan.universalplayer.session

enum class KeyRecovery {
    NOT_ATTEMPTED,
    REFUSED,
    RECOVERED,
    IMPORT_SUCCEEDED,
    IMPORT_FAILED,
}
