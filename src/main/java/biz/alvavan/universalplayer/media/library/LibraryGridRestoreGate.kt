/*
 * Guards asynchronous grid focus restores so that only the newest request in the current epoch is
 * applied. begin issues a ticket and marks it pending. accepts also requires the view to be
 * attached and in the catalogue. complete clears only that ticket. cancel bumps the epoch, which
 * invalidates every outstanding ticket.
 */
package biz.alvavan.universalplayer.media.library

/** Hands out restore tickets, accepts only the newest one and tracks the one still pending. */
internal class LibraryGridRestoreGate {
    private var epoch = 0L
    private var last: Ticket? = null
    private var pending: Ticket? = null

    fun begin(scope: String, id: String): Ticket? {
        val ticket = Ticket(scope = scope, id = id, epoch = epoch)
        // A request identical to the last one is not issued again.
        if (last == ticket) return null
        last = ticket
        pending = ticket
        return ticket
    }

    fun accepts(ticket: Ticket, scope: String, attached: Boolean, catalogue: Boolean): Boolean =
        attached && catalogue && ticket.epoch == epoch && ticket.scope == scope && last == ticket

    fun pendingId(scope: String): String? =
        pending?.takeIf { it.scope == scope && it.epoch == epoch }?.id

    fun complete(ticket: Ticket) {
        if (pending == ticket) pending = null
    }

    fun cancel() {
        epoch += 1L
        last = null
        pending = null
    }

    data class Ticket(val scope: String, val id: String, val epoch: Long)
}
