/*
 * Reports that local catalogue storage is unavailable, with a fixed French message.
 */
package biz.alvavan.universalplayer.media.library

class LibraryStorageFailure : Exception("Catalogue local indisponible.")
