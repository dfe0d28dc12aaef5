/*
 * Six protection states with no behaviour attached.
 */
package biz.alvavan.universalplayer.parental

enum class AdultProtectionStatus {
    OFF,
    NO_SERVICE,
    MANUAL_SERVICE,
    CHECKING,
    READY,
    UNAVAILABLE
}
