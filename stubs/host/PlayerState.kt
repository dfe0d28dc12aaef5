/*
 * Stand-in (host side) for the member backend's player-state routes: favorites
 * (state-favorites.php, state-favorite-set.php) and progress (state-progress.php,
 * state-playback-start.php, state-progress-set.php). Each member, access and kind has a namespace
 * with a revision counter; a change whose base revision is not the item's current one is answered
 * as a conflict, and a repeated operation id gets its first answer again.
 */
package standin

import java.time.Instant

internal class PlayerState(private val backend: MemberBackend, private val catalogue: Catalogue) {
    private class Favorite(val kind: String, val contentId: String, val providerType: String) {
        var title = ""; var categoryId = ""; var favorite = false; var revision = 0L
    }
    private class Favorites(val namespace: String) {
        var revision = 0L
        val rows = LinkedHashMap<String, Favorite>()
        val operations = mutableMapOf<String, Any>()
    }
    private class Progress(val type: String, val id: String) {
        var revision = 0L; var epoch = ""; var sequence = 0L; var position = 0L
        var duration: Long? = null; var completed = false; var watched: Instant? = null
    }
    private class Progresses(val namespace: String) {
        val items = LinkedHashMap<String, Progress>()
        val operations = mutableMapOf<String, Any>()
    }

    private val favorites = mutableMapOf<Triple<Long, Long, String>, Favorites>()
    private val progress = mutableMapOf<Pair<Long, Long>, Progresses>()

    fun handle(route: String, call: Call) {
        val session = backend.authenticate(call)
        val input = if (call.method == "POST") backend.body(call) else call.query
        val access = backend.access(session, input["access_id"])
        val member = session.member.id
        when (route) {
            "state-favorites.php" -> {
                val kind = kind(input["kind"])
                call.ok(list(favorites(member, access.id, kind), call.query["cursor"]))
            }
            "state-favorite-set.php" -> {
                val kind = kind(input["item_type"])
                call.ok(set(favorites(member, access.id, kind), kind, input))
            }
            "state-progress.php" -> {
                val space = progress.getOrPut(member to access.id) { Progresses("access-${access.id}/progress") }
                if (call.query["mode"] == "continue") return call.ok(mapOf("items" to continuing(space)))
                val item = progressItem(space, input)
                call.ok(linkedMapOf("namespace" to space.namespace, "progress" to snapshot(item)))
            }
            "state-playback-start.php", "state-progress-set.php" -> {
                val space = progress.getOrPut(member to access.id) { Progresses("access-${access.id}/progress") }
                call.ok(progressChange(space, input, start = route == "state-playback-start.php"))
            }
            else -> call.fail(404, "not_found")
        }
    }

    private fun favorites(member: Long, access: Long, kind: String) =
        favorites.getOrPut(Triple(member, access, kind)) { Favorites("access-$access/$kind") }

    private fun kind(raw: Any?) = (raw as? String)?.takeIf { it in setOf("live", "movie", "series") } ?: throw Refused(400, "invalid_item_type")

    private fun list(space: Favorites, cursor: String?): Any {
        val offset = if (cursor == null) 0 else {
            val (revision, at) = cursor.split(':').takeIf { it.size == 2 } ?: throw Refused(400, "invalid_cursor")
            if (revision != space.revision.toString()) throw Refused(409, "favorites_snapshot_changed")
            at.toIntOrNull()?.takeIf { it in 0..space.rows.size } ?: throw Refused(400, "invalid_cursor")
        }
        val rows = space.rows.values.toList()
        val next = offset + PAGE
        return linkedMapOf("namespace" to space.namespace, "revision" to space.revision.toString(),
            "items" to rows.drop(offset).take(PAGE).map(::row),
            "next_cursor" to if (next < rows.size) "${space.revision}:$next" else null)
    }

    private fun set(space: Favorites, kind: String, body: Map<String, Any?>): Any {
        val contentId = (body["content_id"] as? String)?.takeIf { Regex("[A-Za-z0-9_*.:-]{1,191}").matches(it) }
            ?: throw Refused(400, "invalid_content_id")
        val providerType = (body["provider_type"] as? String)?.takeIf {
            it in when (kind) { "live" -> setOf("xtream", "itv"); "movie" -> setOf("xtream", "vod"); else -> setOf("xtream", "vod", "series") }
        } ?: throw Refused(400, "invalid_provider_type")
        val desired = when (body["favorite"]) { "true" -> true; "false" -> false; else -> throw Refused(400, "invalid_input") }
        val base = body["base_revision"] as? String ?: throw Refused(400, "invalid_input")
        val operation = (body["operation_id"] as? String)?.takeIf { MemberBackend.UUID.matches(it) } ?: throw Refused(400, "invalid_input")
        val title = metadata(body["title"], 256)
        val category = metadata(body["category_id"], 191)
        if (body["namespace"] != space.namespace) throw Refused(409, "favorites_scope_changed")
        space.operations[operation]?.let { return it }
        val key = "$providerType:$contentId"
        val row = space.rows[key] ?: Favorite(kind, contentId, providerType)
        val applied = base == row.revision.toString()
        if (applied) {
            row.favorite = desired
            row.revision = ++space.revision
            title?.let { row.title = it }
            category?.let { row.categoryId = it }
            space.rows[key] = row
        }
        return linkedMapOf("item" to row(row), "revision" to row.revision.toString(), "favorite" to row.favorite,
            "applied" to applied, "conflict" to !applied).also { space.operations[operation] = it }
    }

    private fun metadata(raw: Any?, max: Int): String? = raw?.let {
        (it as? String)?.takeIf { text -> text.length <= max && text.none { c -> c < ' ' || c == '\u007f' } && "://" !in text }
            ?: throw Refused(400, "invalid_metadata")
    }

    private fun row(row: Favorite) = linkedMapOf("item_type" to row.kind, "content_id" to row.contentId,
        "provider_type" to row.providerType, "title" to row.title, "category_id" to row.categoryId,
        "favorite" to row.favorite, "revision" to row.revision.toString())

    private fun progressItem(space: Progresses, input: Map<String, Any?>): Progress {
        val type = (input["item_type"] as? String)?.takeIf { it in setOf("movie", "episode") } ?: throw Refused(400, "invalid_item_type")
        val id = (input["content_id"] as? String)?.takeIf { Regex("[1-9][0-9]{0,19}").matches(it) } ?: throw Refused(400, "invalid_content_id")
        return space.items["$type:$id"] ?: Progress(type, id)
    }

    private fun progressChange(space: Progresses, body: Map<String, Any?>, start: Boolean): Any {
        val item = progressItem(space, body)
        val base = body["base_revision"] as? String ?: throw Refused(400, "invalid_input")
        val operation = (body["operation_id"] as? String)?.takeIf { MemberBackend.UUID.matches(it) } ?: throw Refused(400, "invalid_input")
        fun number(name: String, range: LongRange) = (body[name] as? String)?.toLongOrNull()?.takeIf { it in range } ?: throw Refused(400, "invalid_input")
        val replay = if (start) (body["replay"] as? String)?.toBooleanStrictOrNull() ?: throw Refused(400, "invalid_input") else false
        val sample = if (start) null else Triple(number("sequence", 1..Long.MAX_VALUE), number("position_seconds", 0L..604_800L),
            number("duration_seconds", 0L..604_800L))
        val ended = if (start) false else (body["ended"] as? String)?.toBooleanStrictOrNull() ?: throw Refused(400, "invalid_input")
        space.operations[operation]?.let { return it }
        val applied = body["namespace"] == space.namespace && base == item.revision.toString() &&
            (sample == null || body["epoch"] == item.epoch && item.epoch.isNotEmpty() && sample.first > item.sequence)
        if (applied) {
            item.revision++
            item.watched = Times.now()
            if (sample == null) {
                item.epoch = Ids.uuid(); item.sequence = 0
                if (replay) { item.position = 0; item.completed = false }
            } else {
                item.sequence = sample.first
                item.position = sample.second
                if (sample.third > 0) item.duration = sample.third
                item.completed = ended
            }
            space.items["${item.type}:${item.id}"] = item
        }
        return linkedMapOf("applied" to applied, "conflict" to !applied, "progress" to snapshot(item))
            .also { space.operations[operation] = it }
    }

    /** Not finished, most recent first, one entry per series, at most 20. */
    private fun continuing(space: Progresses) = space.items.values
        .filter { !it.completed && it.position > 0 }
        .sortedByDescending { it.watched }
        .distinctBy { item -> catalogue.episodes.firstOrNull { item.type == "episode" && it.id == item.id }?.series?.id ?: item.id }
        .take(20).map(::snapshot)

    private fun snapshot(item: Progress): Map<String, Any?> {
        val result = linkedMapOf<String, Any?>("item_type" to item.type, "content_id" to item.id)
        if (item.type == "movie") catalogue.movies.firstOrNull { it.id == item.id }?.let {
            result["title"] = it.name; result["category_id"] = it.category
        } else catalogue.episodes.firstOrNull { it.id == item.id }?.let {
            result["title"] = it.series.name; result["category_id"] = it.series.category; result["series_id"] = it.series.id
            result["season_number"] = it.season; result["episode_num"] = it.number
        }
        result += linkedMapOf("revision" to item.revision.toString(), "epoch" to item.epoch, "sequence" to item.sequence.toString(),
            "position_seconds" to item.position, "duration_seconds" to item.duration, "completed" to item.completed)
        item.watched?.let { result["last_watched_at"] = Times.iso(it) }
        return result
    }

    private companion object {
        const val PAGE = 50
    }
}
