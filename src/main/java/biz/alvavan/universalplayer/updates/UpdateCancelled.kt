/*
 * Thrown by cancellation checks when an update is cancelled or its thread interrupted.
 */
package biz.alvavan.universalplayer.updates

class UpdateCancelled : Exception("Update cancelled")
