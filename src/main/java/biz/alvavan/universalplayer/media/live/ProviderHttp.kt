/*
 * One provider request: URL plus headers, executed under a LiveCancellation.
 */
package biz.alvavan.universalplayer.media.live

interface ProviderHttp {
    fun execute(url: String, headers: Map<String, String>, cancellation: LiveCancellation): ProviderResponse
}
