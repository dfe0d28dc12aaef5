package biz.alvavan.universalplayer.media.library

/** Высокоуровневое назначение запроса. */
enum class LibraryRequestClass { CATEGORY, CATALOGUE, DETAIL, LINK }
