/*
 * Decides where keyboard focus starts and where it moves on a screen with a seasons list, an
 * episodes list and fixed menu, back and retry controls. initialRole falls back to entry, and
 * destination turns a role, selection and direction into a Target whose position is null when
 * focus leaves a list.
 */
package biz.alvavan.universalplayer.media.library

object LibrarySeriesNavigation {
    enum class Direction { UP, DOWN, LEFT, RIGHT }
    data class Target(val role: String, val position: Int? = null)

    fun entry(seasons: Int, episodes: Int): Target? = when {
        seasons > 0 -> Target("seasons", 0)
        episodes > 0 -> Target("episodes", 0)
        else -> null
    }

    fun initialRole(
        remembered: String?,
        seasons: Int,
        episodes: Int,
        activeSeason: Boolean,
    ): String {
        val valid = setOf("menu", "back", "retry") +
            (if (seasons > 0) setOf("seasons") else emptySet()) +
            (if (episodes > 0) setOf("episodes") else emptySet())
        // A remembered role is reused only if it is a fixed control or a currently non-empty list,
        // so a stale "seasons" with zero seasons falls through.
        remembered?.takeIf { it in valid }?.let { return it }
        if (activeSeason && episodes > 0) return "episodes"
        return entry(seasons, episodes)?.role ?: "menu"
    }

    fun destination(
        role: String,
        selected: Int,
        seasons: Int,
        episodes: Int,
        direction: Direction,
    ): Target? {
        val count = when (role) {
            "seasons" -> seasons
            "episodes" -> episodes
            else -> 0
        }
        if (count == 0) return null
        // Out-of-range selections are clamped first: selected 7 with 5 episodes becomes index 4,
        // and DOWN then stays at 4.
        val index = selected.coerceIn(0, count - 1)
        return when (direction) {
            // UP from the first season exits to the menu, while UP on the first episode stays at
            // index 0.
            Direction.UP -> if (role == "seasons" && index == 0) {
                Target("menu")
            } else {
                Target(role, (index - 1).coerceAtLeast(0))
            }
            Direction.DOWN -> Target(role, (index + 1).coerceAtMost(count - 1))
            Direction.LEFT -> if (role == "episodes" && seasons > 0) {
                Target("seasons")
            } else {
                Target("menu")
            }
            Direction.RIGHT -> if (role == "seasons") {
                if (episodes > 0) Target("episodes") else Target("seasons")
            } else {
                Target("back")
            }
        }
    }
}
