/*
 * Shows the search section: a header with the menu button, a query field, a status line, one list
 * with the results of every enabled kind (each with its artwork, bound by the host) and a button
 * for more results. The screen never searches itself. Each edit goes to the host through query,
 * and a query under two letters goes as an empty one while the hint shows. The host pushes the
 * search state back through render, and a clicked result goes to open. active tells the host when
 * the screen is attached, so that the search runs only while it shows.
 */
package biz.alvavan.universalplayer.ui

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import biz.alvavan.universalplayer.R
import biz.alvavan.universalplayer.media.design.MediaPalette
import biz.alvavan.universalplayer.media.library.LibraryArtworkView
import biz.alvavan.universalplayer.media.search.SearchDocument
import biz.alvavan.universalplayer.media.search.SearchKind
import biz.alvavan.universalplayer.media.search.SearchNormalizer
import biz.alvavan.universalplayer.media.search.SearchState

/**
 * The host wires every callback. more gets one call per kind in the current state's more set, and
 * bindArtwork loads each row's picture.
 */
internal class SearchScreen(
    context: Context,
    private val palette: MediaPalette,
    private val query: (String) -> Unit,
    private val open: (SearchDocument) -> Unit,
    private val more: (SearchKind) -> Unit,
    private val menu: () -> Unit,
    private val bindArtwork: (LibraryArtworkView, SearchDocument) -> Unit,
    private val active: (Boolean) -> Unit,
) : LinearLayout(context) {
    /**
     * Starts empty so the adapter and the first render have data before the host pushes any;
     * render replaces it whole, and the adapter and click handlers read this current value.
     */
    private var state = SearchState()
    private val field = EditText(context)
    private val status = TextView(context)
    private val list = ListView(context)
    private val moreButton = Button(context)
    /**
     * Reads state.documents on each call, so the list changes only when render calls
     * notifyDataSetChanged; ids are positions, so they don't follow a document across renders.
     */
    private val adapter = object : BaseAdapter() {
        override fun getCount() = state.documents.size
        override fun getItem(position: Int) = state.documents[position]
        override fun getItemId(position: Int) = position.toLong()
        // Reuses a recycled view only when it is a ResultRow, and binds it again on each call, so
        // artwork binding runs whenever a row comes back into view.
        override fun getView(position: Int, recycled: View?, parent: ViewGroup?): View =
            (recycled as? ResultRow ?: ResultRow()).apply { bind(state.documents[position]) }
    }

    /** A result: its artwork, which bindArtwork loads, and its title, kind and year. */
    private inner class ResultRow : LinearLayout(context) {
        private val artwork = LibraryArtworkView(context)
        private val title = TextView(context).apply {
            textSize = 19f
            setTextColor(palette.text)
        }

        init {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(12), dp(6), dp(12), dp(6))
            // The artwork keeps a fixed 44 by 64 dp box; the title has zero width and weight 1, so
            // it takes what is left after the artwork and its 14 dp margin.
            addView(artwork, LayoutParams(dp(44), dp(64)).apply { marginEnd = dp(14) })
            addView(title, LayoutParams(0, WRAP_CONTENT, 1f))
        }

        fun bind(document: SearchDocument) {
            // Null parts drop out before the join: a document with title T, kind MOVIES and a null
            // year reads T · followed by the movies label.
            title.text = listOfNotNull(document.title, context.getString(label(document.kind)), document.year).joinToString(" · ")
            // The key in the tag lets ScreenDriver.pick find this row and click it through the
            // list.
            tag = "search:result:${document.key}"
            // A failing artwork binding must not break the row.
            runCatching { bindArtwork(artwork, document) }
        }
    }

    init {
        orientation = VERTICAL
        setPadding(dp(20), dp(12), dp(20), dp(12))
        setBackgroundColor(palette.background)
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(Button(context).apply {
                setText(R.string.media_menu)
                setOnClickListener { menu() }
            }, LayoutParams(dp(120), dp(48)))
            addView(TextView(context).apply {
                setText(R.string.media_search)
                textSize = 25f
                setTextColor(palette.text)
                setPadding(dp(20), 0, 0, 0)
            }, LayoutParams(0, dp(48), 1f))
        }, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        field.apply {
            tag = "search:query"
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT
            setTextColor(palette.text)
            setHintTextColor(palette.muted)
            // Each edit reports to the host and then re-renders with the current state, so the
            // status line switches to or from the hint at once.
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    // Length is judged on the normalized text, but the raw text is sent: with one
                    // letter typed the host gets an empty query, and with two it gets exactly what
                    // the field holds.
                    query(if (tooShort()) "" else s.toString())
                    render(state)
                }
            })
        }
        addView(field, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        status.apply {
            setTextColor(palette.text)
            textSize = 14f
            setPadding(0, dp(8), 0, dp(8))
        }
        addView(status, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        list.apply {
            tag = "search:list"
            setAdapter(this@SearchScreen.adapter)
            // getOrNull ignores a click on a position that a newer, shorter state no longer has.
            setOnItemClickListener { _, _, position, _ -> state.documents.getOrNull(position)?.let(open) }
        }
        // Zero height with weight 1 lets the list fill the space between the status line and the
        // more button.
        addView(list, LayoutParams(MATCH_PARENT, 0, 1f))
        moreButton.apply {
            tag = "search:more"
            setText(R.string.search_v2_more)
            // One click asks for more of every kind the current state lists, in that set's order.
            setOnClickListener { state.more.forEach(more) }
        }
        addView(moreButton, LayoutParams(MATCH_PARENT, dp(50)))
        render(state)
    }

    fun render(next: SearchState) {
        state = next
        field.setHint(hint(next.enabled))
        // While the field is too short, the hint replaces any status from the state; otherwise a
        // null resource leaves the line blank.
        status.text = if (tooShort()) context.getString(R.string.search_v2_hint)
            else SearchStatusPresentation.resource(next)?.let(context::getString).orEmpty()
        adapter.notifyDataSetChanged()
        // GONE, not INVISIBLE, so the list takes the button's space.
        moreButton.visibility = if (next.more.isEmpty()) GONE else VISIBLE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        active(true)
        // Posted so it runs after the view settles; skipped when the screen was detached meanwhile
        // or focus already sits in it or in a child.
        post { if (isAttachedToWindow && !hasFocus()) field.requestFocus() }
    }

    override fun onDetachedFromWindow() {
        active(false)
        super.onDetachedFromWindow()
    }

    /**
     * Reads the field, not the state, so it holds before the host has answered an edit.
     */
    private fun tooShort() = SearchNormalizer.query(field.text.toString()).length < 2

    private fun label(kind: SearchKind) = when (kind) {
        SearchKind.LIVE -> R.string.favorite_live
        SearchKind.MOVIES -> R.string.favorite_movies
        SearchKind.SERIES -> R.string.favorite_series
    }

    // The field's hint names what the access lets search.
    private fun hint(kinds: Set<SearchKind>) = when (kinds) {
        // Sets compare by content; the set of all three kinds and the empty set both fall to the
        // general label.
        setOf(SearchKind.LIVE) -> R.string.search_v2_hint_live
        setOf(SearchKind.MOVIES) -> R.string.search_v2_hint_movies
        setOf(SearchKind.SERIES) -> R.string.search_v2_hint_series
        setOf(SearchKind.MOVIES, SearchKind.SERIES) -> R.string.search_v2_hint_library
        setOf(SearchKind.LIVE, SearchKind.MOVIES) -> R.string.search_v2_hint_live_movies
        setOf(SearchKind.LIVE, SearchKind.SERIES) -> R.string.search_v2_hint_live_series
        else -> R.string.media_search_label
    }

    /**
     * Rounds to the nearest pixel: at density 2.625, 44 dp is 115.5 plus 0.5, so 116 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
}
