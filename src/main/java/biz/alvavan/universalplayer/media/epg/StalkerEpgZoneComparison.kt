/*
 * Hooks that hand out a time batch per endpoint and timezone, record each request's outcome, and
 * end the run with finish.
 */
package biz.alvavan.universalplayer.media.epg

interface StalkerEpgZoneComparison {
    fun protectSecrets(secrets: List<String>) {}
    fun batch(endpoint: String, timezone: String): StalkerEpgTimeBatch
    fun requestFinished(endpoint: String, timezone: String, error: String? = null)
    fun finish()
    /**
     * NONE ignores every call and always returns StalkerEpgTimeBatch.NONE.
     */
    companion object { val NONE=object:StalkerEpgZoneComparison{
        override fun batch(endpoint:String,timezone:String)=StalkerEpgTimeBatch.NONE
        override fun requestFinished(endpoint:String,timezone:String,error:String?){}
        override fun finish() {}
    } }
}
