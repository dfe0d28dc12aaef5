/*
 * Actions that still show a "coming soon" message instead of a real feature.
 */
package biz.alvavan.universalplayer.design

enum class PlaceholderAction { WATCH, RENEW, ASSISTANCE }
