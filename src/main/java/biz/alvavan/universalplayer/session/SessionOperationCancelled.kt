/*
 * Thrown when a session operation stops because the local session changed.
 */
package biz.alvavan.universalplayer.session

internal class SessionOperationCancelled : Exception("The local session changed.")
