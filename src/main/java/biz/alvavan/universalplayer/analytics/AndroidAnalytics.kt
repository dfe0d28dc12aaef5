/*
 * Sets up and controls a background analytics collector: configurePilot turns it on or off on
 * request, and foreground records visibility and may start it automatically. Both share one
 * AnalyticsRuntime and one single-thread scheduler that pulses the runtime every second. The
 * runtime asks the session controller for a grant on demand, sends through AnalyticsHttpApi, and
 * hands rejected grants back to the controller for recovery. Playback observers and guide samples
 * forward to whatever runtime exists at call time, and calls made before one exists are dropped.
 */
package biz.alvavan.universalplayer.analytics

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.SystemClock
import biz.alvavan.universalplayer.session.SessionController
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.random.Random

internal class AndroidAnalytics(
    private val context: Context,
    private val controller: () -> SessionController?,
    private val instrumentation: () -> Boolean,
) {
    /**
     * Set by an explicit "disable" and cleared by a successful enable; it is passed to
     * AnalyticsActivation.mayAutoEnable so foreground changes can take it into account.
     */
    private var disabledByUser = false
    /**
     * Kept even while no runtime exists, so a runtime created later starts with the current
     * visibility.
     */
    private var foreground = false
    /**
     * Volatile because playerObserver reads it without taking the object's lock.
     */
    @Volatile
    private var runtime: AnalyticsRuntime? = null
    private var worker: ScheduledExecutorService? = null

    @Synchronized
    fun configurePilot(action: String?, notice: String?): Boolean =
        if (action == "disable") {
            disabledByUser = true
            runtime?.enabled(false)
            worker?.shutdown()
            worker = null
            true
        } else if (
            AnalyticsActivation.mayEnable(
                false,
                instrumentation(),
                action,
                notice
            )
        ) {
            disabledByUser = false
            startCollector()
        } else false

    private fun startCollector(): Boolean {
        // A running scheduler means the collector is already active, so a repeated enable reports
        // success without creating a second thread.
        if (worker != null) return true
        val app = metadata() ?: return false
        // An existing runtime is reused after a disable, so re-enabling resumes the same one
        // instead of building a new collector.
        val target = runtime ?: AnalyticsRuntime(
            AnalyticsCollector(
                app,
                SystemClock::elapsedRealtime,
                jitter = {
                    Random.nextDouble(
                        0.9,
                        1.1
                    )
                }
            ),
            {
                val current = controller()
                val epoch = current?.accountEpoch()
                val session = current?.analyticsSessionSnapshot()
                // The epoch is read before and after the snapshot, and a grant is made only when
                // both reads agree and a session id exists. The owner therefore never mixes two
                // epochs; for example, epoch 7 and session abc give "7:abc".
                if (session?.sessionId != null && epoch != null && epoch == current?.accountEpoch()) {
                    AnalyticsGrant(
                        "$epoch:${session.sessionId}",
                        session.generation,
                        session.accessToken,
                        epoch
                    )
                } else null
            },
            { token, request ->
                AnalyticsHttpApi("https://media.example/cartadmin").send(request, token)
            },
            { rejected ->
                controller()?.recoverAnalyticsSession(
                    rejected.epoch,
                    rejected.revision
                )
            },
        ).also { runtime = it }
        target.enabled(true)
        target.foreground(foreground)
        val scheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread({
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
                runnable.run()
            }, "member-analytics").apply { isDaemon = true }
        }
        // Exceptions are caught inside the task because a scheduled task that throws is not run
        // again. The first pulse runs at once, and each later one starts one second after the
        // previous one finishes.
        scheduler.scheduleWithFixedDelay({
            try {
                target.pulse()
            } catch (e: Exception) {
            }
        }, 0, 1, TimeUnit.SECONDS)
        worker = scheduler
        return true
    }

    @Synchronized
    fun foreground(value: Boolean) {
        foreground = value
        try {
            runtime?.foreground(value)
            if (value && AnalyticsActivation.mayAutoEnable(instrumentation(), true, disabledByUser)) {
                startCollector()
            }
        } catch (e: Exception) {
        }
    }

    fun playerObserver(epoch: Long): AnalyticsPlaybackObserver {
        // Looked up on every call, so an observer created before the collector starts begins
        // forwarding once a runtime exists; until then, events are dropped.
        fun sink() = runtime?.forEpoch(epoch)
        return object : AnalyticsPlaybackObserver {
            override fun source(
                content: AnalyticsContent?
            ) {
                sink()?.source(content)
            }

            override fun state(state: AnalyticsPlaybackState) {
                sink()?.state(state)
            }

            override fun firstFrame() {
                sink()?.firstFrame()
            }

            override fun error(code: String) {
                sink()?.error(code)
            }

            override fun stop(reason: String) {
                sink()?.stop(reason)
            }
        }
    }

    @Synchronized
    fun guideSample(accessId: Long, ms: Long) {
        try {
            runtime?.guideSample(accessId, ms)
        } catch (e: Exception) {
        }
    }

    /**
     * Any failure while reading package or device details yields null, which makes startCollector
     * return false and leaves the collector off.
     */
    private fun metadata(): AnalyticsApp? = try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from API 28, and older releases fall back to the int versionCode.
        val code =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress(
                "DEPRECATION"
            ) info.versionCode.toLong()
        // Either television UI mode or the leanback system feature marks the device as leanback.
        val leanback =
            (context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION || context.packageManager.hasSystemFeature(
                "android.software.leanback"
            )
        AnalyticsAppMetadata.create(
            info.versionName,
            code,
            Build.VERSION.SDK_INT,
            Build.MODEL,
            leanback,
            context.resources.configuration.smallestScreenWidthDp,
        )
    } catch (e: Exception) {
        null
    }
}
