package video.pose.app.chat

import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class PhoneDirectory(private val prefs: SharedPreferences? = null) {

    companion object {
        const val PREFS = "pose_phone_directory"
        private const val KEY = "phones_v1"
        private const val PEOPLE_KEY = "people_v1"
    }

    /** The account the maps persist under, set from [accountChanged]; null until the first account, when the unscoped keys are used. */
    @Volatile private var scope: String? = null

    /** Pref key scoped to the current account, so one account's saves never answer another's; unscoped before any account. */
    private fun key(base: String): String = scope?.let { "$base@$it" } ?: base

    /**
     * Runs while scope is still null, so the first load reads the unscoped keys.
     */
    private val _phones = MutableStateFlow(load())

    val phones: StateFlow<Map<String, PublishedPhone>> = _phones

    fun get(id: String): PublishedPhone? = _phones.value[id]

    /**
     * Whether the phone known under [id] is marked as a browser.
     */
    fun isBrowser(id: String): Boolean = _phones.value[id]?.browser == true

    // group -> device -> person, persisted per account.
    private val _people = MutableStateFlow(loadPeople())

    val people: StateFlow<Map<String, Map<String, String>>> = _people

    /** Switch the persisted maps to [account] and reload them; null or the same account changes nothing. */
    @Synchronized
    fun accountChanged(account: String?) {
        if (account == scope) return
        // A null account returns here and keeps the current scope.
        scope = account ?: return
        // No scoped save for this account yet but an unscoped one exists: move the unscoped save into it.
        prefs?.let {
            // Moves the data only when this account has no scoped save at all. The unscoped keys
            // are removed, so no other account can pick them up later.
            if (!it.contains(key(KEY)) && !it.contains(key(PEOPLE_KEY))
                && (it.contains(KEY) || it.contains(PEOPLE_KEY))
            ) {
                it.edit()
                    .putString(key(KEY), it.getString(KEY, null))
                    .putString(key(PEOPLE_KEY), it.getString(PEOPLE_KEY, null))
                    .remove(KEY).remove(PEOPLE_KEY).apply()
            }
        }
        // Reloads after the move so the flows show the moved data.
        _phones.value = load()
        _people.value = loadPeople()
    }

    /** One member's person in [group], null when the group or that member is unknown. */
    fun person(group: String?, device: String): String? = group?.let { _people.value[it]?.get(device) }

    /** Replace [group]'s member persons in one shot, not merge; a group without any named member is dropped. */
    fun learnPeople(group: String, members: Collection<ChatMember>) {
        if (group.isBlank()) return
        // Members with no person are left out. Among duplicate devices, the last one wins.
        val named = members.mapNotNull { m -> m.person?.let { m.device to it } }.toMap()
        var changed = false
        // changed is set inside update because the lambda may run again; the last run decides.
        _people.update { before ->
            (if (named.isEmpty()) before - group else (before + (group to named))).also { changed = it != before }
        }
        // Prefs are written only on a real change.
        if (!changed) return
        prefs?.edit()?.putString(
            key(PEOPLE_KEY),
            JsonObject(_people.value.mapValues { (_, members) -> JsonObject(members.mapValues { JsonPrimitive(it.value) }) })
                .toString(),
        )?.apply()
    }

    private fun loadPeople(): Map<String, Map<String, String>> = runCatching {
        val o = Json.parseToJsonElement(prefs?.getString(key(PEOPLE_KEY), null) ?: return emptyMap()).jsonObject
        o.mapValues { (_, v) ->
            v.jsonObject.mapNotNull { (id, name) -> (name as? JsonPrimitive)?.contentOrNull?.let { id to it } }.toMap()
        }
    }.getOrDefault(emptyMap())

    /** Fold announced handles into the known set. */
    fun learn(members: Collection<ChatMember>) {
        if (members.isEmpty()) return
        // Replaces whole entries for these devices, including personName, even when the new value
        // is null. For a duplicate device, the later member wins.
        write { held -> held + members.associate { it.device to PublishedPhone(it.phoneName, it.model, it.personName) } }
    }

    /** Fold our own handle in, keeping the person name already known for [id]. */
    fun learnSelf(id: String, phoneName: String?, model: String?) {
        if (id.isBlank()) return
        write { held -> held + (id to PublishedPhone(phoneName, model, held[id]?.personName)) }
    }

    private fun write(change: (Map<String, PublishedPhone>) -> Map<String, PublishedPhone>) {
        var written = false
        // Saves only when the map actually differs.
        _phones.update { held -> change(held).also { written = it != held } }
        if (written) save(_phones.value)
    }

    private fun load(): Map<String, PublishedPhone> = runCatching {
        // A missing or unreadable save yields an empty map instead of throwing.
        val o = Json.parseToJsonElement(prefs?.getString(key(KEY), null) ?: return emptyMap()).jsonObject
        o.mapValues { (_, v) ->
            val m = v.jsonObject
            PublishedPhone(m.text("phoneName"), m.text("model"), m.text("personName"))
        }
    }.getOrDefault(emptyMap())

    private fun save(phones: Map<String, PublishedPhone>) {
        val json = JsonObject(
            phones.mapValues { (_, c) ->
                buildJsonObject {
                    // Null fields are left out, and load reads an absent field back as null.
                    c.phoneName?.let { put("phoneName", it) }
                    c.model?.let { put("model", it) }
                    c.personName?.let { put("personName", it) }
                }
            },
        )
        prefs?.edit()?.putString(key(KEY), json.toString())?.apply()
    }

    // Text of [name]; null when absent, not a primitive, or JSON null.
    private fun JsonObject.text(name: String): String? = (this[name] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
}
