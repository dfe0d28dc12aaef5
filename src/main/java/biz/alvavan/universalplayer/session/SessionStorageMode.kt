/*
 * Chooses whether session data lives in the keystore or in private storage.
 */
package biz.alvavan.universalplayer.session

enum class SessionStorageMode {
    KEYSTORE,
    PRIVATE_STORAGE
}
