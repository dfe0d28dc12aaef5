/*
 * Identifies the four skins that ServiceSkins maps service keys to.
 */
package biz.alvavan.universalplayer.design

enum class SkinId { NEUTRAL, DIABLO, IPGUYS, MTB_ULTIMATE }
