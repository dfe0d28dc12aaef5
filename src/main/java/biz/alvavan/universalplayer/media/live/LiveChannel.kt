/*
 * Catalogue entry for one live channel with optional number, artwork key and catchup fields.
 */
package biz.alvavan.universalplayer.media.live

class LiveChannel(
    val id: String,
    val name: String,
    val categoryId: String,
    internal val command: String? = null,
    val number: String? = null,
    val artworkKey: String? = null,
    val hasCatchup: Boolean? = null,
    val catchupDays: Int? = null,
    val catchupExpiresAtEpochSeconds: Long? = null
) {
    /**
     * Fixed text: no field, command included, appears in the string.
     */
    override fun toString(): String = "LiveChannel([catalogue item; command redacted])"
}
