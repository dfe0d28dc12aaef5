/*
 * Tears a playback pipeline down by running the cancellation callback and then stop,
 * clearMediaItems and release on the player, each nested in the previous step's finally. A null
 * player skips the player steps, but cancellation still runs.
 */
package biz.alvavan.universalplayer.media.player

import androidx.media3.common.Player

/**
 * Cancels initialization and shuts the player down in order: stop, clear media items, release.
 */
object PlayerPipelineTeardown {
    fun close(
        player: Player?,
        cancelInitial: () -> Unit,
    ) {
        // Best-effort teardown: every step still runs if an earlier one throws, and no failure
        // escapes to the caller.
        runCatching {
            try {
                cancelInitial()
            } finally {
                try {
                    player?.stop()
                } finally {
                    try {
                        player?.clearMediaItems()
                    } finally {
                        player?.release()
                    }
                }
            }
        }
    }
}
