/*
 * Times each stage of reading a catalogue response and turning it into models, then reports the
 * totals in whole milliseconds as LibraryNativeTimings. Callers wrap each stage in the matching
 * inline function, and they set headerNanos and responseBytes directly.
 */
package biz.alvavan.universalplayer.media.library

/**
 * Accumulates per-phase timings of a catalogue response; time spent in nested
 * phases is excluded from the enclosing phase.
 */
class NativeCatalogueMeasurement {
    var headerNanos: Long = 0
    var bodyNanos: Long = 0
    var decodeNanos: Long = 0
    var jsonNanos: Long = 0
    var framingNanos: Long = 0
    var modelNanos: Long = 0
    var responseBytes: Long = 0

    val inputNanos: Long get() = bodyNanos + decodeNanos

    inline fun <T> decode(block: () -> T): T {
        val started = System.nanoTime()
        val beforeBody = bodyNanos
        try {
            return block()
        } finally {
            // Body time added inside the block is removed; for example, a 10 ms block during which
            // bodyNanos grew by 4 ms adds 6 ms, and a negative result clamps to zero.
            val elapsed = System.nanoTime() - started - (bodyNanos - beforeBody)
            decodeNanos += elapsed.coerceAtLeast(0L)
        }
    }

    inline fun <T> framing(block: () -> T): T {
        val started = System.nanoTime()
        val beforeInput = inputNanos
        val beforeJson = jsonNanos
        try {
            return block()
        } finally {
            // Subtracts both the body-plus-decode time and the json time that accrued inside the
            // framing block.
            val elapsed = System.nanoTime() - started -
                (inputNanos - beforeInput) - (jsonNanos - beforeJson)
            framingNanos += elapsed.coerceAtLeast(0L)
        }
    }

    /**
     * Unlike decode and framing, json and model add their whole elapsed time with nothing
     * subtracted.
     */
    inline fun <T> json(block: () -> T): T {
        val started = System.nanoTime()
        try {
            return block()
        } finally {
            jsonNanos += (System.nanoTime() - started).coerceAtLeast(0L)
        }
    }

    inline fun <T> model(block: () -> T): T {
        val started = System.nanoTime()
        try {
            return block()
        } finally {
            modelNanos += (System.nanoTime() - started).coerceAtLeast(0L)
        }
    }

    /**
     * Integer division truncates, so 1_999_999 ns reports as 1 ms, and responseBytes passes
     * through unchanged.
     */
    fun snapshot(): LibraryNativeTimings = LibraryNativeTimings(
        headerNanos / 1_000_000L,
        bodyNanos / 1_000_000L,
        decodeNanos / 1_000_000L,
        jsonNanos / 1_000_000L,
        framingNanos / 1_000_000L,
        modelNanos / 1_000_000L,
        responseBytes
    )
}
