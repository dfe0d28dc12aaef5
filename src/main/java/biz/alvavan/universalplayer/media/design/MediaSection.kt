/*
 * Top-level screen sections; MediaDesignState starts in LIVE by default.
 */
package biz.alvavan.universalplayer.media.design

internal enum class MediaSection { LIVE, MOVIES, SERIES, FAVORITES, SEARCH, ACCOUNT }
