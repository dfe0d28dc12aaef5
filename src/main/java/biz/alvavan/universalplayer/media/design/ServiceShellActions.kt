package biz.alvavan.universalplayer.media.design

/**
 * Handlers fired by the Service Shell's Renew / Support / My Access actions. Each defaults to a no-op.
 */
data class ServiceShellActions(
    val renew: () -> Unit = {},
    val support: () -> Unit = {},
    val myAccess: () -> Unit = {},
)
