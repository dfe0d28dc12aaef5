/*
 * A closed set of two destinations, HOME and RENEW. Exhaustive whens over it must handle both.
 */
package biz.alvavan.universalplayer.media.design

enum class ServiceHomeDestination {
    HOME,
    RENEW,
}
