/*
 * The steps of key creation at which a failure can be recorded.
 */
package biz.alvavan.universalplayer.session

enum class KeyCreationStage {
    KEY_OPEN,
    ALIAS_CHECK,
    SESSION_DATA_CHECK,
    GENERATOR_OPEN,
    GENERATOR_INIT,
    GENERATOR_GENERATE,
    RECOVERY_CHECK,
    IMPORT_GUARD,
    KEYSTORE_IMPORT,
    KEY_RELOAD,
    KEY_SELF_TEST,
}
