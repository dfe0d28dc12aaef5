/*
 * Exception with a fixed message signalling that analytics transport is unavailable.
 */
package biz.alvavan.universalplayer.analytics

class AnalyticsTransportFailure : Exception("Analytics transport unavailable")
