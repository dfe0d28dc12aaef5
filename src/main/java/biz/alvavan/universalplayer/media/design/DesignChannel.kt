/*
 * A channel with its current and next programs; if the catch-up fields are left at null, no
 * catch-up indicator is shown.
 */
package biz.alvavan.universalplayer.media.design

data class DesignChannel(
    val id: String,
    val name: String,
    val categoryId: String,
    val now: DesignProgram,
    val next: DesignProgram,
    val hasCatchup: Boolean? = null,
    val catchupDays: Int? = null,
    val catchupExpiresAtEpochSeconds: Long? = null,
)
