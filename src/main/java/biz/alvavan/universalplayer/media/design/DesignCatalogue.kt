/*
 * Pairs a catalogue's category list with its channel list.
 */
package biz.alvavan.universalplayer.media.design

data class DesignCatalogue(val categories: List<DesignCategory>, val channels: List<DesignChannel>)
