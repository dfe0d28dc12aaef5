/*
 * Maps device kind and media state to an ActivityInfo orientation constant for the activity to
 * apply.
 */
package biz.alvavan.universalplayer.ui

import android.content.pm.ActivityInfo

import biz.alvavan.universalplayer.design.DeviceKind

/**
 * Screen orientation for each device kind: TV is always landscape, phones are
 * portrait until media opens, and tablets become landscape only in fullscreen.
 */
object VideoWindowPolicy {
    /**
     * Phones ignore fullscreen and tablets ignore mediaOpen. Sensor landscape lets either
     * landscape side be used, while UNSPECIFIED leaves the orientation to the system.
     */
    fun orientation(kind: DeviceKind, mediaOpen: Boolean, fullscreen: Boolean): Int =
        when (kind) {
            DeviceKind.TV -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            DeviceKind.PHONE ->
                if (mediaOpen) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            DeviceKind.TABLET ->
                if (fullscreen) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
}
