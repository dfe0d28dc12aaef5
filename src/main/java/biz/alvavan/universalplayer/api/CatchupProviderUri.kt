/*
 * Checks a catch-up stream URL before it is used: it must be plain http or https with no user
 * info, query or fragment, name a public host other than the member server, and carry a timeshift
 * path whose parts are each range-checked. validate runs every check inside one try, so a failed
 * require, an unparsable URI or an impossible date all end as ApiFailure.invalidResponse. Host
 * checking flows through publicHost, which sends bracketed literals to publicIpv6, names
 * containing letters or other non-digit characters to a label check, and dotted digits to
 * publicIpv4. The object holds only immutable patterns, a formatter and a set, so calls share no
 * changing state.
 */
package biz.alvavan.universalplayer.api

import java.net.URI
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale

internal object CatchupProviderUri {
    // {base path}/timeshift/{user}/{password}/{minutes}/{yyyy-MM-dd:HH-mm}/{stream id}.ts
    private val route = Regex(
        "(?:/[A-Za-z0-9_~-]+)*/timeshift/([^/]+)/([^/]+)/([0-9]{1,3})/([0-9]{4}-[0-9]{2}-[0-9]{2}:[0-9]{2}-[0-9]{2})/([1-9][0-9]{0,9})\\.ts"
    )
    /**
     * STRICT with the uuuu year rejects impossible dates such as a thirtieth of February instead
     * of adjusting them, so the parse in validate fails on them.
     */
    private val wallTime: DateTimeFormatter =
        DateTimeFormatter.ofPattern("uuuu-MM-dd:HH-mm").withResolverStyle(ResolverStyle.STRICT)
    /**
     * Final labels that stop a DNS name from counting as public; publicHost compares them with the
     * last label only.
     */
    private val reserved = setOf(
        "localhost", "local", "localdomain", "internal", "intranet",
        "lan", "home", "test", "invalid", "onion", "example", "arpa"
    )

    fun validate(value: String, durationSeconds: Long, offsetSeconds: Long, memberHost: String) {
        try {
            // Whitespace, control characters, DEL and backslashes are refused before parsing, with
            // the length capped between 1 and 16384 characters.
            require(value.length in 1..16_384 && value.none { it.code <= 0x20 || it.code == 0x7f || it == '\\' })
            // Encoded NUL, slash and backslash are refused so that no path segment can carry a
            // hidden separator once decoded.
            require(!Regex("%(?:00|2f|5c)", RegexOption.IGNORE_CASE).containsMatchIn(value))
            val uri = URI(value)
            require(uri.scheme in setOf("http", "https") && uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null)
            require(uri.port in -1..65_535 && uri.port != 0)
            val host = requireNotNull(uri.host).lowercase(Locale.ROOT)
            // The provider must be a public host other than the member server itself.
            require(host != memberHost.lowercase(Locale.ROOT) && publicHost(host))
            // matchEntire requires the whole raw path to fit; groups 1 to 5 hold the user,
            // password, minutes, wall time and stream id.
            val result = requireNotNull(route.matchEntire(uri.rawPath.orEmpty()))
            // Decodes the user and password segments and refuses dot segments, so an encoded pair
            // of dots is caught as well.
            repeat(2) { index -> require(URLDecoder.decode(result.groupValues[index + 1], "UTF-8") !in setOf(".", "..")) }
            val minutes = result.groupValues[3].toLong()
            require(minutes in 1..721)
            // The minutes must be the duration plus offset rounded up to whole minutes: 3600 and
            // 30 seconds give (3630 + 59) / 60 = 61.
            require(minutes == (durationSeconds + offsetSeconds + 59) / 60)
            LocalDateTime.parse(result.groupValues[4], wallTime)
            val streamId = result.groupValues[5].toLong()
            // The pattern allows ten digits, so 9999999999 matches it; this check caps the id to
            // the positive Int range.
            require(streamId in 1..<2_147_483_648L)
        } catch (_: Exception) {
            throw ApiFailure.invalidResponse()
        }
    }

    private fun publicHost(value: String): Boolean {
        // URI.host keeps the brackets around an IPv6 literal, so they are stripped here.
        if (value.startsWith("[")) return publicIpv6(value.removePrefix("[").removeSuffix("]"))
        if (value.any { !it.isDigit() && it != '.' }) {
            val labels = value.split('.')
            // Needs at least two labels of 1 to 63 lowercase letters, digits or inner hyphens and
            // a final label with a letter that is not reserved: "cdn.tv" passes, "box.lan" and
            // "a..b" fail.
            if (value.length <= 253 && labels.size >= 2 && labels.all { it.length in 1..63 && it.matches(Regex("[a-z0-9](?:[a-z0-9-]*[a-z0-9])?")) && it !in setOf("localhost", "localdomain") } && labels.last() !in reserved && labels.last().any { it in 'a'..'z' }) return true
            return false
        }
        return publicIpv4(value)
    }

    private fun publicIpv4(value: String): Boolean {
        val parts = value.split('.')
        // Leading zeros are refused, so "010" cannot be read as anything but invalid.
        if (parts.size != 4 || parts.any { !it.matches(Regex("0|[1-9][0-9]{0,2}")) }) return false
        val octets = parts.map(String::toInt)
        if (octets.any { it > 255 }) return false
        val first = octets[0]; val second = octets[1]; val third = octets[2]
        // Excludes private, loopback, shared, link-local, multicast and documentation ranges.
        return first in 1..223 && first !in setOf(10, 127) && !(first == 100 && second in 64..127) && !(first == 169 && second == 254) &&
            !(first == 172 && second in 16..31) && !(first == 192 && (second == 168 || second == 0 || (second == 88 && third == 99))) &&
            !(first == 198 && (second in 18..19 || (second == 51 && third == 100))) && !(first == 203 && second == 0 && third == 113)
    }

    private fun publicIpv6(value: String): Boolean {
        // Accepts lowercase hex and colons only, which validate supplies by lowercasing the host;
        // dotted IPv4 tails are refused.
        if (value.any { it !in "0123456789abcdef:" } || value.count { it == ':' } < 2) return false
        val sections = value.split("::")
        if (sections.size > 2) return false
        val head = if (sections[0].isEmpty()) emptyList() else sections[0].split(':')
        val tail = if (sections.size == 2 && sections[1].isNotEmpty()) sections[1].split(':') else emptyList()
        if ((head + tail).any { !it.matches(Regex("[0-9a-f]{1,4}")) }) return false
        // Without "::" exactly eight groups are needed; with it fewer than eight explicit groups,
        // so the gap fills at least one.
        if (sections.size == 1 && head.size != 8 || sections.size == 2 && head.size + tail.size >= 8) return false
        // Fills the gap with zero groups: "2a00:1::5" gives head 2a00 and 1, tail 5, and five
        // zeros between.
        val groups = (head + List(8 - head.size - tail.size) { "0" } + tail).map { it.toInt(16) }
        // Only global unicast addresses, excluding 6to4, special-purpose and documentation blocks.
        return groups[0] in 0x2000..0x3fff && groups[0] != 0x2002 && !(groups[0] == 0x2001 && (groups[1] in 0..0x01ff || groups[1] == 0x0db8)) && !(groups[0] == 0x3fff && groups[1] < 0x1000)
    }
}
