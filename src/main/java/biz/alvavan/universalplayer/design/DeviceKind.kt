/*
 * Device classes that drive layout choices in DesignPresentation.layout.
 */
package biz.alvavan.universalplayer.design

enum class DeviceKind { PHONE, TABLET, TV }
