/*
 * Per-id classification parsed from the v2 strings general, adult and unknown.
 */
package biz.alvavan.universalplayer.parental

enum class AdultClassification {
    GENERAL,
    ADULT,
    UNKNOWN
}
