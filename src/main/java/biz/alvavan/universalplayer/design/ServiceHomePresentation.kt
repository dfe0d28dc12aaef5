/*
 * Chooses the display name and expiration wording for service home cards. Dates go through
 * DesignPresentation.expiration, so they follow the same strict-date rule, and an unusable date
 * becomes a fixed "unavailable" string.
 */
package biz.alvavan.universalplayer.design

import android.content.Context
import biz.alvavan.universalplayer.R
import biz.alvavan.universalplayer.api.MemberAccess
import java.util.Locale

object ServiceHomePresentation {
    fun serviceName(access: MemberAccess): String {
        // A name made only of whitespace trims to empty and is skipped. When both names are
        // skipped, the service key is returned untrimmed.
        access.servicePublicName?.trim()?.takeIf(String::isNotEmpty)?.let { return it }
        access.serviceName.trim().takeIf(String::isNotEmpty)?.let { return it }
        return access.serviceKey
    }

    /** Formatted server expiration date, or null when it is unavailable. */
    fun expirationDate(access: MemberAccess, locale: Locale): String? =
        DesignPresentation.expiration(access.expiresAt, locale, "")
            .takeIf { it.isNotEmpty() }

    fun cardExpiration(access: MemberAccess, context: Context): String {
        val date = expirationDate(access, context.resources.configuration.locales[0])
            ?: return context.getString(R.string.service_expiration_unavailable)
        return context.getString(R.string.service_card_expires, date)
    }

    fun homeStatus(access: MemberAccess, context: Context): String {
        // Availability is checked first, so an unavailable access never shows its expiration date.
        if (access.availability != "available") {
            return context.getString(R.string.service_access_unavailable)
        }
        val date = expirationDate(access, context.resources.configuration.locales[0])
            ?: return context.getString(R.string.service_expiration_unavailable)
        return context.getString(R.string.service_active_until, date)
    }
}
