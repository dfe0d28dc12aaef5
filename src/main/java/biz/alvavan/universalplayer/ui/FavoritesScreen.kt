/*
 * Shows a remote-control friendly favorites screen. It has a header with menu and refresh buttons,
 * one tab per section, a status line, a list of favorite rows and a remove button. The screen
 * never loads data itself. Tab clicks report the section through changedSection, and the host
 * pushes rows back through render. render keeps the selection by key and restores the scroll
 * offset. Key listeners route D-pad focus between the tabs, the list and the remove button. Each
 * cell tracks what its artwork view was bound for, and it swaps in a fresh view when that changes.
 */
package biz.alvavan.universalplayer.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import biz.alvavan.universalplayer.R
import biz.alvavan.universalplayer.media.design.MediaPalette
import biz.alvavan.universalplayer.media.library.LibraryArtworkView
import biz.alvavan.universalplayer.media.library.LibraryFocusRestoration
import biz.alvavan.universalplayer.media.search.SearchDocument
import biz.alvavan.universalplayer.media.search.SearchKind

/**
 * sections pairs a section key with a string resource id for its tab label; it must not be empty,
 * because section reads sections.first() at construction.
 */
internal class FavoritesScreen(
    context: Context,
    private val palette: MediaPalette,
    private val sections: List<Pair<String, Int>>,
    private val changedSection: (String) -> Unit,
    private val open: (String) -> Unit,
    private val remove: (String) -> Unit,
    private val refresh: () -> Unit,
    private val menu: () -> Unit,
    private val bindArtwork: (LibraryArtworkView, Row) -> Unit = { _, _ -> }
) : LinearLayout(context) {
    // key identifies a favorite everywhere: stable list ids, the remembered selection, cell tags
    // and the open and remove callbacks.
    data class Row(val key: String, val title: String, val artwork: SearchDocument? = null)

    // Starts at the first section's key and changes only through a tab click.
    var section = sections.first().first
        private set
    private var rows = emptyList<Row>()
    // Selection is held by key rather than position, so render can find the same favorite after
    // rows are reordered.
    private var selectedKey: String? = null
    // The identity last passed to render; when it changes, every visible cell drops its artwork.
    private var artworkIdentity: Any? = null
    private val tabs = LinkedHashMap<String, Button>()
    private val status = TextView(context)
    private val list = ListView(context)
    private val removeButton: Button
    private val adapter = object : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(position: Int) = rows[position]
        // Ids come from the row key, so the ListView keeps item identity across
        // notifyDataSetChanged.
        override fun getItemId(position: Int) = LibraryFocusRestoration.stableId(rows[position].key)
        override fun hasStableIds() = true
        // Recycled views are reused only when they are FavoriteCells; any other view is replaced.
        override fun getView(position: Int, recycled: View?, parent: ViewGroup?): View =
            (recycled as? FavoriteCell ?: FavoriteCell()).apply { bind(rows[position]) }
    }

    init {
        orientation = VERTICAL
        setPadding(dp(20), dp(12), dp(20), dp(12))
        setBackgroundColor(palette.background)
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(button(context.getString(R.string.media_menu)) { menu() },
                LayoutParams(dp(120), dp(48)))
            addView(TextView(context).apply {
                setText(R.string.favorite_title)
                textSize = 25f
                setTextColor(palette.text)
                setPadding(dp(20), 0, 0, 0)
            }, LayoutParams(0, dp(48), 1f))
            addView(button(context.getString(R.string.favorite_refresh)) { refresh() },
                LayoutParams(dp(140), dp(48)))
        }, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        addView(LinearLayout(context).also { tabs ->
            sections.forEach { (key, labelId) ->
                tabs.addView(button(context.getString(labelId)) {
                    // A new section clears the selection and asks the host for rows. Re-clicking
                    // the current tab only moves focus into the list.
                    if (section != key) {
                        section = key
                        selectedKey = null
                        changedSection(key)
                    } else list.requestFocus()
                }.apply {
                    tag = "favorite:section:$key"
                    this@FavoritesScreen.tabs[key] = this
                    // DPAD_DOWN is consumed on both press and release, so default focus search
                    // cannot move elsewhere. Focus moves only on press, and only when there are
                    // rows.
                    setOnKeyListener { _, code, event ->
                        if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                            if (event.action == KeyEvent.ACTION_DOWN && rows.isNotEmpty()) {
                                list.requestFocus()
                                list.setSelection(0)
                            }
                            true
                        } else false
                    }
                }, LayoutParams(0, dp(50), 1f).apply { marginEnd = dp(8) })
            }
        }, LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) })
        status.apply {
            setTextColor(palette.text)
            textSize = 14f
            setPadding(0, dp(8), 0, dp(8))
        }
        addView(status, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        list.apply {
            id = View.generateViewId()
            tag = "favorite:list"
            // The framework does not save or restore the list state; render manages the position.
            isSaveEnabled = false
            setAdapter(this@FavoritesScreen.adapter)
            isFocusable = true
            isFocusableInTouchMode = true
            // The list selector uses the same focused and selected highlight as the buttons.
            selector = background()
            dividerHeight = dp(3)
            setOnItemClickListener { _, _, position, _ ->
                rows.getOrNull(position)?.let {
                    selectedKey = it.key
                    open(it.key)
                }
            }
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    selectedKey = rows.getOrNull(position)?.key
                }
                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        }
        addView(list, LayoutParams(MATCH_PARENT, 0, 1f))
        // With no remembered selection, the first row is removed; on an empty list nothing is
        // called.
        removeButton = button(context.getString(R.string.favorite_remove)) {
            (selectedKey ?: rows.firstOrNull()?.key)?.let(remove)
        }.apply { tag = "favorite:remove" }
        addView(removeButton, LayoutParams(MATCH_PARENT, dp(50)).apply { topMargin = dp(10) })
        list.setOnKeyListener { _, code, event ->
            val index = list.selectedItemPosition.coerceAtLeast(0)
            when {
                code == KeyEvent.KEYCODE_DPAD_UP && index == 0 -> {
                    if (event.action == KeyEvent.ACTION_DOWN) tabs[section]?.requestFocus()
                    true
                }
                // With no rows, lastIndex is -1, so any Down press goes to the remove button.
                code == KeyEvent.KEYCODE_DPAD_DOWN && index >= rows.lastIndex -> {
                    if (event.action == KeyEvent.ACTION_DOWN) removeButton.requestFocus()
                    true
                }
                code == KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (event.action == KeyEvent.ACTION_DOWN) removeButton.requestFocus()
                    true
                }
                else -> false
            }
        }
        removeButton.setOnKeyListener { _, code, event ->
            if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    // Up or Left returns to the list, or to the active tab when the list is empty.
                    if (rows.isNotEmpty()) list.requestFocus() else tabs[section]?.requestFocus()
                }
                true
            } else false
        }
        // The initial empty render shows the empty status and disables remove until the host
        // supplies rows.
        render(emptyList())
    }

    // opening marks an open in progress: it replaces the status text, hides synchronization and
    // disables the list and remove. artworkIdentity is compared with the previous call to decide
    // whether cell artwork must be rebuilt.
    fun render(
        next: List<Row>,
        opening: Boolean = false,
        synchronization: String? = null,
        artworkIdentity: Any? = null
    ) {
        tabs.forEach { (key, button) -> button.isSelected = key == section }
        val identityChanged = this.artworkIdentity != artworkIdentity
        this.artworkIdentity = artworkIdentity
        if (identityChanged) {
            (0 until list.childCount)
                .mapNotNull { index -> list.getChildAt(index) as? FavoriteCell }
                .forEach(FavoriteCell::clearArtwork)
        }
        // Unchanged rows with the same identity skip the adapter refresh, but the tabs, status and
        // enabled state below are still updated.
        if (rows != next || identityChanged) {
            val selected = selectedKey
            val firstPosition = list.firstVisiblePosition
            val selectedIndex = rows.indexOfFirst { it.key == selected }
            // This reads the pixel offset before rows change. Example: firstPosition 5 and
            // selected index 7 use child 2. An off-screen selection gives a negative index,
            // getChildAt returns null, and child 0 is used instead.
            val firstTop = (list.getChildAt(selectedIndex - firstPosition)
                ?: list.getChildAt(0))?.top ?: 0
            val previousKeys = rows.map { it.key }
            val nextKeys = next.map { it.key }
            val structuralChange = previousKeys != nextKeys
            rows = next
            val index = next.indexOfFirst { it.key == selected }
            // If the selected key is gone, the first visible position is used, clamped into range.
            // Example: firstPosition 5 with 3 rows gives 2. With no rows it gives 0, and the
            // selection becomes null.
            val targetPosition = if (index >= 0) index else firstPosition.coerceIn(0, rows.lastIndex.coerceAtLeast(0))
            val targetTop = if (index >= 0) firstTop else list.getChildAt(0)?.top ?: 0
            selectedKey = rows.getOrNull(targetPosition)?.key
            adapter.notifyDataSetChanged()
            // The list is repositioned only when keys were added, removed or reordered; title or
            // artwork edits keep the scroll as it is.
            if (rows.isNotEmpty() && structuralChange) list.setSelectionFromTop(targetPosition, targetTop)
        }
        status.text = when {
            opening -> context.getString(R.string.favorite_opening)
            rows.isEmpty() -> context.getString(R.string.favorite_empty)
            else -> context.getString(R.string.favorite_count, rows.size)
        }
        if (!opening && !synchronization.isNullOrBlank()) status.append(" · $synchronization")
        removeButton.isEnabled = rows.isNotEmpty() && !opening
        list.isEnabled = !opening
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Posted so the request runs after layout. It is skipped if the view was detached
        // meanwhile or something inside already holds focus.
        post {
            if (isAttachedToWindow && !hasFocus()) tabs[section]?.requestFocus()
        }
    }

    private fun button(label: String, action: () -> Unit) = Button(context).apply {
        id = View.generateViewId()
        text = label
        isAllCaps = false
        setTextColor(palette.text)
        background = background()
        setOnClickListener { action() }
    }

    // StateListDrawable uses the first matching state, so the empty default set must stay last.
    // Focused and selected share one highlight.
    private fun background() = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), shape(true))
        addState(intArrayOf(android.R.attr.state_selected), shape(true))
        addState(IntArray(0), shape(false))
    }

    private fun shape(selected: Boolean) = GradientDrawable().apply {
        setColor(if (selected) palette.selection else palette.surface)
        cornerRadius = dp(8).toFloat()
        setStroke(dp(if (selected) 2 else 1), if (selected) palette.accent else palette.border)
    }

    // The value is rounded to the nearest pixel: 11 at density 1.5 gives 16.5 + 0.5 = 17.
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()

    /** What a cell's artwork view was last bound for. */
    private data class ArtworkBinding(
        val key: String,
        val document: SearchDocument?,
        val source: Any?
    )

    // The cell takes no focus and blocks its children, so the ListView alone owns focus, selection
    // and clicks.
    private inner class FavoriteCell : LinearLayout(context) {
        private val imageFrame = FrameLayout(context)
        private val placeholder = TextView(context).apply {
            textSize = 11f
            setTextColor(palette.muted)
            gravity = Gravity.CENTER
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        private var artwork = LibraryArtworkView(context)
        private val title = TextView(context).apply {
            textSize = 19f
            maxLines = 2
            setTextColor(palette.text)
            ellipsize = TextUtils.TruncateAt.END
        }
        private var binding: ArtworkBinding? = null

        init {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isFocusable = false
            isClickable = false
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            setPadding(dp(12), dp(6), dp(12), dp(6))
            imageFrame.setBackgroundColor(palette.background)
            imageFrame.addView(
                placeholder,
                FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            )
            imageFrame.addView(
                artwork,
                FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            )
            addView(imageFrame, LayoutParams(dp(60), dp(90)).apply { marginEnd = dp(16) })
            addView(title, LayoutParams(0, WRAP_CONTENT, 1f))
        }

        fun bind(row: Row) {
            // Live items, or anything in the "LIVE" section, get a square 64 dp tile and a shorter
            // row instead of a 60×90 poster.
            val compact = row.artwork?.kind == SearchKind.LIVE ||
                section == "LIVE"
            minimumHeight = dp(if (compact) 76 else 102)
            imageFrame.layoutParams = LayoutParams(
                dp(if (compact) 64 else 60),
                dp(if (compact) 64 else 90)
            ).apply { marginEnd = dp(16) }
            placeholder.text = if (compact) "★" else context.getString(R.string.library_poster_placeholder)
            title.text = "★  ${row.title}"
            tag = "favorite:row:${row.key}"
            // If the key, document or identity differs from the last bind (for example, a recycled
            // cell showing another row), a fresh artwork view is installed. This keeps the old
            // image from showing while bindArtwork loads the new one.
            val expected = ArtworkBinding(row.key, row.artwork, artworkIdentity)
            if (binding != expected) {
                clearArtwork()
                binding = expected
            }
            // A failing artwork binding must not break the row.
            runCatching { bindArtwork(artwork, row) }
        }

        /** Replaces the artwork view with a fresh one. */
        fun clearArtwork() {
            // A new view is created rather than reset, so any work tied to the old view stays with
            // the detached instance. binding becomes null, so the next bind records a new binding.
            imageFrame.removeView(artwork)
            artwork = LibraryArtworkView(context)
            imageFrame.addView(artwork, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            binding = null
        }
    }
}
