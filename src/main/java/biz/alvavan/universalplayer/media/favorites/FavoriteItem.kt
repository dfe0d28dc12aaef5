/*
 * Models one favorite with validated fields and converts it to and from library items, live
 * channels and search documents. The init block rejects bad ids, bad provider and kind pairs, and
 * control characters, so every factory may throw IllegalArgumentException. Library keys use a kind
 * namespace, then a provider segment and an encoded id except for Xtream, and fromLibrary strips
 * that same layout.
 */
package biz.alvavan.universalplayer.media.favorites

import biz.alvavan.universalplayer.api.MediaProtocol
import biz.alvavan.universalplayer.media.library.LibraryItem
import biz.alvavan.universalplayer.media.library.LibraryKind
import biz.alvavan.universalplayer.media.library.LibraryMetadata
import biz.alvavan.universalplayer.media.library.LibrarySafety
import biz.alvavan.universalplayer.media.live.LiveChannel
import biz.alvavan.universalplayer.media.search.SearchDocument
import biz.alvavan.universalplayer.media.search.SearchKind
import java.net.URLDecoder

data class FavoriteItem(
    val kind: FavoriteKind,
    val contentId: String,
    val providerType: String,
    val title: String = "",
    val categoryId: String = "",
    val artworkKey: String? = null,
) {
    init {
        // Ids are 1 to 191 characters drawn from letters, digits and _ * . : -.
        require(contentId.matches(Regex("[A-Za-z0-9_*.:\\-]{1,191}")))
        require(providerType in setOf("xtream", "itv", "vod", "series"))
        // Each kind allows only some provider types; for example, a LIVE item with provider "vod"
        // fails here.
        require(kind != FavoriteKind.LIVE || providerType in setOf("xtream", "itv"))
        require(kind != FavoriteKind.MOVIE || providerType in setOf("xtream", "vod"))
        require(kind != FavoriteKind.SERIES || providerType in setOf("xtream", "vod", "series"))
        // Rejects characters below space and DEL, so stored titles hold no control characters.
        require(title.length <= 256 && title.all { it >= ' ' && it != '\u007F' })
        require(
            categoryId.length <= 191 && !categoryId.contains("://") &&
                categoryId.all { it >= ' ' && it != '\u007F' }
        )
        require(artworkKey == null || artworkKey.length <= 256 && !artworkKey.contains("://"))
    }

    /**
     * Unique per kind, provider and id, e.g. movie:xtream:42.
     */
    val key: String
        get() = "${kind.wire}:$providerType:$contentId"

    val displayTitle: String
        get() = title.ifBlank {
            when (kind) {
                FavoriteKind.LIVE -> "Chaîne $contentId"
                FavoriteKind.MOVIE -> "Film $contentId"
                FavoriteKind.SERIES -> "Série $contentId"
            }
        }

    /**
     * Live items keep the raw id. A MOVIE from "xtream" with id 42 gives "movies:42", while
     * provider "vod" gives "movies:vod:" plus the encoded id.
     */
    fun libraryItemKey(): String =
        when (kind) {
            FavoriteKind.LIVE -> contentId
            else -> prefix() + encode(contentId)
        }

    private fun prefix(): String =
        (if (kind == FavoriteKind.MOVIE) "movies:" else "series:") +
            if (providerType == "xtream") "" else "$providerType:"

    private fun encode(value: String): String =
        if (providerType == "xtream") value else LibrarySafety.encode(value)

    fun toLibraryItem(): LibraryItem {
        // Live favorites have no library form, so calling this on one throws.
        require(kind != FavoriteKind.LIVE)
        return LibraryItem(
            id = libraryItemKey(),
            name = displayTitle,
            categoryId = prefix() + encode(categoryId),
            kind = if (kind == FavoriteKind.MOVIE) LibraryKind.MOVIES else LibraryKind.SERIES,
            metadata = LibraryMetadata(artworkKey = artworkKey),
        )
    }

    fun toSearchDocument(): SearchDocument =
        SearchDocument(
            kind = when (kind) {
                FavoriteKind.LIVE -> SearchKind.LIVE
                FavoriteKind.MOVIE -> SearchKind.MOVIES
                FavoriteKind.SERIES -> SearchKind.SERIES
            },
            providerId = libraryItemKey(),
            categoryId = if (kind == FavoriteKind.LIVE) categoryId else prefix() + encode(categoryId),
            title = displayTitle,
            artworkKey = artworkKey,
        )

    /**
     * Keeps ids and titles out of logs.
     */
    override fun toString(): String = "FavoriteItem(kind=$kind, coordinates=[redacted])"

    companion object {
        /**
         * The title is cut to 256 characters so it passes init, but the other channel fields are
         * still checked.
         */
        fun fromLive(channel: LiveChannel, protocol: MediaProtocol): FavoriteItem =
            FavoriteItem(
                FavoriteKind.LIVE,
                channel.id,
                if (protocol == MediaProtocol.XTREAM) "xtream" else "itv",
                channel.name.take(256),
                channel.categoryId,
                channel.artworkKey,
            )

        fun fromLibrary(item: LibraryItem, protocol: MediaProtocol): FavoriteItem {
            val kind = if (item.kind == LibraryKind.MOVIES) FavoriteKind.MOVIE else FavoriteKind.SERIES
            // Gives "movies:" or "series:", the same namespace that prefix() builds.
            val namespace = item.kind.name.lowercase() + ":"
            require(item.id.startsWith(namespace) && item.categoryId.startsWith(namespace))
            val remaining = item.id.removePrefix(namespace)
            // For other protocols the provider is the segment after the namespace, e.g.
            // "series:vod:x" gives "vod". With no colon the whole rest is taken, and a later
            // require then fails.
            val providerType = if (protocol == MediaProtocol.XTREAM) "xtream" else remaining.substringBefore(':')
            val providerPrefix = namespace + if (providerType == "xtream") "" else "$providerType:"
            // Both the id and the category must carry the full provider prefix before it is
            // stripped.
            require(item.id.startsWith(providerPrefix) && item.categoryId.startsWith(providerPrefix))
            fun decode(value: String): String =
                if (providerType == "xtream") value else URLDecoder.decode(value, "UTF-8")
            return FavoriteItem(
                kind = kind,
                contentId = decode(item.id.removePrefix(providerPrefix)),
                providerType = providerType,
                title = item.name.take(256),
                categoryId = decode(item.categoryId.removePrefix(providerPrefix)),
                artworkKey = item.metadata.artworkKey,
            )
        }
    }
}
