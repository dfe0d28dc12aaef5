/*
 * Exception with a fixed message, signalling that the search index is unavailable.
 */
package biz.alvavan.universalplayer.media.search

class SearchStorageFailure : Exception("Search index unavailable")
