/*
 * Maps an exception thrown during key creation to a KeyCreationCause. A KeyCreationFault passes
 * its own kind through unchanged.
 */
@file:JvmName("KeyCreationReportKt")

package biz.alvavan.universalplayer.session

import java.io.IOException
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.NoSuchAlgorithmException
import java.security.ProviderException

/**
 * Branch order matters: InvalidAlgorithmParameterException and NoSuchAlgorithmException are
 * GeneralSecurityException subclasses, so they must come first or they would report
 * CRYPTO_FAILURE. Anything unmatched is UNKNOWN.
 */
fun classifyKeyCreationFailure(failure: Exception): KeyCreationCause = when (failure) {
    is KeyCreationFault -> failure.kind
    is SecurityException -> KeyCreationCause.ACCESS_DENIED
    is InvalidAlgorithmParameterException,
    is IllegalArgumentException,
    -> KeyCreationCause.INVALID_PARAMETERS

    is NoSuchAlgorithmException -> KeyCreationCause.UNSUPPORTED_ALGORITHM
    is ProviderException -> KeyCreationCause.PROVIDER_FAILURE
    is GeneralSecurityException -> KeyCreationCause.CRYPTO_FAILURE
    is IOException -> KeyCreationCause.STORAGE_FAILURE
    else -> KeyCreationCause.UNKNOWN
}
