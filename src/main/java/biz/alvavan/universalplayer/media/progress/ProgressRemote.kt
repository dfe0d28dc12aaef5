/*
 * Abstracts the server progress calls: list continuing snapshots, read one item, and send a start
 * or a mutation, each answered with a ProgressAck. Only start and write declare
 * SessionOperationCancelled and JSONException via @Throws.
 */
package biz.alvavan.universalplayer.media.progress

import biz.alvavan.universalplayer.session.SessionOperationCancelled
import org.json.JSONException

interface ProgressRemote {
    fun continuing(scope: ProgressScope): List<ProgressSnapshot>
    fun read(scope: ProgressScope, item: ProgressItem): ProgressRead
    @Throws(SessionOperationCancelled::class, JSONException::class)
    fun start(scope: ProgressScope, item: ProgressItem, namespace: String, start: ProgressStart): ProgressAck
    @Throws(SessionOperationCancelled::class, JSONException::class)
    fun write(scope: ProgressScope, item: ProgressItem, namespace: String, mutation: ProgressMutation): ProgressAck
}
