/*
 * Remembers the last view context in shared preferences in two places. The global keys hold the
 * most recent context, and keys prefixed "access:<id>:" hold one context per access. Everything
 * read back must pass ContextPolicy.valid, or null is returned. save keeps both copies in step in
 * a single edit.
 */
package biz.alvavan.universalplayer.ui

import android.content.Context
import android.content.SharedPreferences

internal class LastContextStore(private val prefs: SharedPreferences) {
    constructor(context: Context) :
        this(context.getSharedPreferences("last_view_context", Context.MODE_PRIVATE))

    /**
     * If nothing was saved, accessId defaults to 0, which fails validation, so the result is null.
     */
    fun load(): LastViewContext? = LastViewContext(
        accessId = prefs.getLong("access", 0),
        section = prefs.getString("section", "LIVE") ?: "LIVE",
        categoryId = prefs.getString("category", null),
        channelId = prefs.getString("channel", null),
        mode = prefs.getString("mode", "LIST") ?: "LIST"
    ).takeIf(ContextPolicy::valid)

    fun loadForAccess(accessId: Long): LastViewContext? {
        if (accessId <= 0) return null
        val prefix = "access:$accessId:"
        // When there are no scoped keys for this access, the global context is used, but only if
        // it belongs to the same access.
        if (prefix + "section" !in prefs) {
            return load()?.takeIf { it.accessId == accessId }
        }
        return LastViewContext(
            accessId = accessId,
            section = prefs.getString(prefix + "section", "LIVE") ?: "LIVE",
            categoryId = prefs.getString(prefix + "category", null),
            channelId = prefs.getString(prefix + "channel", null),
            mode = prefs.getString(prefix + "mode", "LIST") ?: "LIST"
        ).takeIf(ContextPolicy::valid)
    }

    fun save(value: LastViewContext) {
        if (!ContextPolicy.valid(value)) return
        val prefix = "access:${value.accessId}:"
        val previous = load()
        // A write is skipped only when the global and the scoped copies both already equal the new
        // value.
        if (previous == value && prefix + "section" in prefs &&
            loadForAccess(value.accessId) == value
        ) {
            return
        }
        // For example, if the global keys hold access 3 with no scoped keys and access 5 is then
        // saved, access 3 is first copied to "access:3:*". After that the globals become access 5
        // and "access:5:*" is written.
        val editor = prefs.edit()
        // Copy the previous context into its per-access keys if it has none yet.
        if (previous != null && "access:${previous.accessId}:section" !in prefs) {
            editor.writeScoped(previous)
        }
        // The global and scoped keys go into one editor and are applied together, so they cannot
        // be stored half-updated.
        editor
            .putLong("access", value.accessId)
            .putString("section", value.section)
            .putString("category", value.categoryId)
            .putString("channel", value.channelId)
            .putString("mode", value.mode)
            .writeScoped(value)
            .apply()
    }

    private fun SharedPreferences.Editor.writeScoped(
        value: LastViewContext
    ): SharedPreferences.Editor {
        val prefix = "access:${value.accessId}:"
        return putString(prefix + "section", value.section)
            .putString(prefix + "category", value.categoryId)
            .putString(prefix + "channel", value.channelId)
            .putString(prefix + "mode", value.mode)
    }

    fun clear() {
        // Removes every entry, including all per-access contexts.
        prefs.edit().clear().apply()
    }
}
