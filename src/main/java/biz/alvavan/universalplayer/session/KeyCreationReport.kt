/*
 * Records a key creation attempt: its method, the first failing stage and cause, any recovery
 * outcome, and the final failure.
 */
package biz.alvavan.universalplayer.session

data class KeyCreationReport(
    val method: KeyCreationMethod? = null,
    val initialStage: KeyCreationStage? = null,
    val initialCause: KeyCreationCause? = null,
    val recovery: KeyRecovery = KeyRecovery.NOT_ATTEMPTED,
    val finalStage: KeyCreationStage? = null,
    val finalCause: KeyCreationCause? = null,
)
