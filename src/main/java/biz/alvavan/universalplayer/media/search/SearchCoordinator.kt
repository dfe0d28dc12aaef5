/*
 * Builds a result key such as "K:3:abc", length-prefixing providerId.
 */
package biz.alvavan.universalplayer.media.search

internal fun SearchDocument.resultKey(): String = "${kind.name}:${providerId.length}:$providerId"
