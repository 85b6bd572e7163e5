// Part of the replacement backend (stubs/server): the assistants' action cards and the channel memory behind them.
package video.pose.stubs.server

import java.util.Locale
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The assistants' action cards and the channel memory behind them. A question that asks for an action
 * the client knows gets its card, computed from the words: remember or forget a channel fact, edit or
 * restore a day summary (done here), change one of the phone's settings or retry an upload (handed to
 * the phone with a client envelope). Each card keeps its state across confirm, cancel, result and undo.
 */
internal class Actions(private val b: PoseBackend, private val s: Summaries) {
    class Fact(val id: String, val text: String, val by: String, val subject: String?, val alias: String?) {
        val at = now()
        var deleted = false
    }

    private class Card(val id: String, val device: Device, val chat: String, val group: Group?, val tool: String, val titleKey: String, val target: List<String>) {
        var cls = "direct"
        var scope = "server"
        var state = "done"
        var code: String? = null
        var undoable = false
        var detail: JsonObject? = null
        var expiresAt: Long? = null
        var capability: String? = null
        var principal: JsonObject? = null
        /** A confirmed card's work: null when done, else the failure code. */
        var effect: () -> String? = { null }
        /** Undoes the card: the refusal code, or null and the days left as others edited them. */
        var undo: (() -> Pair<String?, List<JsonObject>>)? = null
        val at = now()

        fun json() = obj(
            "id" to id, "chat" to chat, "tool" to tool, "class" to cls, "scope" to scope, "titleKey" to titleKey,
            "target" to target, "state" to state, "code" to (code ?: Omit), "expiresAt" to (expiresAt ?: Omit),
            "undoable" to (undoable && state == "done"), "at" to at, "detail" to (detail ?: Omit),
        )
    }

    /** What the assistant says, the event that carries the card, and the card's id. */
    class Offer(val text: String, val event: Pair<String, JsonObject>? = null, val card: String? = null)

    private val facts = mutableMapOf<String, MutableList<Fact>>()
    private val cards = mutableMapOf<String, Card>()

    private fun active(g: Group) = facts[g.id].orEmpty().filter { !it.deleted }

    /** Name aliases the channel's memory holds (`X is Y`). */
    fun aliases(g: Group) = active(g).filter { it.alias != null }.map { obj("from" to it.subject, "to" to it.alias) }

    fun cards(ids: List<String>) = ids.mapNotNull(cards::get).filter { it.state != "pending" }.map { it.json() }

    private fun word(w: String) = Regex("(?<![\\p{L}\\p{N}])${Regex.escape(w)}(?![\\p{L}\\p{N}])", RegexOption.IGNORE_CASE)

    /** The card the question asks for, with the assistant's answer, or null when it asks for none. */
    fun Call.offer(chat: String, g: Group?, d: Summaries.Day?, text: String, turn: String): Offer? {
        val q = text.trim().trimEnd('.', '!', '?').trim()
        val t = q.lowercase()
        fun card(tool: String, titleKey: String, target: List<String>) =
            Card(hex(12), device, chat, g, tool, titleKey, listOfNotNull(g?.let { it.name ?: it.id }) + target).also { cards[it.id] = it }
        fun done(c: Card, say: String) = Offer(say, "action" to obj("card" to c.json()), c.id)

        if (g != null && d != null) {
            body.so("factId")?.takeIf { body.so("intent") == "fixPast" }?.let { id ->
                val f = active(g).firstOrNull { it.id == id && it.alias != null } ?: return null
                return edit(card("edit_summary", "summaryEdited", listOf(f.text)), g, f.subject!!, f.alias!!, s.days(g).filter { word(f.subject).containsMatchIn(it.second.o("summary").toString()) })
                    ?.let { done(it, "Replaced ${f.subject} with ${f.alias} in ${it.detail!!.a("days").size} summaries.") }
            }
            REMEMBER.find(q)?.let { m ->
                val fact = m.groupValues[1].trim().take(200)
                val alias = ALIAS.matchEntire(fact)
                val f = Fact(UUID.randomUUID().toString(), fact, s.name(g, device.id), alias?.groupValues?.get(1), alias?.groupValues?.get(2))
                val c = card("remember_fact", "factRemembered", listOf(fact))
                val mentions = f.subject?.let { sub -> s.days(g).count { word(sub).containsMatchIn(it.second.o("summary").toString()) } } ?: 0
                c.detail = obj("fact" to obj("id" to f.id, "text" to fact, "kind" to if (alias != null) "alias" else "note", "subject" to (f.subject ?: Omit)), "mentions" to mentions)
                when {
                    g.archivedAt != null -> { c.state = "failed"; c.code = "channel_archived" }
                    active(g).size >= 200 -> { c.state = "failed"; c.code = "facts_full" }
                    else -> {
                        facts.getOrPut(g.id) { mutableListOf() } += f
                        c.undoable = true
                        c.undo = { if (f.deleted) "action_not_undoable" to emptyList() else { f.deleted = true; null to emptyList() } }
                    }
                }
                return done(c, if (c.state == "done") "Remembered for ${g.name ?: "this channel"}: $fact." +
                    (if (mentions > 0) " $mentions summaries mention ${f.subject}." else "") else "Couldn't remember that (${c.code}).")
            }
            FORGET.find(q)?.let { m ->
                val what = m.groupValues[1].trim().lowercase()
                val f = active(g).firstOrNull { it.text.lowercase().contains(what) || what.contains(it.text.lowercase()) }
                    ?: return Offer("Nothing remembered for this channel matches “${m.groupValues[1].trim()}”.")
                f.deleted = true
                val c = card("forget_fact", "factForgotten", listOf(f.text))
                c.detail = obj("fact" to obj("id" to f.id, "text" to f.text, "kind" to if (f.alias != null) "alias" else "note", "subject" to (f.subject ?: Omit)), "mentions" to 0)
                c.undoable = true
                c.undo = {
                    when {
                        !f.deleted -> "action_not_undoable" to emptyList()
                        active(g).size >= 200 -> "facts_full" to emptyList()
                        else -> { f.deleted = false; null to emptyList() }
                    }
                }
                return done(c, "Forgot: ${f.text}.")
            }
            EDIT.find(q)?.let { m ->
                val (from, to) = m.destructured
                val held = s.current(g, d) ?: return Offer("There is no summary of ${d.date} to edit yet.")
                if (!word(from).containsMatchIn(held.o("summary").toString())) {
                    return Offer("The summary of ${d.date} doesn't mention “$from”.")
                }
                return edit(card("edit_summary", "summaryEdited", listOf(d.date.toString())), g, from, to, listOf(d to held))
                    ?.let { done(it, "Changed “$from” to “$to” in the summary of ${d.date}.") }
            }
            if (Regex("\\brestore\\b").containsMatchIn(t) && Regex("\\b(previous|earlier|older|last|version)\\b").containsMatchIn(t)) {
                val list = s.versions(g, d)
                if (list.size < 2) return Offer("There is no earlier version of ${d.date} to restore.")
                val base = list.last()
                val old = list[list.size - 2]
                val c = card("restore_summary_version", "summaryRestored", listOf(d.date.toString()))
                c.cls = "confirm"
                c.state = "pending"
                c.expiresAt = now() + 600_000
                c.capability = hex(24)
                c.principal = device.principal
                val by = s.name(g, device.id)
                c.effect = {
                    if (s.versions(g, d).last() !== base) "summary_version_changed" else {
                        val mine = s.keep(d, old.o("summary"), old.o("counts"), "restore", by, old.so("lang"))
                        c.detail = obj("days" to listOf(dayJson(d, changes(base.o("summary"), old.o("summary")))))
                        c.undoable = true
                        c.undo = { revert(g, by, listOf(Triple(d, mine, base))) }
                        null
                    }
                }
                return Offer("Restore the summary of ${d.date} to the version of ${old.s("by")}? Confirm to restore it.",
                    "confirm" to obj("card" to c.json(), "capability" to c.capability), c.id)
            }
        }
        setting(t)?.let { (key, value) ->
            val c = card("set_setting", "settingChanged", listOf(key, value.content))
            return client(c, turn, obj("key" to key, "value" to value), "Setting $key to ${value.content} on this phone.")
        }
        if (Regex("\\bretry\\b").containsMatchIn(t) && Regex("\\bupload").containsMatchIn(t)) {
            val r = b.runs.all.lastOrNull { it.state == "ACTIVE" && (if (g != null) it.channel == g.id else it.rider == device.id) }
                ?: return Offer("There is no recording here to upload again.")
            val c = card("retry_upload", "uploadRetried", listOf(r.title ?: "${r.session}/${r.id}"))
            return client(c, turn, obj("run" to r.key), "Retrying the upload of ${r.title ?: "the latest recording"} on this phone.")
        }
        return null
    }

    /** A client-scope card handed to the phone with its envelope; the phone reports the result. */
    private fun Call.client(c: Card, turn: String, args: JsonObject, say: String): Offer {
        c.scope = "client"
        c.state = "dispatched"
        c.expiresAt = now() + 600_000
        val envelope = obj("id" to c.id, "tool" to c.tool, "args" to args, "principal" to device.principal, "turn" to turn, "expiresAt" to c.expiresAt)
        return Offer(say, "action" to obj("card" to c.json(), "client" to envelope), c.id)
    }

    /** Replaces [from] by [to] in the summaries of [days], each a new version; the card's detail lists the changes. */
    private fun Call.edit(c: Card, g: Group, from: String, to: String, days: List<Pair<Summaries.Day, JsonObject>>): Card? {
        if (days.isEmpty()) return null
        val by = s.name(g, device.id)
        val done = days.map { (d, held) ->
            val after = swap(held.o("summary"), word(from), to) as JsonObject
            Triple(d, s.keep(d, after, held.o("counts"), "edit", by, held.so("lang")), held) to changes(held.o("summary"), after)
        }
        c.detail = obj("days" to done.map { (v, ch) -> dayJson(v.first, ch) })
        c.undoable = true
        c.undo = { revert(g, by, done.map { it.first }) }
        return c
    }

    /** Puts back what each day held before, unless someone wrote the day since: those days are skipped. */
    private fun revert(g: Group, by: String, days: List<Triple<Summaries.Day, JsonObject, JsonObject>>): Pair<String?, List<JsonObject>> {
        val skipped = mutableListOf<JsonObject>()
        for ((d, mine, before) in days) {
            val now = s.versions(g, d).last()
            if (now !== mine) skipped += obj("day" to d.date.toString(), "editedBy" to now.s("by"))
            else s.keep(d, before.o("summary"), before.o("counts"), "restore", by, before.so("lang"))
        }
        return (if (skipped.size == days.size) "action_not_undoable" else null) to skipped
    }

    private fun dayJson(d: Summaries.Day, changes: List<JsonObject>) = obj("day" to d.date.toString(), "dayStartMs" to d.start, "changes" to changes)

    private fun swap(e: JsonElement, r: Regex, to: String): JsonElement = when (e) {
        is JsonObject -> JsonObject(e.mapValues { swap(it.value, r, to) })
        is JsonArray -> JsonArray(e.map { swap(it, r, to) })
        is JsonPrimitive -> if (e.isString) JsonPrimitive(e.content.replace(r, Regex.escapeReplacement(to))) else e
        else -> e
    }

    /** The fields that differ between two summaries, as the card's change rows. */
    private fun changes(a: JsonObject, b: JsonObject): List<JsonObject> {
        val out = mutableListOf<JsonObject>()
        for (k in listOf("title", "overview")) if (a.so(k) != b.so(k)) out += obj("section" to k, "kind" to "changed", "before" to a.so(k), "after" to b.so(k))
        val (pa, pb) = listOf(a, b).map { (it["points"] as? JsonArray).orEmpty().map { p -> (p as? JsonObject)?.so("text") } }
        for (i in 0 until maxOf(pa.size, pb.size)) if (pa.getOrNull(i) != pb.getOrNull(i)) {
            out += obj("section" to "point", "kind" to when { i >= pa.size -> "added"; i >= pb.size -> "removed"; else -> "changed" },
                "index" to i, "before" to pa.getOrNull(i), "after" to pb.getOrNull(i))
        }
        val (na, nb) = listOf(a, b).map { (it["people"] as? JsonArray).orEmpty().map { p -> (p as? JsonObject)?.so("name") } }
        for (i in 0 until minOf(na.size, nb.size)) if (na[i] != nb[i]) out += obj("section" to "person", "kind" to "renamed", "index" to i, "name" to nb[i], "before" to na[i], "after" to nb[i])
        return out
    }

    /** The setting and canonical value a question asks the phone to change. */
    private fun setting(t: String): Pair<String, JsonPrimitive>? {
        val off = Regex("\\b(off|disable|stop|don't|do not|no longer|never)\\b").containsMatchIn(t)
        return when {
            "screen" in t && Regex("\\b(keep|stay|awake)").containsMatchIn(t) -> "keepScreenOn" to JsonPrimitive(!off)
            "aloud" in t -> "talk.readAloud" to JsonPrimitive(!off)
            "notif" in t && Regex("\\b(talk|message|chat)").containsMatchIn(t) -> "talk.notify" to JsonPrimitive(!off)
            Regex("\\b(dark|light)\\s+(mode|theme|appearance)").containsMatchIn(t) ->
                "appearance" to JsonPrimitive(if ("dark" in t) "dark" else "light")
            Regex("\\b(system|default)\\s+(mode|theme|appearance)").containsMatchIn(t) -> "appearance" to JsonPrimitive("system")
            Regex("\\b(grid|list)\\s+(view|layout)").containsMatchIn(t) -> "review.layout" to JsonPrimitive(if ("grid" in t) "grid" else "list")
            "language" in t -> Locale.getISOLanguages().firstOrNull { word(Locale(it).getDisplayLanguage(Locale.ENGLISH)).containsMatchIn(t) }
                ?.let { "language" to JsonPrimitive(it) }
            else -> null
        }
    }

    private fun Call.mine(): Card = cards[body.s("actionId")]?.takeIf { it.device.account === device.account } ?: throw Fail(404, "unknown_action")

    init {
        b.on("POST", "/chat/actions/confirm") {
            val c = mine()
            if (c.state == "pending") {
                if (c.device !== device) throw Fail(403, "wrong_device")
                if (c.principal != device.principal) throw Fail(409, "principal_changed")
                if (body.s("capability") != c.capability) throw Fail(403, "capability_invalid")
                if (now() >= c.expiresAt!!) c.state = "expired" else {
                    c.code = c.effect()
                    c.state = if (c.code == null) "done" else "failed"
                }
            }
            obj("card" to c.json())
        }
        b.on("POST", "/chat/actions/cancel") { mine().also { if (it.state == "pending") it.state = "cancelled" }.let { obj("card" to it.json()) } }
        b.on("POST", "/chat/actions/result") {
            val c = mine()
            if (c.scope != "client") throw Fail(409, "not_client_action", body = obj("code" to "not_client_action", "card" to c.json()))
            when {
                body.bo("undo") == true -> { c.state = "undone"; c.undoable = false }
                body.b("ok") -> { c.state = "done"; c.code = null; c.undoable = c.tool == "set_setting" }
                else -> { c.state = "failed"; c.code = body.so("code") }
            }
            obj("card" to c.json())
        }
        b.on("POST", "/summary/chat/undo") {
            val g = with(b.chat) { group() }
            val c = mine().takeIf { it.group === g && it.chat == "summary" } ?: throw Fail(404, "unknown_action")
            val undo = c.undo?.takeIf { c.state == "done" && c.undoable } ?: throw Fail(409, "action_not_undoable")
            val (refused, skipped) = undo()
            if (refused != null) throw Fail(409, refused)
            c.state = "undone"
            obj("card" to c.json(), "skipped" to skipped)
        }
        b.on("GET", "/chat/groups/{g}/facts") {
            val g = with(b.chat) { group(p("g")) }
            obj("facts" to active(g).map { obj("id" to it.id, "text" to it.text, "by" to it.by, "at" to it.at) })
        }
        b.on("DELETE", "/chat/groups/{g}/facts/{id}") {
            val g = with(b.chat) { open(group(p("g"))) }
            (active(g).firstOrNull { it.id == p("id") } ?: throw Fail(404, "unknown_fact")).deleted = true
            obj()
        }
        b.on("POST", "/chat/groups/{g}/facts/{id}/restore") {
            val g = with(b.chat) { open(group(p("g"))) }
            val f = facts[g.id].orEmpty().firstOrNull { it.id == p("id") } ?: throw Fail(404, "unknown_fact")
            if (f.deleted && active(g).size >= 200) throw Fail(409, "facts_full")
            f.deleted = false
            obj()
        }
    }

    companion object {
        private val REMEMBER = Regex("^(?:please\\s+)?remember\\s+(?:that\\s+)?(.+)$", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        private val FORGET = Regex("^(?:please\\s+)?forget\\s+(?:that\\s+|about\\s+)?(.+)$", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        private val EDIT = Regex("^(?:please\\s+)?(?:rename|replace|change)\\s+[\"“]?(.+?)[\"”]?\\s+(?:to|with|into)\\s+[\"“]?(.+?)[\"”]?$", RegexOption.IGNORE_CASE)
        private val ALIAS = Regex("^(\\S+(?:\\s\\S+)?)\\s+(?:is called|goes by|means|is|=)\\s+(\\S+(?:\\s\\S+)?)$", RegexOption.IGNORE_CASE)
    }
}
