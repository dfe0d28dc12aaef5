/*
 * Pairs an account principal with an epoch; equality and hashing both use the two values.
 */
package biz.alvavan.universalplayer.parental

class ParentalAccountSession(
    val principal: String,
    val epoch: Long
) {
    override fun equals(other: Any?): Boolean =
        other is ParentalAccountSession && principal == other.principal && epoch == other.epoch

    override fun hashCode(): Int =
        31 * principal.hashCode() + epoch.hashCode()

    /**
     * Returns fixed text, so the principal and epoch are left out of the string.
     */
    override fun toString(): String =
        "ParentalAccountSession([local])"
}
