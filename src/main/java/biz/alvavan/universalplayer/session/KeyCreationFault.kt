/*
 * Exception carrying the KeyCreationCause of a failed key creation check.
 */
package biz.alvavan.universalplayer.session

class KeyCreationFault(val kind: KeyCreationCause) : Exception("Key operation unavailable.")
