/*
 * Sealed root of provider configurations; subclasses must share its package and module.
 */
package biz.alvavan.universalplayer.media.live

sealed class ProviderConfig
