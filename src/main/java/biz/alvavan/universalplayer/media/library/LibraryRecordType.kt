package biz.alvavan.universalplayer.media.library

/** Kind of private record kept for a library source. */
enum class LibraryRecordType { CATEGORY, ITEM, DETAILS, SEASON, EPISODE, ARTWORK, CHECKPOINT, SEARCH_ITEM }
