/*
 * The movies or series screen over a LibraryController: a header with the menu, the title and
 * continue watching, a status line, the category list and, beside it, either the grid of the
 * chosen category or the details of the chosen item (play for a movie; seasons and episodes for a
 * series). It loads nothing itself: clicks go to the controller, playback to play, and the host
 * calls update() after each change of the controller's state. The grid counts every item of the
 * category and asks the controller for the window of a position it does not hold.
 */
package biz.alvavan.universalplayer.media.library

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import biz.alvavan.universalplayer.R
import biz.alvavan.universalplayer.media.design.MediaPalette

/**
 * Built entirely in init. The adapters read the state field, which only update() replaces, so the
 * views show the state last applied.
 */
internal class LibraryScreen(
    context: Context,
    val controller: LibraryController,
    val palette: MediaPalette,
    private val menu: () -> Unit,
    private val play: (LibraryEpisode?) -> Unit,
    private val continueWatching: () -> Unit,
) : LinearLayout(context) {
    data class Row(val id: String, val name: String)
    /**
     * activeId marks the selected row in LibraryScreenRowListAdapter; null marks none.
     */
    data class RowList(val rows: List<Row>, val activeId: String?)

    private val title = label("", 25)
    private val status = label("", 14)
    private val categories = list("library:categories")
    private val grid = GridView(context)
    private val details = LinearLayout(context)
    private val detailsTitle = label("", 22)
    private val detailsText = label("", 15)
    private val playButton = button(R.string.media_ok_watch) { play(null) }.apply { tag = "library:play" }
    private val seasons = list("library:seasons")
    private val episodes = list("library:episodes")
    /**
     * shown is used to detect changes, and state is what the adapters and listeners read. update()
     * sets both to the same object.
     */
    private var shown: LibraryController.State? = null
    private var state = LibraryController.State(LibraryKind.MOVIES)
    private val items = object : BaseAdapter() {
        // The count is the category's full size, not the size of the loaded window.
        override fun getCount() = state.totalItems
        // Maps a grid position into the window. Example: windowOffset 200 with 100 items returns
        // items[50] for position 250, and null for 310 or 150.
        override fun getItem(position: Int) = state.items.getOrNull(position - state.windowOffset)
        // Cells without an item get -1 - position, so position 5 gets -6 and empty cells keep
        // distinct ids.
        override fun getItemId(position: Int) = getItem(position)?.let { LibraryFocusRestoration.stableId(it.id) } ?: -1L - position
        override fun getView(position: Int, recycled: View?, parent: ViewGroup?): View {
            val item = getItem(position)
            // A position outside the window shows an empty cell until the controller reads it.
            if (item == null) controller.requestWindow(position)
            // Reuses a recycled cell. Child 0 is the artwork and child 1 the title, in the order
            // cell() adds them. A null item clears the tag, artwork and text.
            return (recycled as? LinearLayout ?: cell()).apply {
                tag = item?.let { "library:item:${it.id}" }
                (getChildAt(0) as LibraryArtworkView).bind(controller, item?.metadata?.artworkKey)
                (getChildAt(1) as TextView).text = item?.name.orEmpty()
            }
        }
    }

    init {
        orientation = VERTICAL
        setPadding(dp(20), dp(12), dp(20), dp(12))
        setBackgroundColor(palette.background)
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(button(R.string.media_menu) { menu() }, LayoutParams(dp(120), dp(48)))
            addView(title.apply { setPadding(dp(20), 0, 0, 0) }, LayoutParams(0, WRAP_CONTENT, 1f))
            addView(button(R.string.progress_continue) { continueWatching() }.apply { tag = "library:continue" },
                LayoutParams(WRAP_CONTENT, dp(48)))
        }, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        addView(status.apply { setPadding(0, dp(8), 0, dp(8)) }, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // A click selects a category. Moving the selection, as with a remote, only focuses it.
        categories.setOnItemClickListener { _, _, position, _ -> state.categories.getOrNull(position)?.let(controller::selectCategory) }
        categories.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                state.categories.getOrNull(position)?.let { controller.focusCategory(it.id) }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        grid.apply {
            tag = "library:grid"
            adapter = items
            // Three quarters of the screen width, since the grid side has weight 3 against the
            // list's 1, less 40 dp. Example: 960 dp gives 680.
            numColumns = LibraryGridNavigation.columns(resources.configuration.screenWidthDp * 3 / 4 - 40)
            verticalSpacing = dp(8)
            horizontalSpacing = dp(8)
            // Clicking an empty cell does nothing.
            setOnItemClickListener { _, _, position, _ -> items.getItem(position)?.let(controller::select) }
        }
        details.apply {
            orientation = VERTICAL
            visibility = GONE
            addView(detailsTitle)
            addView(detailsText.apply { setTextColor(palette.muted) })
            addView(playButton, LayoutParams(dp(160), dp(48)))
            addView(LinearLayout(context).apply {
                addView(seasons, LayoutParams(0, MATCH_PARENT, 1f))
                addView(episodes, LayoutParams(0, MATCH_PARENT, 2f))
            }, LayoutParams(MATCH_PARENT, 0, 1f))
        }
        seasons.setOnItemClickListener { _, _, position, _ -> state.seasons.getOrNull(position)?.let(controller::selectSeason) }
        episodes.setOnItemClickListener { _, _, position, _ -> state.episodes.getOrNull(position)?.let(play) }
        addView(LinearLayout(context).apply {
            addView(categories, LayoutParams(0, MATCH_PARENT, 1f).apply { marginEnd = dp(20) })
            addView(FrameLayout(context).apply {
                addView(grid, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                addView(details, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            }, LayoutParams(0, MATCH_PARENT, 3f))
        }, LayoutParams(MATCH_PARENT, 0, 1f))
        // Shows the controller's state if it already has one. Otherwise the default state stays
        // until the host calls update().
        update()
    }

    /** Shows the controller's current state; an unchanged state leaves the views alone. */
    fun update() {
        // With no controller state yet, the screen keeps what it shows.
        val next = controller.state ?: return
        // State is compared by value, so a repeated update with equal content redraws nothing.
        if (next == shown) return
        val previous = shown
        shown = next
        state = next
        title.setText(LibraryHeaderPresentation.forLibrary(next.kind, palette).titleRes)
        // The first match wins. Example: a failed state that is also busy shows the error, not the
        // progress text.
        status.text = when {
            next.parentalMessage != null -> next.parentalMessage
            next.failed -> context.getString(R.string.library_load_error)
            // Reads as busy || (syncing && totalItems == 0): progress shows while syncing only if
            // nothing is counted yet.
            next.busy || next.syncing && next.totalItems == 0 -> context.getString(R.string.library_sync_progress)
            next.partialEmpty -> context.getString(R.string.library_partial_empty)
            next.details?.item?.kind == LibraryKind.SERIES && next.season == null -> context.getString(R.string.library_select_season)
            else -> ""
        }
        // Rebuilt only when the list or the selected id changes. A null previous state always
        // rebuilds it.
        if (previous?.categories != next.categories || previous.category?.id != next.category?.id) {
            categories.adapter = LibraryScreenRowListAdapter(RowList(next.categories.map { Row(it.id, it.name) }, next.category?.id), this)
        }
        val shownDetails = next.details
        grid.visibility = if (shownDetails == null) VISIBLE else GONE
        details.visibility = if (shownDetails == null) GONE else VISIBLE
        if (shownDetails == null) {
            // Refreshes on every update, since totalItems or the window may change while the items
            // stay equal.
            items.notifyDataSetChanged()
            // The pre-draw listener is added only when the items changed and are not empty.
            if (next.items.isNotEmpty() && previous?.items != next.items) grid.viewTreeObserver.addOnPreDrawListener(LibraryScreenPreDrawListener(grid, next.category?.id, this))
            return
        }
        detailsTitle.text = shownDetails.item.name
        detailsText.text = with(shownDetails.metadata) {
            // The first line joins year, genre, whole minutes and rating. Example: 5430 seconds
            // reads 90 min. Plot, cast and director follow on their own lines, and blank parts are
            // dropped.
            listOfNotNull(listOfNotNull(year, genre, durationSeconds?.let { "${it / 60} min" }, rating).joinToString(" · "), plot, cast, director)
                .filter { it.isNotBlank() }.joinToString("\n")
        }
        playButton.visibility = if (shownDetails.item.kind == LibraryKind.MOVIES) VISIBLE else GONE
        // Lists are rebuilt only when their rows change, so a sync publication keeps their scroll.
        if (previous?.seasons != next.seasons || previous.season != next.season) {
            // The chosen season is marked active; the episode list has no active row.
            seasons.adapter = LibraryScreenRowListAdapter(RowList(next.seasons.map { Row(it.id, seasonLabel(it)) }, next.season?.id), this)
        }
        if (previous?.episodes != next.episodes) {
            episodes.adapter = LibraryScreenRowListAdapter(RowList(next.episodes.map {
                // Example: number 3 and name Pilot give "3. Pilot". A missing number leaves only
                // the name.
                Row(it.id, listOfNotNull(it.episodeNumber, it.name).joinToString(". "))
            }, null), this)
        }
    }

    // A season without a name (Xtream's) reads its number.
    private fun seasonLabel(season: LibrarySeason) =
        if (season.name.isBlank() && season.number != null) context.getString(R.string.library_season_number, season.number) else season.name

    fun label(text: String, sizeSp: Int) = TextView(context).apply {
        this.text = text
        textSize = sizeSp.toFloat()
        setTextColor(palette.text)
    }

    // Rounded to the nearest pixel, as the other media screens do.
    fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()

    private fun list(name: String) = ListView(context).apply {
        tag = name
        isFocusable = true
        // With saving off, the lists do not restore their own state; their rows come from the
        // controller state.
        isSaveEnabled = false
        dividerHeight = dp(2)
    }

    private fun button(text: Int, action: () -> Unit) = Button(context).apply {
        setText(text)
        isAllCaps = false
        setTextColor(palette.text)
        setBackgroundColor(palette.surface)
        setOnClickListener { action() }
    }

    /** A poster above its title; the grid's own focus and clicks pass over it. */
    private fun cell() = LinearLayout(context).apply {
        orientation = VERTICAL
        isFocusable = false
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        setBackgroundColor(palette.surface)
        // The artwork must stay child 0 and the title child 1, because getView reads the children
        // by those indexes.
        addView(LibraryArtworkView(context), LayoutParams(MATCH_PARENT, dp(150)))
        addView(label("", 13).apply { maxLines = 2; setPadding(dp(6), dp(4), dp(6), dp(4)) })
    }
}
