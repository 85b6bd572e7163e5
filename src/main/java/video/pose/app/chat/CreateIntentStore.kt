/*
 * Keeps per-owner create intents and a per-owner selection counter in preferences, committing each
 * write synchronously and returning its Boolean result. save and clear reload the stored intent
 * before writing, and synchronization keeps that check and the write together.
 */
package video.pose.app.chat

import android.content.SharedPreferences

import org.json.JSONObject

/**
 * Persists one pending group creation per owner as JSON in [SharedPreferences], falling back
 * to the older single-owner keys when no per-owner entry exists.
 */
class CreateIntentStore(private val preferences: SharedPreferences) {
    @Synchronized
    fun noteExplicitSelection(owner: String): Boolean {
        // The counter reads 0 when absent, so the first explicit selection stores 1.
        val next = selectionVersion(owner) + 1L
        return preferences.edit().putLong("selection.$owner", next).commit()
    }

    @Synchronized
    fun selectionVersion(owner: String): Long = preferences.getLong("selection.$owner", 0L)

    @Synchronized
    fun load(owner: String? = null): CreateIntent? {
        // Without an explicit owner, the most recently saved owner is used.
        val wanted = owner ?: preferences.getString("lastOwner", null)
        if (wanted != null) preferences.getString("account.$wanted", null)?.let {
            return runCatching {
                val o = JSONObject(it)
                // Absent or empty optional fields load as null; malformed JSON makes load return
                // null without falling back to the legacy keys.
                CreateIntent(o.getString("owner"), o.getString("requestId"), o.getString("name"), o.getLong("createdAtMs"), o.optString("confirmedGroup").ifEmpty { null }, if (o.has("originSelectionEpoch")) o.getLong("originSelectionEpoch") else null, o.optString("originGroup").ifEmpty { null })
            }.getOrNull()
        }
        val legacyOwner = preferences.getString("owner", null) ?: return null
        // Legacy keys answer only an unspecified or matching owner, carry no origin fields, and
        // read a missing createdAtMs as 0.
        if (owner != null && owner != legacyOwner) return null
        return CreateIntent(owner ?: legacyOwner,
            preferences.getString("requestId", null) ?: return null,
            preferences.getString("name", null) ?: return null,
            preferences.getLong("createdAtMs", 0L),
            preferences.getString("confirmedGroup", null))
    }

    @Synchronized
    fun save(intent: CreateIntent): Boolean {
        // For example, an intent stored without a confirmed group may be saved again with "g1",
        // but once "g1" is stored, saving "g2" or null returns false.
        val current = load(intent.owner)
        // A reused request may only add a confirmed group; any other change is rejected.
        if (current != null && (current.requestId != intent.requestId || current.name != intent.name || current.createdAtMs != intent.createdAtMs || current.originSelectionEpoch != intent.originSelectionEpoch || current.originGroup != intent.originGroup || (current.confirmedGroup != null && current.confirmedGroup != intent.confirmedGroup))) return false
        val value = JSONObject().put("owner", intent.owner).put("requestId", intent.requestId)
            .put("name", intent.name).put("createdAtMs", intent.createdAtMs)
            .apply { intent.confirmedGroup?.let { put("confirmedGroup", it) } }
            .apply { intent.originSelectionEpoch?.let { put("originSelectionEpoch", it) } }
            .apply { intent.originGroup?.let { put("originGroup", it) } }
        // Recording lastOwner lets load() without an owner return this intent.
        return preferences.edit().putString("account.${intent.owner}", value.toString()).putString("lastOwner", intent.owner).commit()
    }

    @Synchronized
    fun clear(intent: CreateIntent): Boolean {
        // A copy that differs from the stored intent, such as one without its confirmed group,
        // clears nothing and returns false.
        if (load(intent.owner) != intent) return false
        val edit = preferences.edit().remove("account.${intent.owner}")
        // Remove the old global evidence only when it is the same account/request.
        val legacyOwner = preferences.getString("owner", null)
        val legacyRequest = preferences.getString("requestId", null)
        // Dropping matching legacy keys in the same commit stops load from falling back to them.
        if (legacyOwner == intent.owner && legacyRequest == intent.requestId)
            return edit.apply {
                for (key in listOf("owner", "requestId", "name", "createdAtMs", "confirmedGroup")) remove(key)
            }.commit()
        return edit.commit()
    }
}
