/*
 * Screens the app can route to, chosen by DesignPresentation.route.
 */
package biz.alvavan.universalplayer.design

enum class DesignRoute { CONNECTING, LOGIN, SELECTION, DETAIL }
