/*
 * The ways a session key was obtained, from keystore or import.
 */
package biz.alvavan.universalplayer.session

enum class KeyCreationMethod {
    KEYSTORE_EXISTING,
    KEYSTORE_GENERATE,
    KEYSTORE_RECOVERED,
    KEYSTORE_IMPORT,
}
