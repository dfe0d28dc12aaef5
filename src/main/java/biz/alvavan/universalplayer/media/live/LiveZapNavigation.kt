/*
 * Computes the channel reached by zapping up or down from the playing one, wrapping around the
 * list.
 */
package biz.alvavan.universalplayer.media.live

object LiveZapNavigation {
    fun target(
        channelIds: List<String>,
        playingId: String,
        direction: Int
    ): String? {
        if (direction != -1 && direction != 1) return null
        if (channelIds.isEmpty()) return null
        val index = channelIds.indexOf(playingId)
        if (index < 0) {
            // Chaîne courante absente de la liste : on part de l'extrémité selon le sens.
            return if (direction > 0) channelIds.first() else channelIds.last()
        }
        // Adding size keeps the sum non-negative: index 0, direction -1, size 5 gives 4.
        val target = (index + direction + channelIds.size) % channelIds.size
        return channelIds[target]
    }
}
