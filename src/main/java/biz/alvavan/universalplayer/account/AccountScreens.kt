/*
 * Maps each AccountError to the string resource shown to the user; any error not listed falls back
 * to the generic unavailable message.
 */
package biz.alvavan.universalplayer.account

import biz.alvavan.universalplayer.R
import biz.alvavan.universalplayer.api.AccountError

internal fun accountErrorResource(error: AccountError): Int = when (error) {
    AccountError.ACCOUNT_EXISTS -> R.string.account_exists
    AccountError.INVALID_INPUT -> R.string.account_invalid
    AccountError.RATE_LIMITED -> R.string.account_rate_limited
    AccountError.NETWORK -> R.string.account_network
    else -> R.string.account_unavailable
}
