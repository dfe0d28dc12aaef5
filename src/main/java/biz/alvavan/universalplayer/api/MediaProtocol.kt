/*
 * Lists the supported media protocols; adapterName is simply the constant's name.
 */
package biz.alvavan.universalplayer.api

enum class MediaProtocol {
    STALKER,
    XTREAM;

    val adapterName: String
        get() = name
}
