/*
 * Lets another thread stop an update download. cancel sets a flag and disconnects any attached
 * connection, while the worker calls check between steps and attach before using a connection.
 * attach rechecks the flag after storing the connection, so a cancel that races with it still
 * disconnects that connection.
 */
package biz.alvavan.universalplayer.updates

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection

class UpdateCancellation {
    private val cancelled = AtomicBoolean(false)
    private val connection = AtomicReference<HttpsURLConnection?>(null)

    fun cancel() {
        cancelled.set(true)
        connection.getAndSet(null)?.disconnect()
    }

    @Throws(UpdateCancelled::class)
    fun check() {
        if (cancelled.get() || Thread.currentThread().isInterrupted) throw UpdateCancelled()
    }

    @Throws(UpdateCancelled::class)
    fun attach(value: HttpsURLConnection) {
        check()
        connection.set(value)
        if (cancelled.get()) {
            connection.getAndSet(null)?.disconnect()
            throw UpdateCancelled()
        }
    }

    fun detach(value: HttpsURLConnection) {
        // compareAndSet keeps a connection that has since replaced this one.
        connection.compareAndSet(value, null)
    }
}
