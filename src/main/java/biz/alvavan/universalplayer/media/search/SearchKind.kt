/*
 * Content kinds that searches, refreshes, checkpoints and coverage are split by.
 */
package biz.alvavan.universalplayer.media.search

enum class SearchKind { MOVIES, SERIES, LIVE }
