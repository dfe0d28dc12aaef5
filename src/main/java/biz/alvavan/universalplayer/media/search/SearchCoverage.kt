/*
 * Lists coverage states a search reports, from unknown to complete or failed.
 */
package biz.alvavan.universalplayer.media.search

enum class SearchCoverage { UNKNOWN, PARTIAL, REFRESHING, COMPLETE, FAILED }
