/*
 * The outcome of a registration that the server accepted.
 */
package biz.alvavan.universalplayer.api

class RegistrationResult(val emailVerificationRequired: Boolean)
