/*
 * Shows the rows of a RowList as text labels in a list. The row marked active by activeId is drawn
 * bold in the accent colour. Item ids come from each row's id through LibraryFocusRestoration.
 */
package biz.alvavan.universalplayer.media.library

import android.graphics.Typeface
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

internal class LibraryScreenRowListAdapter(private val rowList: LibraryScreen.RowList, private val screen: LibraryScreen) : BaseAdapter() {
    override fun getCount(): Int = rowList.rows.size
    override fun getItem(position: Int): LibraryScreen.Row = rowList.rows[position]
    override fun getItemId(position: Int): Long = LibraryFocusRestoration.stableId(rowList.rows[position].id)
    /**
     * Item ids are derived from row ids instead of positions, so they stay the same when rows
     * move.
     */
    override fun hasStableIds(): Boolean = true
    override fun getView(position: Int, recycled: View?, parent: ViewGroup?): View {
        // Reuses a recycled TextView when it gets one; otherwise it builds a label of at least
        // 54dp that wraps to two lines and ends with an ellipsis.
        val label = recycled as? TextView ?: screen.label("", 16).apply { minHeight = screen.dp(54); maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setPadding(screen.dp(12), screen.dp(8), screen.dp(12), screen.dp(8)) }
        label.text = rowList.rows[position].name
        label.tag = "library:row:${rowList.rows[position].id}"
        // Weight and colour are set on every bind, because a recycled label may still carry the
        // active styling of another row.
        val active = rowList.rows[position].id == rowList.activeId
        label.setTypeface(null, if (active) Typeface.BOLD else Typeface.NORMAL)
        label.setTextColor(if (active) screen.palette.accent else screen.palette.text)
        return label
    }
}
