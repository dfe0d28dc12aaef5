/*
 * Exception with a fixed message for an update that is unavailable.
 */
package biz.alvavan.universalplayer.updates

class UpdateFailure : Exception("Update unavailable")
