/*
 * Forwards every MemberSessionStore call to the store that androidMemberSessionStore builds once
 * at construction.
 */
package biz.alvavan.universalplayer.session

import android.content.Context

internal class AndroidKeystoreMemberSessionStore(
    context: Context,
    installId: String,
    backendScope: String,
) : MemberSessionStore by androidMemberSessionStore(context, installId, backendScope)
