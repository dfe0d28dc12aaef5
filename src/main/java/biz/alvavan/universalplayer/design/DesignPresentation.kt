/*
 * Turns session and access state into screen routes, string resource ids and formatted text. Each
 * function that takes a Context resolves the id chosen by a Context-free counterpart, so the
 * selection rules can be checked without Android resources. Status messages are matched against
 * exact English strings, so any change in wording makes them fall through to the generic failure
 * text.
 */
package biz.alvavan.universalplayer.design

import android.content.Context
import androidx.annotation.StringRes
import biz.alvavan.universalplayer.R
import biz.alvavan.universalplayer.api.MemberAccess
import biz.alvavan.universalplayer.session.SessionController
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

/**
 * Pure user-facing presentation rules.
 */
internal object DesignPresentation {
    /**
     * The order decides the route. A session restore wins over everything, and a selected access
     * leads to DETAIL only once logged in.
     */
    fun route(state: SessionController.UiState): DesignRoute = when {
        state.restoringSession -> DesignRoute.CONNECTING
        !state.loggedIn -> DesignRoute.LOGIN
        state.selectedAccess != null -> DesignRoute.DETAIL
        else -> DesignRoute.SELECTION
    }

    /**
     * Maps known status messages to localized text.  Unknown text is never displayed directly.
     */
    fun statusText(state: SessionController.UiState, context: Context): String? =
        statusResource(state)?.let(context::getString)

    @StringRes
    fun statusResource(state: SessionController.UiState): Int? {
        // While busy, the status text is ignored except for the exact signing-out message.
        // Otherwise the progress text follows login and selection state.
        if (state.busy) {
            return when {
                state.status == "Signing out…" -> R.string.presentation_signing_out
                !state.loggedIn -> R.string.session_connecting
                state.selectedAccess != null -> R.string.presentation_opening_access
                else -> R.string.presentation_loading_accesses
            }
        }
        // The first four messages map to null, so no status line appears. Two different failures
        // share the access-unavailable text, and any unlisted message maps to the generic
        // action-failed string.
        return when (state.status) {
            "PIPELINE: PASS",
            "Sign in to validate the MEMBER pipeline.",
            "Signed out.",
            "Select an access." -> null
            "Signed out on this device. Server logout could not be confirmed." ->
                R.string.presentation_logout_unconfirmed
            "Too many requests. Please wait before trying again." ->
                R.string.presentation_wait_retry
            "This request is not authorized." -> R.string.presentation_access_unavailable
            "The selected access is unavailable." -> R.string.presentation_access_unavailable
            "Session expired or revoked. Please sign in again." ->
                R.string.presentation_session_expired
            "Select an access from the current list." -> R.string.presentation_select_access
            "Enter your Login ID / Email and password." -> R.string.presentation_enter_credentials
            "Access refresh failed. Please retry." -> R.string.presentation_refresh_failed
            "Signed out. Local session removal could not be confirmed." ->
                R.string.presentation_local_logout_unconfirmed
            "Sign-in failed. Check your ID/email and password." ->
                R.string.presentation_invalid_credentials
            "Service temporarily unavailable. Please try again." ->
                R.string.presentation_service_unavailable
            "No available accesses were returned." -> R.string.presentation_no_accesses
            "Connection unavailable. Please retry." -> R.string.presentation_connection_failed
            else -> R.string.presentation_action_failed
        }
    }

    fun accessStatus(access: MemberAccess, context: Context): String =
        context.getString(accessStatusResource(access))

    @StringRes
    fun accessStatusResource(access: MemberAccess): Int =
        if (access.availability == "available") R.string.presentation_active
        else R.string.presentation_unavailable

    /**
     * Converts only a strict ISO date to a localized calendar date.
     */
    fun expiration(raw: String, context: Context): String =
        expiration(
            raw = raw,
            locale = context.resources.configuration.locales[0],
            unavailable = context.getString(R.string.presentation_date_unavailable)
        )

    fun expiration(raw: String, locale: Locale, unavailable: String): String =
        try {
            // The pattern requires a four-digit year and two-digit month and day before parsing. A
            // well-shaped but impossible date such as 2023-02-30 fails in parse and is caught
            // below. For example, "2024-03-05" in an English locale gives "5 March 2024".
            if (!raw.matches(Regex("""[0-9]{4}-[0-9]{2}-[0-9]{2}"""))) unavailable
            else LocalDate.parse(raw).format(
                DateTimeFormatter.ofPattern("d MMMM yyyy", locale)
            )
        } catch (_: DateTimeParseException) {
            unavailable
        }

    fun duplicateIndicator(
        access: MemberAccess,
        accesses: List<MemberAccess>,
        context: Context
    ): String? = duplicateAccessId(access, accesses)?.let {
        context.getString(R.string.presentation_access_number, it)
    }

    fun duplicateAccessId(access: MemberAccess, accesses: List<MemberAccess>): Long? {
        // Counts the distinct access ids sharing this service key. Ids 7 and 9 under one key give
        // 2, so this access's id is returned; two entries that both have id 7 give 1, so the
        // result is null.
        val duplicateCount = accesses
            .asSequence()
            .filter { it.serviceKey == access.serviceKey }
            .map { it.accessId }
            .distinct()
            .count()
        return if (duplicateCount > 1) access.accessId else null
    }

    fun placeholder(action: PlaceholderAction, context: Context): String =
        context.getString(placeholderResource(action))

    @StringRes
    fun placeholderResource(action: PlaceholderAction): Int = when (action) {
        PlaceholderAction.WATCH -> R.string.presentation_player_soon
        PlaceholderAction.RENEW -> R.string.presentation_renewal_soon
        PlaceholderAction.ASSISTANCE -> R.string.presentation_help_soon
    }

    /**
     * Device classification.  Non-touch or TV devices are TV-class; touch devices are
     * tablets from a smallest width of 600dp, phones otherwise.
     */
    fun layout(
        isTelevision: Boolean,
        isTouchDevice: Boolean,
        smallestWidthDp: Int,
        widthDp: Int,
        heightDp: Int
    ): DesignLayout {
        val kind = when {
            // Any device without touch input is treated as TV-class, even if it does not report
            // itself as a television.
            isTelevision || !isTouchDevice -> DeviceKind.TV
            smallestWidthDp >= 600 -> DeviceKind.TABLET
            else -> DeviceKind.PHONE
        }
        // TV always uses the landscape detail. A tablet uses it only when at least 840dp wide and
        // wider than tall, so 1280x800 qualifies and 800x1280 does not.
        val landscapeDetail =
            kind == DeviceKind.TV ||
            (kind == DeviceKind.TABLET && widthDp >= 840 && widthDp > heightDp)
        return DesignLayout(kind, landscapeDetail)
    }
}
