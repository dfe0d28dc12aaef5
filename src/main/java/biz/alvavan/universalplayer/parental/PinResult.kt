/*
 * Enumerates the four outcomes: VALID, INVALID, WAIT and UNAVAILABLE.
 */
package biz.alvavan.universalplayer.parental

enum class PinResult { VALID, INVALID, WAIT, UNAVAILABLE }
