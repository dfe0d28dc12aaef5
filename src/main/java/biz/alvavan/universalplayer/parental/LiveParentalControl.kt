/*
 * Enforces parental locks on live channels, live categories, movies and movie categories, using a
 * flat string map that is read once from a ParentalStorage and written back whole on every
 * persisted change. A four-digit PIN gates every change, and failed attempts lead to growing
 * lockouts. The PIN is stored as a PBKDF2 hash, either globally under "pin." or per account under
 * a prefix derived with SHA-256. Callers bind a scope and an account, then ask for decisions. Each
 * decision combines manual rules stored per scope, an adult projection delivered asynchronously,
 * and short-lived membership snapshots. Every public method locks the instance, and the revision
 * and authorizationEpoch counters let callers detect stale decisions and grants.
 */
package biz.alvavan.universalplayer.parental

import android.content.Context
import biz.alvavan.universalplayer.ui.ContextPolicy
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * now is the clock for all timestamps and ages. iterations is the PBKDF2 round count for newly
 * written hashes; each stored hash keeps its own count in the "iterations" field.
 */
class LiveParentalControl(
    private val storage: ParentalStorage,
    private val now: () -> Long = System::currentTimeMillis,
    private val iterations: Int = 120_000
) {
    /**
     * Puts the rules file under noBackupFilesDir, which Android excludes from backups.
     */
    constructor(context: Context) : this(
        FileParentalStorage(File(context.noBackupFilesDir, "parental/live-rules.properties"))
    )

    /**
     * Mirrors storage. Key families are "pin.*", "pin.account.<hex>.*",
     * "rule.<scope>.<KIND>.<id>", "allow.<scope>.<KIND>.<id>", "binding.<accessKey>",
     * "migrated.<scope>", and plain settings that may carry an account prefix.
     */
    private val values: MutableMap<String, String>
    /**
     * Rules unlocked in memory after PIN entry. They are never persisted and are cleared by
     * resetTemporary and by rule edits.
     */
    private val grants = LinkedHashSet<ParentalRule>()
    /**
     * Maps a category id to the time it was recorded and its channel ids. liveDecision treats an
     * entry older than MEMBERSHIP_TTL_MS as missing, except in the active-playback case.
     */
    private val memberships = mutableMapOf<String, Pair<Long, Set<String>>>()
    private val movieMemberships = mutableMapOf<String, Pair<Long, Set<String>>>()
    private var current: ParentalScope? = null
    /**
     * The latest adult classification for the current scope, timestamped by adultProjectionAt. It
     * is cleared whenever the scope or account changes.
     */
    private var adultProjection: AdultLiveProjection? = null
    private var adultProjectionAt = 0L
    private var adultProjectionFailed = false
    private var adultSupported = false
    /**
     * Becomes true on the first bindAccount, even when the principal is null. From then on, a null
     * accountPinPrefix means a blank principal, and all per-account PIN and setting keys resolve
     * to null.
     */
    private var accountBound = false
    private var accountPinPrefix: String? = null
    /**
     * Increases on account change and on a successful PIN change. Operations given a different
     * expectedAuthority return UNAVAILABLE.
     */
    private var pinAuthorityEpoch = 0L
    private var sourceConfirmed = false
    /**
     * Nothing in this class ever sets it back to true. Once a read fails, a write fails, or stored
     * PIN data is inconsistent, most operations report unavailable for the rest of the instance's
     * life.
     */
    private var healthy = true
    var revision = 0L
        private set
    /**
     * Bumped whenever grants or memberships change, so a caller holding an older value knows its
     * authorization no longer matches.
     */
    private var authorizationEpoch = 0L

    init {
        // If the read fails, the state is an empty map plus healthy = false, and decisions then
        // return Unavailable.
        values = try {
            storage.read().toMutableMap()
        } catch (_: Exception) {
            healthy = false
            mutableMapOf()
        }
        val pinFields = listOf("pin.hash", "pin.salt", "pin.iterations")
        // The hash, salt and iterations fields must be all present or all absent. A partial set
        // disables the instance instead of falling back to the default PIN.
        if (pinFields.any(values::containsKey) && pinFields.any { it !in values })
            healthy = false
    }

    fun isDefaultPin(): Boolean = synchronized(this) {
        // True when the active PIN prefix has no hash, which means verifyPin accepts "0000". It is
        // false when the instance is unhealthy or the bound principal is blank.
        healthy && pinPrefix()?.let { "${it}hash" !in values } ?: false
    }

    fun pinMigrationRequired(): Boolean = synchronized(this) {
        if (!healthy) return false
        val prefix = accountPinPrefix ?: return false
        // The account has no PIN of its own yet, but a global one exists. The global PIN stays
        // authoritative until a successful verifyPin copies it to the account.
        values["${prefix}initialized"] != "1" &&
            "${prefix}hash" !in values &&
            values.containsKey("pin.hash")
    }

    fun pinAuthorityToken(): Long = synchronized(this) {
        pinAuthorityEpoch
    }

    fun storageAvailable(): Boolean = synchronized(this) {
        // Binding a blank principal leaves no place to store per-account keys, so this reports
        // false.
        healthy && (!accountBound || accountPinPrefix != null)
    }

    fun scopeKey(): String? = synchronized(this) {
        current?.key
    }

    fun authorizationEpoch(): Long = synchronized(this) {
        authorizationEpoch
    }

    fun temporaryGrantCount(): Int = synchronized(this) {
        grants.size
    }

    fun bindAccount(principal: String?): Unit = synchronized(this) {
        // A blank or null principal maps to a null prefix. Otherwise the prefix is "pin.account."
        // followed by the 64 lowercase hex characters of the principal's SHA-256 digest, then a
        // dot.
        val normalized = principal?.takeIf { it.isNotBlank() }
        val prefix = normalized?.toByteArray(Charsets.UTF_8)
            ?.let { "pin.account.${encode(MessageDigest.getInstance("SHA-256").digest(it))}." }
        // Re-binding the same prefix, as bind does on every scope change, keeps the scope,
        // projection and grants. Any real change bumps the authority epoch and drops all of them.
        if (accountBound && accountPinPrefix == prefix) return@synchronized
        accountBound = true
        accountPinPrefix = prefix
        pinAuthorityEpoch++
        current = null
        adultSupported = false
        adultProjection = null
        adultProjectionFailed = false
        resetTemporary()
        prefix?.let {
            var settingsChanged = false
            // Runs once per account, marked by settings.initialized. It copies the global "used"
            // and "adult.enabled" values into the account's namespace.
            if (healthy && values["${it}settings.initialized"] != "1") {
                listOf("used", "adult.enabled").forEach { field ->
                    values[field]?.let { value -> values["$it$field"] = value }
                }
                values["${it}settings.initialized"] = "1"
                settingsChanged = true
            }
            val scoped = listOf("hash", "salt", "iterations").map { field -> "$it$field" }
            // The same all-or-nothing rule for the account's PIN fields as in init.
            if (scoped.any(values::containsKey) && scoped.any { field -> field !in values }) {
                healthy = false
            }
            // Runs only when no global hash exists and the account has not been initialized. It
            // carries the global failure count and lockout time into the account, then marks the
            // account initialized so this happens once.
            if (healthy && "pin.hash" !in values && "${it}initialized" !in values) {
                listOf("failures", "until").forEach { field ->
                    values["pin.$field"]?.let { value -> values["$it$field"] = value }
                }
                values["${it}initialized"] = "1"
                persist()
            } else if (healthy && settingsChanged) {
                persist()
            }
        }
    }

    /**
     * Resolution order: unbound uses the global prefix, a blank account gets null, an account
     * still awaiting migration uses the global prefix, and otherwise the account prefix is used.
     */
    private fun pinPrefix(): String? = when {
        !accountBound -> "pin."
        accountPinPrefix == null -> null
        pinMigrationRequired() -> "pin."
        else -> accountPinPrefix
    }

    fun verifyPin(pin: String, expectedAuthority: Long? = null): PinResult = synchronized(this) {
        // A caller that captured pinAuthorityToken before an account switch or PIN change is
        // refused here.
        if (!healthy || expectedAuthority != null && expectedAuthority != pinAuthorityEpoch) {
            return PinResult.UNAVAILABLE
        }
        val prefix = pinPrefix() ?: return PinResult.UNAVAILABLE
        val time = now()
        val until = values["${prefix}until"]?.toLongOrNull() ?: 0L
        // During a lockout, the attempt returns WAIT without being counted.
        if (until > time) return PinResult.WAIT
        val valid = try {
            // Input that is not exactly four digits counts as a failed attempt.
            if (!"[0-9]{4}".toRegex().matches(pin)) {
                false
            } else if ("${prefix}hash" in values) {
                val rounds = values["${prefix}iterations"]?.toIntOrNull()
                    ?.takeIf { it in 10_000..1_000_000 } ?: throw IllegalStateException()
                val salt = decode(values["${prefix}salt"] ?: throw IllegalStateException(), 16)
                val hash = decode(values["${prefix}hash"] ?: throw IllegalStateException(), 32)
                MessageDigest.isEqual(hash, derive(pin, salt, rounds))
            } else {
                // Without a stored hash, only the default "0000" is accepted.
                MessageDigest.isEqual(pin.toByteArray(), "0000".toByteArray())
            }
        } catch (_: Exception) {
            healthy = false
            return PinResult.UNAVAILABLE
        }
        if (valid) {
            // On success while migration is pending, the global hash, salt and iterations are
            // copied under the account prefix, so the account PIN is used from then on.
            if (pinMigrationRequired()) {
                val accountPrefix = accountPinPrefix!!
                listOf("hash", "salt", "iterations").forEach { field ->
                    values["$accountPrefix$field"] = values.getValue("pin.$field")
                }
                values["${accountPrefix}initialized"] = "1"
                values.remove("${accountPrefix}failures")
                values.remove("${accountPrefix}until")
                values.remove("${prefix}failures")
                values.remove("${prefix}until")
            } else {
            values.remove("${prefix}failures")
            values.remove("${prefix}until")
                accountPinPrefix?.let { active -> values["${active}initialized"] = "1" }
            }
        } else {
            // Failures are capped at 20. Lockout starts at the 5th failure with 30 s, then doubles
            // to 60 s, 120 s and 240 s. From the 9th failure, 30_000 shl 4 = 480_000 is clamped to
            // 300_000 ms.
            val failures = ((values["${prefix}failures"]?.toIntOrNull() ?: 0) + 1).coerceAtMost(20)
            values["${prefix}failures"] = failures.toString()
            if (failures >= 5) values["${prefix}until"] =
                (time + (30_000L shl (failures - 5).coerceAtMost(4)).coerceAtMost(300_000L)).toString()
        }
        // Even a correct PIN reports UNAVAILABLE if the updated counters cannot be written.
        if (!persist()) return PinResult.UNAVAILABLE
        return if (valid) PinResult.VALID else PinResult.INVALID
    }

    fun changePin(
        oldPin: String,
        newPin: String,
        confirmation: String,
        expectedAuthority: Long? = null
    ): PinResult = synchronized(this) {
        if (expectedAuthority != null && expectedAuthority != pinAuthorityEpoch) {
            return PinResult.UNAVAILABLE
        }
        // The new PIN is checked before verifyPin runs, so a mistyped new PIN does not count
        // against the old one.
        if (!"[0-9]{4}".toRegex().matches(newPin) || newPin != confirmation) return PinResult.INVALID
        val authorization = verifyPin(oldPin, expectedAuthority)
        if (authorization != PinResult.VALID) return authorization
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        // Read after verifyPin, because a successful verify may have migrated the PIN and moved
        // the prefix from "pin." to the account prefix.
        val prefix = pinPrefix() ?: return PinResult.UNAVAILABLE
        values["${prefix}salt"] = encode(salt)
        values["${prefix}hash"] = encode(derive(newPin, salt, iterations))
        values["${prefix}iterations"] = iterations.toString()
        setSetting("used", "1")
        resetTemporary()
        // The authority epoch moves only after a successful write, which invalidates tokens
        // obtained before the change.
        return if (persist()) PinResult.VALID.also { pinAuthorityEpoch++ } else PinResult.UNAVAILABLE
    }

    fun bind(scope: ParentalScope?, adultProjectionSupported: Boolean = false): Unit = synchronized(this) {
        // A null scope, or one without a principal, leaves the account binding as it is.
        scope?.accountPrincipal?.let(::bindAccount)
        // The same scope key with the same projection support is a no-op, so grants survive
        // repeated binds.
        if (current?.key == scope?.key && adultSupported == adultProjectionSupported) return@synchronized
        current = scope
        adultSupported = adultProjectionSupported
        adultProjection = null
        adultProjectionFailed = false
        resetTemporary()
    }

    /**
     * Unbound uses plain global names. A blank account returns null, so reads yield null and
     * writes are dropped.
     */
    private fun settingKey(name: String): String? = when {
        !accountBound -> name
        accountPinPrefix != null -> "$accountPinPrefix$name"
        else -> null
    }

    private fun setting(name: String): String? = settingKey(name)?.let(values::get)

    private fun setSetting(name: String, value: String) {
        settingKey(name)?.let { values[it] = value }
    }

    fun protectionEnabled(): Boolean = synchronized(this) {
        // Only an explicit "0" disables protection, so a missing setting, or a blank account,
        // means protection is on.
        setting("protection.enabled") != "0"
    }

    fun autoPreferenceEnabled(): Boolean = synchronized(this) {
        // Automatic adult locking needs "used" set by an earlier PIN action, and is on unless
        // "adult.enabled" is "0".
        setting("used") == "1" && setting("adult.enabled") != "0"
    }

    fun autoEnabled(): Boolean = synchronized(this) {
        protectionEnabled() && autoPreferenceEnabled()
    }

    fun changeProtection(pin: String, enabled: Boolean, expectedAuthority: Long? = null): PinResult =
        synchronized(this) {
            val result = verifyPin(pin, expectedAuthority)
            if (result != PinResult.VALID) return result
            setSetting("protection.enabled", if (enabled) "1" else "0")
            resetTemporary()
            return if (persist()) PinResult.VALID else PinResult.UNAVAILABLE
        }

    fun adultAvailable(): Boolean = synchronized(this) {
        adultStatus() == AdultProtectionStatus.READY
    }

    fun adultStatus(): AdultProtectionStatus = synchronized(this) {
        // The branch order matters: storage health, then the user setting, then the scope and
        // service capability, and only then projection freshness.
        when {
            !healthy -> AdultProtectionStatus.UNAVAILABLE
            !autoEnabled() -> AdultProtectionStatus.OFF
            current == null -> AdultProtectionStatus.NO_SERVICE
            !adultSupported -> AdultProtectionStatus.MANUAL_SERVICE
            adultProjectionFailed || adultProjection?.available == false ->
                AdultProtectionStatus.UNAVAILABLE
            needsAdultProjection() -> AdultProtectionStatus.CHECKING
            else -> AdultProtectionStatus.READY
        }
    }

    fun needsAdultProjection(): Boolean = synchronized(this) {
        healthy && adultSupported && autoEnabled() && (
            adultProjectionFailed || adultProjection == null || now() - adultProjectionAt !in 0L..300_000L)
    }

    fun setAdultProjection(projection: AdultLiveProjection, expectedScope: String?): Unit =
        synchronized(this) {
            // A result for a scope that is no longer current is dropped. The same check guards
            // every projection and membership callback below.
            if (expectedScope != current?.key) return@synchronized
            adultProjection = projection
            adultProjectionAt = now()
            adultProjectionFailed = false
            revision++
            if (!projection.available) discardAutomaticGrants()
        }

    fun markAdultProjectionFailed(expectedScope: String?): Unit = synchronized(this) {
        if (expectedScope != current?.key) return@synchronized
        adultProjectionFailed = true
        revision++
    }

    fun invalidateAdultProjection(expectedScope: String?): Unit = synchronized(this) {
        if (expectedScope != current?.key) return@synchronized
        adultProjection = null
        adultProjectionFailed = true
        // discardAutomaticGrants always bumps revision, so no separate bump is needed here.
        discardAutomaticGrants()
    }

    fun beginAdultProjection(expectedScope: String?): Unit = synchronized(this) {
        if (expectedScope == current?.key) {
            adultProjectionFailed = false
            revision++
        }
    }

    /**
     * This method does not check a PIN itself; the caller must do that first. It marks the feature
     * as used and records the adult preference.
     */
    fun setAutoAfterPin(enabled: Boolean): Boolean = synchronized(this) {
        if (!storageAvailable()) return@synchronized false
        setSetting("used", "1")
        setSetting("adult.enabled", if (enabled) "1" else "0")
        resetTemporary()
        return persist()
    }

    /**
     * Drops every in-memory unlock and membership, and requires the source to be confirmed again.
     */
    fun resetTemporary(): Unit = synchronized(this) {
        grants.clear()
        memberships.clear()
        movieMemberships.clear()
        sourceConfirmed = false
        authorizationEpoch++
        revision++
    }

    fun revokeTemporaryGrants(
        kinds: Set<ParentalRuleKind>,
        except: Set<ParentalRule> = emptySet()
    ): Boolean = synchronized(this) {
        // Counters are bumped only when something was actually removed, and the return value
        // reports whether it was.
        val changed = grants.removeAll { it.kind in kinds && it !in except }
        if (changed) {
            authorizationEpoch++
            revision++
        }
        changed
    }

    private fun discardAutomaticGrants() {
        // Keeps grants for rules stored as a manual lock ("1"). With no scope, ruleKey is null, so
        // every grant is kept.
        val changed = grants.removeAll { rule ->
            rule.kind in setOf(ParentalRuleKind.CATEGORY, ParentalRuleKind.CHANNEL) &&
                ruleKey(rule)?.let { values[it] != "1" } == true
        }
        if (changed) authorizationEpoch++
        revision++
    }

    fun categoryLocked(id: String): Boolean = synchronized(this) {
        // Reports whether the rule applies, manually or automatically, and ignores temporary
        // grants.
        hasRule(ParentalRule(ParentalRuleKind.CATEGORY, id))
    }

    fun channelLocked(id: String): Boolean = synchronized(this) {
        hasRule(ParentalRule(ParentalRuleKind.CHANNEL, id))
    }

    fun categoryAllowed(id: String): Boolean =
        synchronized(this) { categoryDecision(id) is LiveParentalDecision.Allowed }

    fun categoryDecision(id: String): LiveParentalDecision = synchronized(this) {
        // Unavailable, protection-off, source-changed or unclassified outcomes win before any rule
        // is checked.
        availabilityDecision(id, channel = false)?.let { return it }
        val rule = ParentalRule(ParentalRuleKind.CATEGORY, id)
        if (hasRule(rule) && rule !in grants) {
            LiveParentalDecision.Locked(setOf(rule))
        } else {
            LiveParentalDecision.Allowed
        }
    }

    fun sourceNeedsConfirmation(): Boolean = synchronized(this) {
        val scope = current ?: return false
        // Maps a service access key to the scope key it was last confirmed for. A different stored
        // key means the source changed.
        val accessBinding = values["binding.${scope.accessKey}"]
        // True when a legacy key has unmigrated rules or a legacy binding and this scope is not
        // yet marked migrated.
        val pendingMigration = scope.legacyKey?.let { legacy ->
            values["migrated.${scope.key}"] != "1" &&
                (values.keys.any { it.startsWith("rule.$legacy.") } ||
                    scope.legacyAccessKey?.let { "binding.$it" in values } == true)
        } == true
        return !sourceConfirmed && (pendingMigration || accessBinding != null && accessBinding != scope.key)
    }

    fun confirmSourceAfterPin(): Unit = synchronized(this) {
        val scope = current ?: return@synchronized
        scope.legacyKey?.let { legacy ->
            if (values["migrated.${scope.key}"] != "1") {
                val prefix = "rule.$legacy."
                // Iterates over a copy because the loop writes into values. For example,
                // "rule.L.CHANNEL.7" = "1" becomes "rule.<scope>.CHANNEL.7" = "1".
                values.toMap().forEach { (key, value) ->
                    if (key.startsWith(prefix) && value == "1") {
                        values["rule.${scope.key}.${key.removePrefix(prefix)}"] = "1"
                    }
                }
                values["migrated.${scope.key}"] = "1"
            }
        }
        values["binding.${scope.accessKey}"] = scope.key
        sourceConfirmed = true
        // The write result is ignored here. A failure still leaves the instance unhealthy through
        // persist.
        persist()
        revision++
    }

    fun setRuleAfterPin(rule: ParentalRule, locked: Boolean): Boolean = synchronized(this) {
        // Movie ids get their own format check; every other id must pass ContextPolicy.safeId.
        val validId = if (rule.kind in setOf(ParentalRuleKind.MOVIE_CATEGORY, ParentalRuleKind.MOVIE)) {
            movieIdValid(rule.id)
        } else {
            ContextPolicy.safeId(rule.id) != null
        }
        if (!healthy || !validId || current == null) return false
        confirmSourceAfterPin()
        val key = ruleKey(rule) ?: return false
        if (locked) values[key] = "1" else values.remove(key)
        // For example, "rule.S.CATEGORY.42" maps to the override key "allow.S.CATEGORY.42". An
        // override suppresses an automatic lock, and locking the rule again removes the override.
        val allowedKey = "allow.${key.removePrefix("rule.")}"
        if (locked) values.remove(allowedKey) else if (automaticRule(rule)) values[allowedKey] =
            "1"
        setSetting("used", "1")
        // Clears grants and memberships like resetTemporary does, but keeps sourceConfirmed, which
        // was just set.
        grants.clear()
        memberships.clear()
        movieMemberships.clear()
        authorizationEpoch++
        revision++
        return persist()
    }

    fun grantAfterPin(rules: Set<ParentalRule>): Unit = synchronized(this) {
        if (!healthy) return@synchronized
        confirmSourceAfterPin()
        // Only rules currently in force are granted, so a stale request cannot pre-grant a rule
        // that does not apply.
        grants += rules.filter(::hasRule)
        authorizationEpoch++
        revision++
    }

    fun recordMembership(categoryId: String, channelIds: Set<String>, expectedScope: String?): Unit =
        synchronized(this) {
            if (expectedScope != current?.key) return@synchronized
            // One unsafe channel id drops the whole snapshot. The category id itself is not
            // validated here.
            if (channelIds.all { ContextPolicy.safeId(it) != null }) {
                memberships[categoryId] = now() to channelIds
            }
        }

    fun movieCategoryLocked(id: String): Boolean = synchronized(this) {
        hasRule(ParentalRule(ParentalRuleKind.MOVIE_CATEGORY, id))
    }

    fun movieLocked(id: String): Boolean = synchronized(this) {
        hasRule(ParentalRule(ParentalRuleKind.MOVIE, id))
    }

    fun movieCategoryRules(): Set<String> = synchronized(this) {
        manualCategoryRules(ParentalRuleKind.MOVIE_CATEGORY)
    }

    fun movieCategoryDecision(id: String): LiveParentalDecision = synchronized(this) {
        baseAvailabilityDecision()?.let { return it }
        val rule = ParentalRule(ParentalRuleKind.MOVIE_CATEGORY, id)
        if (hasRule(rule) && rule !in grants) {
            LiveParentalDecision.Locked(setOf(rule))
        } else {
            LiveParentalDecision.Allowed
        }
    }

    fun recordMovieMembership(categoryId: String, movieIds: Set<String>, expectedScope: String?): Unit =
        synchronized(this) {
            if (expectedScope != current?.key) return@synchronized
            // The category id and all movie ids must pass movieIdValid, or nothing is recorded.
            if (movieIdValid(categoryId) && movieIds.all { movieIdValid(it) }) {
                movieMemberships[categoryId] = now() to movieIds
            }
        }

    fun movieDecision(movieId: String, categoryId: String): LiveParentalDecision = synchronized(this) {
        // Order: availability, then an explicit movie lock, then an explicit category lock, then
        // membership in any other locked movie category.
        baseAvailabilityDecision()?.let { return it }
        val movieRule = ParentalRule(ParentalRuleKind.MOVIE, movieId)
        val categoryRule = ParentalRule(ParentalRuleKind.MOVIE_CATEGORY, categoryId)
        if (hasRule(movieRule) && movieRule !in grants) {
            return LiveParentalDecision.Locked(setOf(movieRule))
        }
        if (hasRule(categoryRule) && categoryRule !in grants) {
            return LiveParentalDecision.Locked(setOf(categoryRule))
        }
        // Movie categories only have manual rules. Granted categories need no membership check.
        val rules = movieCategoryRules().filterNot { ParentalRule(ParentalRuleKind.MOVIE_CATEGORY, it) in grants }
        val missing = rules.filter { ruleId ->
            val resolved = movieMemberships[ruleId]
            // A membership older than 5 minutes, or timestamped in the future, counts as missing.
            // The caller must then record it again.
            resolved == null || now() - resolved.first !in 0L..MEMBERSHIP_TTL_MS
        }.toSet()
        if (missing.isNotEmpty()) return LiveParentalDecision.MembershipRequired(missing)
        // getValue cannot fail here, because an empty missing set means every remaining rule has
        // an entry.
        return rules.filter { ruleId -> movieId in movieMemberships.getValue(ruleId).second }
            .map { ruleId -> ParentalRule(ParentalRuleKind.MOVIE_CATEGORY, ruleId) }
            .toSet().takeIf { it.isNotEmpty() }?.let(LiveParentalDecision::Locked)
            ?: LiveParentalDecision.Allowed
    }

    fun decision(channelId: String, categoryId: String): LiveParentalDecision =
        synchronized(this) {
            // Browsing demands fresh memberships for every locked category.
            liveDecision(channelId, categoryId, retainManualMembership = false)
        }

    fun decisionForActivePlayback(channelId: String, categoryId: String): LiveParentalDecision =
        synchronized(this) {
            // During playback, stale memberships of manual categories may still be used, as
            // liveDecision explains.
            liveDecision(channelId, categoryId, retainManualMembership = true)
        }

    private fun liveDecision(
        channelId: String,
        categoryId: String,
        retainManualMembership: Boolean
    ): LiveParentalDecision {
        availabilityDecision(channelId, channel = true)?.let { return it }
        val channelRule = ParentalRule(ParentalRuleKind.CHANNEL, channelId)
        val categoryRule = ParentalRule(ParentalRuleKind.CATEGORY, categoryId)
        if (hasRule(channelRule) && channelRule !in grants) {
            return LiveParentalDecision.Locked(setOf(channelRule))
        }
        if (hasRule(categoryRule) && categoryRule !in grants) {
            return LiveParentalDecision.Locked(setOf(categoryRule))
        }
        // Fresh channel ownership is the only live metadata allowed to bypass category membership.
        val authoritativeGeneral =
            usableGranularSnapshot() &&
                adultProjection?.channelStates?.get(channelId) == AdultClassification.GENERAL
        val manualCategories = manualCategoryRules(ParentalRuleKind.CATEGORY)
        // When a fresh granular snapshot marks the channel GENERAL, only manual categories need
        // membership checks. Otherwise automatic adult categories are checked as well.
        val rules = (if (authoritativeGeneral) manualCategories else categoryRules()).filterNot {
            ParentalRule(ParentalRuleKind.CATEGORY, it) in grants
        }
        val missing = rules.filter { ruleId ->
            val resolved = memberships[ruleId]
            // Freshness means an age of 0 to 5 minutes. During active playback, an older
            // membership of a manual category also counts, unless that category is also automatic
            // and the channel is not authoritatively GENERAL. For example, a manual category
            // recorded 10 minutes ago yields MembershipRequired in decision() but is reused in
            // decisionForActivePlayback().
            val fresh =
                resolved != null && (now() - resolved.first).let { age ->
                    age in 0L..MEMBERSHIP_TTL_MS || retainManualMembership &&
                        age >= 0L && ruleId in manualCategories &&
                        !(!authoritativeGeneral &&
                            automaticRule(ParentalRule(ParentalRuleKind.CATEGORY, ruleId)))
                }
            !fresh
        }.toSet()
        if (missing.isNotEmpty()) return LiveParentalDecision.MembershipRequired(missing)
        return rules
            .filter { channelId in memberships.getValue(it).second }
            .map { ParentalRule(ParentalRuleKind.CATEGORY, it) }
            .toSet()
            .takeIf(Set<ParentalRule>::isNotEmpty)
            ?.let(LiveParentalDecision::Locked)
            ?: LiveParentalDecision.Allowed
    }

    private fun baseAvailabilityDecision(): LiveParentalDecision? = when {
        // Protection off returns Allowed before the source check, so a changed source does not
        // block unprotected playback.
        !healthy || current == null -> LiveParentalDecision.Unavailable
        !protectionEnabled() -> LiveParentalDecision.Allowed
        sourceNeedsConfirmation() -> LiveParentalDecision.SourceChanged
        else -> null
    }

    private fun usableSnapshot(): Boolean {
        val snapshot = adultProjection ?: return false
        val age = now() - adultProjectionAt
        // Still usable for up to 30 minutes, although needsAdultProjection asks for a refresh
        // after 5.
        return snapshot.available && age in 0L..MAX_SNAPSHOT_AGE_MS
    }

    private fun usableGranularSnapshot(): Boolean =
        usableSnapshot() && adultProjection?.categoryStates != null

    private fun availabilityDecision(id: String, channel: Boolean): LiveParentalDecision? {
        baseAvailabilityDecision()?.let { return it }
        if (adultSupported && autoEnabled() && usableGranularSnapshot()) {
            val requestedState = if (channel) {
                adultProjection?.channelStates?.get(id)
            } else {
                adultProjection?.categoryStates?.get(id)
            }
            // With a granular snapshot, an id missing from the snapshot or classified as anything
            // other than ADULT or GENERAL yields Unavailable rather than Allowed.
            requestedState?.takeIf {
                it == AdultClassification.ADULT || it == AdultClassification.GENERAL
            } ?: return LiveParentalDecision.Unavailable
        }
        return null
    }

    fun categoryRules(): Set<String> = synchronized(this) {
        val manual = manualCategoryRules(ParentalRuleKind.CATEGORY)
        // Automatic categories apply only with a supported service, auto mode on and a usable
        // snapshot. Categories with an "allow." override are excluded.
        val automatic = if (!adultSupported || !autoEnabled() || !usableSnapshot()) {
            emptySet()
        } else {
            (adultProjection?.categoryIds ?: emptySet()).filter { id ->
            values["allow.${ruleKey(ParentalRule(ParentalRuleKind.CATEGORY, id))!!.removePrefix("rule.")}"] !=
                "1"
            }.toSet()
        }
        return manual + automatic
    }

    private fun manualCategoryRules(kind: ParentalRuleKind): Set<String> {
        val scope = current ?: return emptySet()
        // Includes the kind name and the trailing dot, so CATEGORY keys never match MOVIE_CATEGORY
        // keys. For example, "rule.S.CATEGORY.42" = "1" yields "42".
        val prefix = "rule.${scope.key}.${kind.name}."
        return values.keys.filter { it.startsWith(prefix) && values[it] == "1" }
            .map { it.removePrefix(prefix) }.toSet()
    }

    private fun movieIdValid(id: String): Boolean =
        id.startsWith("movies:") && id.length in 8..1024 && id.none(Char::isISOControl)

    private fun hasRule(rule: ParentalRule): Boolean {
        val key = ruleKey(rule) ?: return false
        // A rule applies if it is stored as a manual lock, or if it is automatic without an
        // "allow." override. With no scope, it never applies.
        return values[key] == "1" || automaticRule(rule) &&
            values["allow.${key.removePrefix("rule.")}"] != "1"
    }

    private fun automaticRule(rule: ParentalRule): Boolean =
        rule.kind in setOf(ParentalRuleKind.CATEGORY, ParentalRuleKind.CHANNEL) &&
            adultSupported && autoEnabled() && usableSnapshot() &&
            when (rule.kind) {
                ParentalRuleKind.CATEGORY -> rule.id in adultProjection?.categoryIds.orEmpty()
                ParentalRuleKind.CHANNEL -> rule.id in adultProjection?.channelIds.orEmpty()
                else -> false
            }

    private fun ruleKey(rule: ParentalRule): String? {
        val scope = current?.key ?: return null
        return "rule.$scope.${rule.kind.name}.${rule.id}"
    }

    private fun persist(): Boolean = try {
        // Writes the whole map. Any failure makes the instance permanently unhealthy, and callers
        // see false.
        storage.write(values)
        true
    } catch (_: Exception) {
        healthy = false
        false
    }

    private fun derive(pin: String, salt: ByteArray, rounds: Int): ByteArray {
        // A 256-bit PBKDF2-HMAC-SHA256 output is 32 bytes, which matches the hash length that
        // decode expects.
        val spec = PBEKeySpec(pin.toCharArray(), salt, rounds, 256)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // Clears the spec's copy of the PIN characters even if key derivation throws.
            spec.clearPassword()
        }
    }

    private fun encode(bytes: ByteArray) =
        bytes.joinToString("") { "%02x".format(it.toInt() and 255) }

    private fun decode(value: String, length: Int) =
        require(value.length == length * 2 && value.matches(Regex("[a-f0-9]+")))
            .let { value.chunked(2).map { it.toInt(16) }.map(Int::toByte).toByteArray() }

    companion object {
        /**
         * Maximum age of a recorded membership, 5 minutes.
         */
        private const val MEMBERSHIP_TTL_MS = 5 * 60_000L
        /**
         * Maximum age of an adult projection used for decisions, 30 minutes.
         */
        private const val MAX_SNAPSHOT_AGE_MS = 30 * 60_000L
    }
}
