/*
 * Turns any failure thrown by the account API into an AccountError. AccountFailure kinds pass
 * through unchanged, and ApiFailure kinds are translated.
 */
@file:JvmName("RegistrationControllerKt")

package biz.alvavan.universalplayer.account

import biz.alvavan.universalplayer.api.AccountError
import biz.alvavan.universalplayer.api.AccountFailure
import biz.alvavan.universalplayer.api.ApiFailure
import biz.alvavan.universalplayer.api.ApiFailureKind

/**
 * A null failure, any other exception type, and any ApiFailure kind beyond the three listed all
 * give UNAVAILABLE.
 */
fun accountError(failure: Throwable?): AccountError = when (failure) {
    is AccountFailure -> failure.kind
    is ApiFailure -> when (failure.kind) {
        ApiFailureKind.RATE_LIMITED -> AccountError.RATE_LIMITED
        ApiFailureKind.INVALID_INPUT -> AccountError.INVALID_INPUT
        ApiFailureKind.TRANSPORT -> AccountError.NETWORK
        else -> AccountError.UNAVAILABLE
    }
    else -> AccountError.UNAVAILABLE
}

/**
 * The same mapping as a receiver call; its own JVM name keeps it apart from accountError(Throwable?).
 */
@JvmName("accountErrorOf")
fun Throwable.accountError(): AccountError = accountError(this)
