/*
 * The signed-in member's account state; a null flag means the server did not say whether email
 * verification is required.
 */
package biz.alvavan.universalplayer.api

class MemberAccountState(val emailVerificationRequired: Boolean?)
