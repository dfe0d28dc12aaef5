/*
 * Pairs a device class with whether the detail screen uses its landscape arrangement.
 */
package biz.alvavan.universalplayer.design

data class DesignLayout(
    val kind: DeviceKind,
    val landscapeDetail: Boolean
)
