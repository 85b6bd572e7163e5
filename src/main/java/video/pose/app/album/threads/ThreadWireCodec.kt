/*
 * Turns the video-thread service's JSON text into typed thread, item, card, read-state and refusal
 * values, and builds the JSON bodies sent back to it. Each text entry point parses through root,
 * checks the version tag with version, then hands nested objects to the shared decoders (ref,
 * moment, item, header, latest). Field access goes through strict helpers that throw
 * IllegalArgumentException naming the offending key, so one malformed field rejects the whole
 * payload unless a caller wraps that step in runCatching. Encoders write the same version tag and
 * reuse refJson, keyJson, momentJson and scopeJson so nested shapes match what the decoders read.
 */
package video.pose.app.album.threads

import video.pose.app.ui.album.player.comments.ThreadMoment
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Throwing-decode wire parser and encoder. Pure and synchronous.
 */
object ThreadWireCodec {

    /**
     * The value must be a JSON string, so a bare number such as 5 throws here even though its
     * content is readable; a missing key also throws.
     */
    private fun JsonObject.str(n: String) = (this[n] as? JsonPrimitive)?.takeIf { it.isString }?.content
        ?: throw IllegalArgumentException(n)

    /**
     * An absent key and an explicit JSON null both yield null, while any non-string value throws
     * rather than being treated as missing.
     */
    private fun JsonObject.strOrNull(n: String): String? {
        val e = this[n] ?: return null; if (e is JsonNull) return null
        val p = e as? JsonPrimitive ?: throw IllegalArgumentException(n); if (!p.isString) throw IllegalArgumentException(n)
        return p.content
    }

    private fun JsonObject.num(n: String) = numOrNull(n) ?: throw IllegalArgumentException(n)

    /**
     * Quoted numbers like "12" and fractions like 1.5 are refused, because longOrNull gives null
     * for them and that null becomes a throw.
     */
    private fun JsonObject.numOrNull(n: String): Long? {
        val e = this[n] ?: return null
        if (e is JsonNull) return null
        val p = e as? JsonPrimitive ?: throw IllegalArgumentException(n)
        if (p.isString) throw IllegalArgumentException("$n")
        val value = p.longOrNull ?: throw IllegalArgumentException(n)
        // Only non-negative integers that are exact in a double are accepted.
        if (value !in 0..((1L shl 53) - 1)) throw IllegalArgumentException("$n")
        return value
    }

    /**
     * Only an unquoted true or false passes; the string "true", a number, or a missing key all
     * throw.
     */
    private fun JsonObject.bool(n: String): Boolean = (this[n] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
        ?: throw IllegalArgumentException(n)

    private fun JsonObject.obj(n: String) = this[n] as? JsonObject ?: throw IllegalArgumentException(n)

    private fun JsonObject.objOrNull(n: String): JsonObject? {
        val e = this[n] ?: return null; if (e is JsonNull) return null
        return e as? JsonObject ?: throw IllegalArgumentException(n)
    }

    private fun JsonObject.arr(n: String) = this[n] as? JsonArray ?: throw IllegalArgumentException(n)

    /**
     * Every text entry point except refusal calls this before reading any other field, so a
     * payload tagged with any other version is refused as a whole.
     */
    private fun JsonObject.version() {
        if (str("v") != "video-threads-v2") throw IllegalArgumentException("v")
    }

    /**
     * Values reaching here come from num or numOrNull and are already non-negative, so only the
     * upper bound needs checking; 2147483648 throws, 2147483647 passes.
     */
    private fun int(v: Long): Int {
        require(v <= Int.MAX_VALUE) { "int" }
        return v.toInt()
    }

    fun key(o: JsonObject) = VideoKey(o.str("riderId"), o.str("sessionId"), o.str("runId"))

    fun ref(o: JsonObject): ThreadRef {
        val kind = RefKind.of(o.str("kind")) ?: throw IllegalArgumentException("kind")
        return ThreadRef(kind, o.str("id"))
    }

    fun moment(o: JsonObject) = ThreadMoment(o.str("cameraId"), o.str("streamId"), o.num("sourcePtsUs"))

    /**
     * Decoding order matters: ref, ordinal and revision are read first, and a deleted item returns
     * a Tombstone before author, anchor and body are looked at, so tombstones may omit those
     * objects entirely.
     */
    fun item(o: JsonObject): ThreadItem {
        val r = ref(o.obj("ref"))
        val ordinal = o.num("ordinal")
        val revision = o.num("revision")
        // A missing or null sourceSeq is stored as 0 instead of failing.
        val sourceSeq = o.numOrNull("sourceSeq") ?: 0L
        if (o.bool("deleted")) return ThreadItem.Tombstone(r, ordinal, revision, sourceSeq)
        val a = o.obj("author"); val an = o.obj("anchor")
        val anchor = ThreadAnchor(
            scope = AnchorScope.of(an.str("scope")) ?: throw IllegalArgumentException("anchor.scope"),
            start = an.objOrNull("start")?.let { moment(it) },
            end = an.objOrNull("end")?.let { moment(it) },
        )
        // The drawing is kept as its raw JSON text rather than decoded. A missing preSkipSamples
        // becomes 0, and parts and preSkipSamples are narrowed to Int.
        val b = o.obj("body")
        val body = when (b.str("type")) {
            "mark" -> ItemBody.Mark(b.str("text"), b["drawing"]?.takeIf { it !is JsonNull }?.toString(),
                b.objOrNull("audio")?.let { MarkAudioWire(it.num("bytes"), it.str("sha256"),
                    int(it.num("parts")), it.num("durationMs"), int(it.numOrNull("preSkipSamples") ?: 0L)) })
            "voiceover" -> ItemBody.Voiceover(b.str("caption"), b.num("durationMs"),
                RecordingType.of(b.str("recordingType")) ?: throw IllegalArgumentException("recordingType"), ref(b.obj("mediaRef")))
            "note" -> ItemBody.Note(b.str("text"))
            "cue" -> ItemBody.Cue(b.str("text"))
            else -> throw IllegalArgumentException("body.type")
        }
        // Only note and cue items may lack an anchor start; a mark or voiceover without one is
        // refused.
        if (anchor.start == null && r.kind != RefKind.NOTE && r.kind != RefKind.CUE) throw IllegalArgumentException("anchor.start")
        // The body type must agree with the ref kind, so a "note" body under a mark ref throws
        // even if each part is valid alone.
        val matchingKind = when (body) { is ItemBody.Mark -> r.kind == RefKind.MARK
            is ItemBody.Voiceover -> r.kind == RefKind.VOICEOVER; is ItemBody.Note -> r.kind == RefKind.NOTE; is ItemBody.Cue -> r.kind == RefKind.CUE }
        if (!matchingKind) throw IllegalArgumentException("body.kind")
        // Author fields are all optional strings, mentions must be an array of objects each
        // carrying a deviceId, and replyTo is decoded only when present and non-null.
        return ThreadItem.Live(r, ordinal, o.numOrNull("publicationSeq"),
            ItemOrigin.of(o.str("origin")) ?: throw IllegalArgumentException("origin"), revision, sourceSeq, ThreadAuthor(a.strOrNull("deviceId"), a.strOrNull("accountId"), a.strOrNull("displayName")), o.numOrNull("createdAtMs"), anchor,
            o.arr("mentions").map { (it as? JsonObject ?: throw IllegalArgumentException("mention")).let { m -> ThreadMention(m.str("deviceId"), m.strOrNull("accountId")) } },
            o.objOrNull("replyTo")?.let { ref(it) }, body)
    }

    /**
     * A missing title becomes "", only the poster's cameraId is kept, and a latest preview that
     * fails to decode becomes null instead of failing the header.
     */
    fun header(o: JsonObject): ThreadHeader {
        return ThreadHeader(o.strOrNull("id"), key(o.obj("key")), o.strOrNull("channelId"), o.numOrNull("generation"), o.numOrNull("firstPublicationSeq"), o.numOrNull("activitySeq"), int(o.num("liveCount")), int(o.num("recordingCount")),
            o.numOrNull("unreadCount")?.let { int(it) }, o.objOrNull("openRef")?.let { ref(it) }, o.objOrNull("latestRef")?.let { ref(it) }, o.strOrNull("title") ?: "", o.objOrNull("poster")?.strOrNull("cameraId"),
            o.objOrNull("latest")?.let { no -> runCatching { latest(no) }.getOrNull() })
    }

    /**
     * The snippet is cut to at most 160 characters. The recordingType may be absent, but a present
     * value that RecordingType.of does not know throws.
     */
    fun latest(o: JsonObject): LatestPreview {
        val a = o.obj("author")
        val an = o.objOrNull("anchor")?.let { ThreadAnchor(AnchorScope.of(it.str("scope")) ?: throw IllegalArgumentException("anchor.scope"), it.objOrNull("start")?.let { s -> moment(s) }, it.objOrNull("end")?.let { e -> moment(e) }) }
        return LatestPreview(ref(o.obj("ref")), ThreadAuthor(a.strOrNull("deviceId"), a.strOrNull("accountId"), a.strOrNull("displayName")), o.numOrNull("createdAtMs"),
            an, RefKind.of(o.str("type")) ?: throw IllegalArgumentException("type"), o.strOrNull("recordingType")?.let { RecordingType.of(it) ?: throw IllegalArgumentException("recordingType") }, o.numOrNull("durationMs"),
            o.str("snippet").take(160), o.bool("hasDrawing"), o.bool("hasAudio"))
    }

    fun feedbackSummary(o: JsonObject) = FeedbackSummary(o.strOrNull("threadId"), int(o.num("recordingCount")), o.objOrNull("latestRecordingRef")?.let { ref(it) })
    /**
     * Each element of items must be an object, and next may be absent while through is required.
     */
    fun page(text: String): ThreadPage { val o = root(text); o.version()
        return ThreadPage(header(o.obj("thread")), o.arr("items").map { item(it as? JsonObject ?: throw IllegalArgumentException("item")) }, o.numOrNull("next"), o.num("through")) }
    /**
     * replayed is lenient: a missing key or any non-boolean value reads as false.
     */
    fun envelope(text: String): ItemEnvelope { val o = root(text); o.version(); return ItemEnvelope(header(o.obj("thread")), item(o.obj("item")), (o["replayed"] as? JsonPrimitive)?.booleanOrNull ?: false) }
    /**
     * Unlike a page, a cards answer requires next, and removed must be an array of plain strings.
     */
    fun cards(text: String): CardsPage { val o = root(text); o.version()
        return CardsPage(o.arr("cards").map { header(it as? JsonObject ?: throw IllegalArgumentException("card")) }, o.arr("removed").map { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content ?: throw IllegalArgumentException("removed") },
            o.num("next"), o.num("through"), o.bool("more")) }
    fun read(text: String): ReadAnswer { val o = root(text); o.version()
        return ReadAnswer(o.num("privateSeq"), o.arr("seen").map { ref(it as? JsonObject ?: throw IllegalArgumentException("seen")) }, int(o.num("unreadCount"))) }
    /**
     * Each event needs seq, allReadSeq, admissionSeq and reset; threadId alone is optional.
     */
    fun readState(text: String): ReadStatePage { val o = root(text); o.version()
        return ReadStatePage(o.arr("events").map { (it as? JsonObject ?: throw IllegalArgumentException("event")).let { e -> ReadEvent(e.num("seq"), e.strOrNull("threadId"), e.arr("seen").map { r -> ref(r as? JsonObject ?: throw IllegalArgumentException("seen")) }, e.num("allReadSeq"), e.num("admissionSeq"), e.bool("reset")) } },
            o.num("next"), o.num("through"), o.bool("more")) }
    /**
     * A missing newerUnreadCount is reported as 0.
     */
    fun readAll(text: String): ReadAllAnswer { val o = root(text); o.version()
        return ReadAllAnswer(o.num("throughSeq"), o.num("privateSeq"), o.numOrNull("newerUnreadCount")?.let { int(it) } ?: 0) }

    /** Decodes an error body; null when it cannot be read, and an undecodable current item becomes null. */
    fun refusal(status: Int, text: String): ThreadRefusal? = runCatching { val o = root(text); ThreadRefusal(status, o.strOrNull("code") ?: o.str("error"), o.objOrNull("current")?.let { runCatching { item(it) }.getOrNull() }) }.getOrNull()

    /**
     * The change value is checked against VideoThreadEvent.CHANGES before any other field is read.
     */
    fun event(o: JsonObject): VideoThreadEvent { val change = o.str("change"); if (change !in VideoThreadEvent.CHANGES) throw IllegalArgumentException("change")
        return VideoThreadEvent(o.str("threadId"), change, o.objOrNull("itemRef")?.let { ref(it) }, o.numOrNull("ordinal"), o.numOrNull("publicationSeq"), o.num("activitySeq"), o.bool("backfill")) }

    fun refJson(r: ThreadRef) = buildJsonObject { put("kind", r.kind.wire); put("id", r.id) }
    fun keyJson(k: VideoKey) = buildJsonObject { put("riderId", k.riderId); put("sessionId", k.sessionId); put("runId", k.runId) }
    fun momentJson(m: ThreadMoment) = buildJsonObject { put("cameraId", m.cameraId); put("streamId", m.streamId); put("sourcePtsUs", m.sourcePtsUs) }
    /**
     * A null scope is still written, as an explicit JSON null under "scope", so the key is always
     * present in bodies that use this.
     */
    fun scopeJson(s: ThreadScope?): JsonElement = s?.let { buildJsonObject { put("account", it.accountId); put("group", it.group); put("generation", it.generation) } } ?: JsonNull

    fun patchBody(
        operationId: String,
        key: VideoKey,
        scope: ThreadScope?,
        item: ThreadRef,
        expectedRevision: Long,
        text: String?,
        mentions: List<String>?,
        replyTo: ThreadRef?,
        moment: ThreadMoment?,
        replySet: Boolean,
    ) = buildJsonObject {
        // text, mentions and moment are written only when non-null, so an omitted argument leaves
        // its key out of the body.
        put("v", "video-threads-v2"); put("operationId", operationId); put("key", keyJson(key)); put("scope", scopeJson(scope))
        put("item", refJson(item)); put("expectedRevision", expectedRevision)
        text?.let { put("text", it) }
        mentions?.let { m -> put("mentions", buildJsonArray { m.forEach { add(it) } }) }
        // When replySet is true the key is written even if replyTo is null, as JSON null, letting
        // the body tell "set no reply" apart from an omitted key.
        if (replySet) put("replyTo", replyTo?.let { refJson(it) } ?: JsonNull)
        moment?.let { put("moment", momentJson(it)) }
    }.toString()

    /**
     * The body holds only the identity fields and no expected revision.
     */
    fun deleteBody(operationId: String, key: VideoKey, scope: ThreadScope?, item: ThreadRef) = buildJsonObject {
        put("v", "video-threads-v2"); put("operationId", operationId); put("key", keyJson(key)); put("scope", scopeJson(scope)); put("item", refJson(item))
    }.toString()

    fun readBody(scope: ThreadScope, threadId: String, seen: List<ThreadRef>): String {
        // Lists of 0 or 101 refs throw before any JSON is built.
        require(seen.size in 1..100) { "seen" }
        return buildJsonObject { put("v", "video-threads-v2"); put("scope", scopeJson(scope)); put("threadId", threadId); put("seen", buildJsonArray { seen.forEach { add(refJson(it)) } }) }.toString()
    }

    fun readAllBody(scope: ThreadScope, operationId: String, throughSeq: Long?) = buildJsonObject {
        put("v", "video-threads-v2")
        put("scope", scopeJson(scope))
        put("operationId", operationId)
        // throughSeq is left out of the body when null.
        throughSeq?.let { put("throughSeq", it) }
    }.toString()

    /** Control JSON for a mark upload; range-scoped anchors are rejected. */
    fun markExtension(operationId: String, anchorScope: AnchorScope, mentions: List<String>, replyTo: ThreadRef?): JsonObject {
        // The check runs before building, so a RANGE scope throws without producing any JSON.
        require(anchorScope != AnchorScope.RANGE) { "mark scope" }
        return buildJsonObject { put("operationId", operationId); put("anchorScope", anchorScope.wire); put("mentions", buildJsonArray { mentions.forEach { add(it) } }); put("replyTo", replyTo?.let { refJson(it) } ?: JsonNull) }
    }

    /** Control JSON for a voiceover upload. */
    fun voiceoverExtension(operationId: String, caption: String, mentions: List<String>, replyTo: ThreadRef?, kind: RecordingType) =
        buildJsonObject { put("operationId", operationId); put("caption", caption); put("mentions", buildJsonArray { mentions.forEach { add(it) } });
            // Returns a JsonObject without the version tag, and replyTo is always present, as null
            // when there is no reply.
            put("replyTo", replyTo?.let { refJson(it) } ?: JsonNull); put("presentationKind", kind.wire) }

    /**
     * Malformed text throws from the parser, and valid JSON whose top level is an array or
     * primitive is refused here.
     */
    private fun root(text: String) = Json.Default.parseToJsonElement(text) as? JsonObject
        ?: throw IllegalArgumentException("root")
}
