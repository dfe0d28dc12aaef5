/*
 * The update prompt that any activity can show for an UpdateController: one dialog at a time,
 * offering a release (Install downloads it) or a downloaded one (Install now opens the installer),
 * with the release notes in the activity's language. A forced release gets the required texts, no
 * Later button and a dialog that can't be cancelled. Status messages appear as toasts.
 */
package biz.alvavan.universalplayer.updates

import android.app.Activity
import android.app.AlertDialog
import android.widget.Toast
import biz.alvavan.universalplayer.R

class UpdatePrompt(
    private val activity: Activity,
    private val controller: UpdateController,
) : UpdateController.Listener {
    private var dialog: AlertDialog? = null

    override fun offer(release: DebugRelease, ready: Boolean) {
        dialog?.dismiss()
        val forced = release.forceUpdate
        val message = activity.getString(
            when {
                forced -> R.string.updates_required_message
                ready -> R.string.updates_ready_message
                else -> R.string.updates_available_message
            },
        )
        val notes = release.notes(activity.resources.configuration.locales[0].language)
        val builder = AlertDialog.Builder(activity)
            .setTitle(
                when {
                    forced -> R.string.updates_required_title
                    ready -> R.string.updates_ready_title
                    else -> R.string.updates_available_title
                },
            )
            .setMessage(listOf(message, release.versionName, notes).filter { it.isNotBlank() }.joinToString("\n\n"))
            .setCancelable(!forced)
            .setPositiveButton(if (ready) R.string.updates_install_now else R.string.updates_install) { _, _ ->
                if (ready) controller.install() else controller.accept(release)
            }
        if (!forced) {
            builder.setNegativeButton(R.string.updates_later) { _, _ -> if (ready) controller.defer() }
        }
        dialog = builder.show()
    }

    override fun status(message: Int) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
}
