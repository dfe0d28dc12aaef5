/*
 * Reads and writes one whole string map, and both calls may throw IOException.
 */
package biz.alvavan.universalplayer.parental

import java.io.IOException

interface ParentalStorage {
    @Throws(IOException::class)
    fun read(): Map<String, String>

    @Throws(IOException::class)
    fun write(values: Map<String, String>)
}
