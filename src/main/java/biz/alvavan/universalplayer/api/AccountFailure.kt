/*
 * Every kind shares one fixed message, so callers must read kind.
 */
package biz.alvavan.universalplayer.api

class AccountFailure(val kind: AccountError) : Exception("Account operation unavailable")
