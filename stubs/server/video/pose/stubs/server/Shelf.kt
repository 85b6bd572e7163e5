// Part of the replacement backend (stubs/server): libraries, saved comparisons, demos, imports and reviews.
package video.pose.stubs.server

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * What is kept beside the runs: libraries (folders, members, demo items), saved comparisons,
 * demos, imports, review creation receipts with the review listing, and safe outputs.
 */
internal class Shelf(private val b: PoseBackend) {
    private class Library {
        var rev = 0L
        val folders = linkedMapOf<String, JsonObject>()
        val members = linkedMapOf<Pair<String, String>, Boolean>()
    }

    private class Demo(val id: String, val account: Account, val uploader: Device, val reserve: JsonObject) {
        var status = "DRAFT"
        var version = 1L
        var title = reserve.s("title")
        var sourceUrl = reserve.so("sourceUrl")
        var trashedAt: Long? = null
        var media = JsonObject(emptyMap())
        val createdAt = now()
        val source get() = reserve.o("source")
    }

    private class Import(val id: String, val device: Device, val content: JsonObject, val assets: List<JsonObject>, val run: Run) {
        var status = "REGISTERED"
    }

    private val libraries = mutableMapOf<String, Library>()
    private val comparisons = mutableMapOf<String, MutableMap<String, JsonObject>>()
    private val demos = linkedMapOf<String, Demo>()
    private val imports = mutableMapOf<String, Import>()
    private val inventories = mutableMapOf<String, MutableList<JsonObject>>()
    private val admissions = mutableMapOf<String, JsonObject>()
    private val receipts = mutableListOf<JsonObject>()
    private val outputs = mutableMapOf<String, JsonObject>()

    fun reset(account: String) {
        comparisons.remove(account)
        libraries.remove("demos|$account")
    }

    private fun Call.library(scope: String): Library {
        if (scope == "demos") return libraries.getOrPut("demos|${device.account.id}") { Library() }
        with(b.chat) { group(scope) }
        return libraries.getOrPut(scope) { Library() }
    }

    /** Published demos for search: id, title, source URL, uploader and creation time. */
    fun demoEntries() = demos.values.filter { it.status == "PUBLISHED" }
        .map { obj("id" to it.id, "title" to it.title, "sourceUrl" to it.sourceUrl, "by" to it.uploader.id, "at" to it.createdAt) }

    /** Folder [id] of [scope]'s library with every live folder below it, and the refs filed in them. */
    fun Call.under(scope: String, id: String): Pair<Set<String>, Set<String>> {
        val l = library(scope)
        val ids = mutableSetOf(id)
        while (ids.addAll(l.folders.values.filter { it["deletedAt"] is kotlinx.serialization.json.JsonNull && it.so("parentId") in ids }.map { it.s("id") })) Unit
        return ids to l.members.filter { !it.value && it.key.first in ids }.map { it.key.second }.toSet()
    }

    /** The camera and stream a published demo plays. */
    fun demoStream(id: String) = demos[id]?.takeIf { it.status == "PUBLISHED" }?.media?.let { it.s("cameraId") to it.s("streamId") }

    fun channelOfFolder(folder: String) = libraries.entries.firstOrNull { (k, l) -> !k.startsWith("demos|") && folder in l.folders }?.key

    fun summary(d: Device, channel: String?): JsonObject {
        val scope = channel ?: "demos"
        val l = libraries[if (channel == null) "demos|${d.account.id}" else channel]
        return obj("scope" to scope, "seq" to (l?.rev ?: 0L), "folders" to (l?.folders?.values?.count { it["deletedAt"] is kotlinx.serialization.json.JsonNull } ?: 0),
            "members" to (l?.members?.count { !it.value } ?: 0))
    }

    private fun demoItem(d: Demo) = obj(
        "ref" to "demo:${d.id}", "title" to d.title, "uploader" to obj("id" to d.uploader.id, "name" to (d.account.name ?: d.account.username ?: d.uploader.id)),
        "sourceUrl" to d.sourceUrl, "durationUs" to d.media.l("durationUs"), "bytes" to d.media.l("bytes"),
        "cameraId" to d.media.s("cameraId"), "streamId" to d.media.s("streamId"), "version" to d.version,
        "createdAtMs" to d.createdAt, "trashedAt" to d.trashedAt, "media" to (if (d.media.so("media") == "audio") "audio" else Omit),
    )

    private fun demoJson(d: Demo): JsonObject = if (d.status == "DRAFT") obj(
        "id" to d.id, "status" to "DRAFT", "requestId" to d.reserve.s("requestId"), "source" to d.source,
        "folderId" to d.reserve["folderId"], "title" to d.title, "sourceUrl" to d.sourceUrl, "version" to d.version, "createdAtMs" to d.createdAt,
    ) else demoItem(d) - "ref" - "trashedAt" + mapOf("id" to el(d.id), "status" to el(d.status))

    private fun refuse(status: Int, code: String): Nothing = throw Fail(status, code, body = obj("v" to DEMO, "error" to code, "code" to code))

    private fun Call.demo(): Demo = demos[p("id")]?.takeIf { it.account === device.account || it.status != "DRAFT" } ?: refuse(404, "unknown_demo")

    /** The owner, run, streams and figures of a demo's source, or null while its media is incomplete. */
    private fun Call.media(d: Demo): Triple<Run, String, JsonObject>? {
        val s = d.source
        if (s.s("kind") == "import") {
            val i = imports[s.s("importId")]?.takeIf { it.status == "PUBLISHED" } ?: return null
            val c = i.content
            return Triple(i.run, c.s("cameraId"), obj("durationUs" to c.v("durationUs").toLong(), "bytes" to i.assets.sumOf { it.v("sizeBytes").toLong() },
                "cameraId" to c.s("cameraId"), "streamId" to c.s("streamId"), "media" to c.so("media")))
        }
        val r = with(b.runs) { run(s.s("sessionId"), s.s("runId"), s.s("riderId")) } ?: return null
        val camera = s.s("cameraId")
        val stream = b.runs.streamsOf(r, camera).firstOrNull() ?: return null
        val held = b.originals.verified(camera, stream).map { it.first }.takeIf { it.isNotEmpty() } ?: return null
        val video = held.filter { it.s("kind") != "INIT" && it.so("trackKind") != "AUDIO" }
        return Triple(r, camera, obj("durationUs" to video.sumOf { it.v("durationTicks").toLong() * 1_000_000 / it.v("timescale").toLong().coerceAtLeast(1) },
            "bytes" to held.sumOf { it.v("sizeBytes").toLong() }, "cameraId" to camera, "streamId" to stream, "media" to "video"))
    }

    private fun Call.libraryOp(l: Library, scope: String, op: JsonObject): JsonObject {
        val ok = obj("opId" to op.s("opId"), "ok" to true)
        fun no(code: String) = obj("opId" to op.s("opId"), "code" to code)
        fun folder(id: String, parent: String?, name: String) = obj("id" to id, "parentId" to parent, "name" to name, "updatedAt" to now(), "deletedAt" to null)
        fun demoRefs() = op.a("refs").mapNotNull { it.str?.removePrefix("demo:")?.let(demos::get) }
        val name = op.so("name")?.trim()
        if (name != null && name.codePointCount(0, name.length) !in 1..40) return no("invalid_name")
        when (op.s("kind")) {
            "folder.create" -> if (op.s("id") !in l.folders) l.folders[op.s("id")] = folder(op.s("id"), op.so("parentId"), name!!)
            "folder.rename", "folder.move", "folder.delete" -> {
                val f = l.folders[op.s("id")] ?: return no("unknown_folder")
                l.folders[f.s("id")] = when (op.s("kind")) {
                    "folder.rename" -> f + mapOf("name" to el(name), "updatedAt" to el(now()))
                    "folder.move" -> f + mapOf("parentId" to (op["parentId"] ?: el(null)), "updatedAt" to el(now()))
                    else -> f + ("deletedAt" to el(now()))
                }
            }
            "folder.copy" -> {
                val f = l.folders[op.s("id")] ?: return no("unknown_folder")
                val id = "fld_" + hex(8)
                l.folders[id] = folder(id, op.so("parentId"), f.s("name"))
                l.members.filter { it.key.first == f.s("id") && !it.value }.forEach { l.members[id to it.key.second] = false }
            }
            "member.add", "member.remove" -> {
                if (op.s("folderId") !in l.folders) return no("unknown_folder")
                op.a("refs").mapNotNull { it.str }.forEach { l.members[op.s("folderId") to it] = op.s("kind") == "member.remove" }
            }
            "item.rename", "item.source", "item.trash", "item.restore" -> {
                val targets = if (op.containsKey("refs")) demoRefs() else listOfNotNull(op.s("ref").removePrefix("demo:").let(demos::get))
                if (targets.isEmpty() || targets.any { it.account !== device.account }) return no("forbidden")
                targets.forEach { d ->
                    when (op.s("kind")) {
                        "item.rename" -> d.title = name!!
                        "item.source" -> d.sourceUrl = op.so("sourceUrl")
                        "item.trash" -> { d.status = "TRASH"; d.trashedAt = now() }
                        else -> { d.status = "PUBLISHED"; d.trashedAt = null }
                    }
                    d.version++
                }
            }
            else -> return no("invalid_kind")
        }
        l.rev = b.next()
        // A channel's library changed: its members' feed says so.
        if (scope != "demos") b.chat.groups[scope]?.add("library", obj())
        return ok
    }

    /** Records the creation receipt an actor header (base64url canonical assertion) names, for [d]. */
    fun creation(header: String?, d: Device) {
        val text = header?.let { runCatching { Base64.getUrlDecoder().decode(it).decodeToString() }.getOrNull() } ?: return
        val assertion = runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrNull() ?: return
        val a = admissions[assertion.so("receiptId") ?: return]?.takeIf { it.o("creator").s("deviceId") == d.id } ?: return
        if (receipts.none { it.s("receiptId") == a.s("receiptId") }) receipts += receipt(a, assertion)
    }

    private fun receipt(a: JsonObject, assertion: JsonObject) = obj(
        "receiptId" to a.s("receiptId"), "kind" to a.s("kind"), "key" to a.o("key"), "creationDigest" to assertion.s("creationDigest"),
        "creatorAccountId" to a.o("creator").s("accountId"), "creatorDeviceId" to a.o("creator").s("deviceId"),
        "creatorBindingVersion" to a.o("creator").l("bindingVersion"), "channelId" to a.o("channel").s("channelId"),
        "generation" to a.o("channel").l("generation"), "evidenceDigest" to sha256(canonical(assertion).encodeToByteArray()),
    )

    /** 16 random bytes in unpadded base64url, as session and import ids spell them. */
    private fun nonce() = Base64.getUrlEncoder().withoutPadding().encodeToString(hex(16).hexToByteArray())

    private fun Call.scope(group: String = q("group"), generation: Long = ql("generation")): Group =
        with(b.chat) { group(group) }.also { if (it.generation != generation) throw Fail(409, "generation_retired") }

    private fun composition(r: Run, camera: String) = "review-" + sha256("${r.rider}|${r.session}|${r.id}|$camera".encodeToByteArray()).take(48)

    private fun Call.reviewRun(): Pair<Run, String> {
        scope()
        val r = with(b.runs) { run(p("session"), p("run"), p("rider")) } ?: throw Fail(404, "unknown_run")
        val camera = q["camera"] ?: body.s("camera")
        if (camera !in r.cameras) throw Fail(404, "unknown_camera")
        return r to camera
    }

    init {
        b.on("GET", "/library/{scope}") {
            val scope = p("scope")
            val l = library(scope)
            val demoItems = if (scope == "demos") demos.values.filter { it.account === device.account && it.status != "DRAFT" }
            else l.members.keys.mapNotNull { it.second.removePrefix("demo:").let(demos::get) }.distinct().filter { it.status != "DRAFT" }
            obj(
                "v" to LIBRARY, "scope" to scope, "full" to true, "upTo" to l.rev, "more" to false,
                "folders" to l.folders.values.toList(),
                "members" to l.members.map { (k, removed) -> obj("folderId" to k.first, "ref" to k.second, "removed" to removed) },
                "items" to demoItems.map(::demoItem),
            )
        }
        b.on("POST", "/library/{scope}/ops") {
            val scope = p("scope")
            val l = library(scope)
            if (body.s("v") != LIBRARY) throw Fail(400, "invalid")
            val results = body.a("ops").take(50).map { libraryOp(l, scope, it as JsonObject) }
            obj("v" to LIBRARY, "upTo" to l.rev, "results" to results)
        }
        b.on("POST", "/saved-comparisons") {
            if (body.s("account") != device.account.id) throw Fail(403, "account_changed")
            val mine = comparisons.getOrPut(device.account.id) { linkedMapOf() }
            obj("v" to COMPARISONS, "account" to device.account.id, "results" to body.a("ops").take(20).map { e ->
                val op = e as JsonObject
                val held = mine[op.s("projectId")]
                val rev = held?.l("revision") ?: 0L
                val base = obj("requestId" to op.s("requestId"))
                fun state(s: String, h: JsonObject?) = base + mapOf("status" to el(s), "revision" to el(h?.l("revision") ?: 0L),
                    "deleted" to el(h?.b("deleted") ?: true), "updatedAtMs" to el(h?.l("updatedAtMs") ?: 0L),
                    "title" to (h?.get("title") ?: el(null)), "descriptor" to (h?.get("descriptor") ?: el(null)))
                when {
                    op.s("kind") == "delete" && held == null -> state("missing", null) - "title" - "descriptor"
                    op.l("expectedRevision") != rev -> state("conflict", held)
                    else -> {
                        val put = op.s("kind") == "put"
                        val row = obj("seq" to b.next(), "projectId" to op.s("projectId"), "revision" to rev + 1, "deleted" to !put,
                            "title" to (if (put) op.s("title") else null), "descriptor" to (if (put) op.o("descriptor") else null), "updatedAtMs" to now())
                        mine[op.s("projectId")] = row
                        state("ok", row) - "title" - "descriptor"
                    }
                }
            })
        }
        b.on("GET", "/saved-comparisons") {
            if (q("account") != device.account.id) throw Fail(403, "account_changed")
            q["continuity"]?.let { id ->
                val r = b.accounts.receipt(id, device.account.id) ?: throw Fail(404, "unknown_receipt")
                return@on obj("v" to COMPARISONS, "account" to device.account.id, "receiptId" to id, "fromAccountId" to r.s("fromAccountId"),
                    "toAccountId" to r.s("toAccountId"), "deviceId" to r.s("deviceId"), "fromBindingVersion" to r.l("fromBindingVersion"),
                    "toBindingVersion" to r.l("toBindingVersion"))
            }
            val after = ql("after")
            val rows = comparisons[device.account.id].orEmpty().values.filter { it.l("seq") > after }.sortedBy { it.l("seq") }.take(200)
            obj("v" to COMPARISONS, "account" to device.account.id, "items" to rows, "next" to (rows.lastOrNull()?.l("seq") ?: after))
        }
        b.on("GET", "/demos/{id}/manifest") {
            val d = demo().takeIf { it.status == "PUBLISHED" } ?: throw Fail(404, "unknown_demo")
            val (r, owner, m) = media(d) ?: throw Fail(404, "unknown_demo")
            b.runs.manifest(owner, r.session, r.id, listOf(m.s("streamId")), mapOf("compositionId" to d.id))
        }
        b.on("PUT", "/demos/{id}") {
            if (body.s("v") != DEMO) refuse(400, "invalid_demo_request")
            if (body.s("expectedAccountId") != device.account.id) refuse(409, "account_changed")
            demos[p("id")]?.let { return@on if (it.reserve.s("requestId") == body.s("requestId")) obj("v" to DEMO, "demo" to demoJson(it)) else refuse(409, "demo_exists") }
            obj("v" to DEMO, "demo" to demoJson(Demo(p("id"), device.account, device, body).also { demos[it.id] = it }))
        }
        b.on("POST", "/demos/{id}/publish") {
            val d = demo()
            if (d.account !== device.account) refuse(403, "forbidden")
            if (d.status == "DRAFT") {
                val (_, _, m) = media(d) ?: refuse(409, "media_incomplete")
                d.media = m
                d.status = "PUBLISHED"
                d.version++
                d.reserve.so("folderId")?.let { f -> libraries["demos|${device.account.id}"]?.let { l -> l.members[f to "demo:${d.id}"] = false; l.rev = b.next() } }
            }
            obj("v" to DEMO, "demo" to demoJson(d))
        }
        b.on("GET", "/demos/{id}") { obj("v" to DEMO, "demo" to demoJson(demo())) }
        b.on("PUT", "/imports/{id}/inventory") {
            val list = inventories.getOrPut("${device.id}/${p("id")}") { mutableListOf() }
            val offset = body.l("offset").toInt()
            if (offset != list.size && offset != 0) throw Fail(409, "inventory_gap")
            if (offset == 0) list.clear()
            list += body.a("assets").map { it as JsonObject }
            obj("version" to 1, "received" to list.size)
        }
        for (suffix in listOf("", "/staged", "/bound", "/bound-staged")) b.on("PUT", "/imports/{id}$suffix") {
            val id = p("id")
            if (suffix.startsWith("/bound")) {
                val sent = runCatching { Json.parseToJsonElement(Base64.getUrlDecoder().decode(header("X-Pose-Import-Principal")).decodeToString()) }.getOrNull()
                if (sent != device.principal) throw Fail(409, "import_principal_changed")
                creation(header("X-Pose-Review-Creation"), device)
            }
            val assets = if (suffix.endsWith("staged")) inventories["${device.id}/$id"].orEmpty().toList()
                .also { if (it.size.toString() != header("X-Pose-Import-Asset-Count")) throw Fail(409, "inventory_incomplete") }
            else body.a("assets").map { it as JsonObject }
            imports[id]?.let {
                if (it.device !== device || it.content - "assets" != body - "assets") throw Fail(409, "import_conflict")
                return@on obj("version" to 1, "status" to it.status)
            }
            val r = Run(b, device.id, body.s("sessionId"), body.s("runId"), "import").apply {
                cameras += body.s("cameraId")
                createdAt = body.lo("takenAtMs")
                title = body.so("defaultTitle")?.take(40)
                media = body.so("media") ?: "video"
                stream = body.so("streamId")
                published = false
                filed = header("X-Pose-Run-Channel")
                folder = header("X-Pose-Run-Folder")
                changed = b.next()
            }
            b.runs.all += r
            imports[id] = Import(id, device, body, assets, r)
            obj("version" to 1, "status" to "REGISTERED")
        }
        b.on("GET", "/imports/{id}") {
            val i = imports[p("id")]?.takeIf { it.device === device } ?: throw Fail(404, "unknown_import")
            obj("status" to i.status, "verified" to i.assets.count { b.originals.isVerified(device.id, it.s("assetId")) },
                "total" to i.assets.size, "bytes" to i.assets.sumOf { it.v("sizeBytes").toLong() })
        }
        b.on("DELETE", "/imports/{id}") {
            val i = imports[p("id")]?.takeIf { it.device === device } ?: throw Fail(404, "unknown_import")
            imports.remove(i.id)
            if (i.status != "PUBLISHED") b.runs.all.remove(i.run)
            obj("version" to 1, "deleted" to true)
        }
        b.on("POST", "/imports/{id}/publish") {
            val i = imports[p("id")]?.takeIf { it.device === device } ?: throw Fail(404, "unknown_import")
            if (i.assets.any { !b.originals.isVerified(device.id, it.s("assetId")) }) throw Fail(409, "import_incomplete")
            i.status = "PUBLISHED"
            i.run.published = true
            header("X-Pose-Run-Channel")?.let { i.run.filed = it }
            obj("version" to 1, "published" to true)
        }
        b.on("POST", "/review/creation-admissions") {
            if (body.o("expectedPrincipal") != device.principal) throw Fail(409, "principal_changed")
            val ch = body.o("channel")
            val g = scope(ch.s("channelId"), ch.l("generation"))
            val kind = body.s("kind").takeIf { it == "recording" || it == "review_import" } ?: throw Fail(400, "invalid_kind")
            val a = obj(
                "receiptId" to "rca_" + hex(16), "kind" to kind, "purpose" to body.s("purpose"),
                "key" to obj("riderId" to device.id, "sessionId" to (body.so("sessionId") ?: "s2:${nonce()}:${device.id}"), "runId" to "run_" + hex(16)),
                "importId" to (if (kind == "review_import") "import-" + nonce() else null),
                "creator" to device.principal, "channel" to obj("channelId" to g.id, "generation" to g.generation),
            )
            admissions[a.s("receiptId")] = a
            obj("v" to 1, "admission" to a)
        }
        b.on("POST", "/review/creation-admissions/accept") {
            if (body.o("expectedPrincipal") != device.principal) throw Fail(409, "principal_changed")
            val assertion = body.o("assertion")
            val a = admissions[assertion.s("receiptId")]?.takeIf { it.o("creator") == device.principal } ?: throw Fail(404, "unknown_admission")
            if (assertion.s("kind") != a.s("kind") || assertion.o("key") != a.o("key")) throw Fail(409, "assertion_mismatch")
            val r = receipts.firstOrNull { it.s("receiptId") == a.s("receiptId") } ?: receipt(a, assertion).also { receipts += it }
            obj("v" to 1, "receipt" to r)
        }
        b.on("POST", "/review/creation-admissions/resolve") {
            device
            obj("v" to 1, "receipt" to (receipts.lastOrNull { it.o("key") == body.o("key") } ?: throw Fail(404, "unknown_receipt")))
        }
        b.on("GET", "/review/runs") {
            val g = scope()
            val items = b.runs.all.filter { r -> r.channel == g.id && r.state == "ACTIVE" && receipts.any { it.o("key") == r.key } }
                .sortedBy { it.createdAt ?: 0 }
            val from = q["after"]?.removePrefix("o")?.toIntOrNull() ?: 0
            val page = items.drop(from).take(ql("limit").toInt().coerceIn(1, 100))
            obj(
                "v" to 1, "snapshot" to b.head.toString(), "next" to (if (from + page.size < items.size) "o${from + page.size}" else null),
                "items" to page.map { r ->
                    val rc = receipts.last { it.o("key") == r.key }
                    r.key + mapOf(
                        "origin" to obj("key" to r.key, "kind" to rc.s("kind"), "creationDigest" to rc.s("creationDigest"),
                            "assertionDigest" to rc.s("evidenceDigest"), "creatorAccountId" to rc.s("creatorAccountId"),
                            "creatorBindingEvidence" to "${rc.s("creatorDeviceId")}:${rc.l("creatorBindingVersion")}",
                            "evidenceDigest" to rc.s("evidenceDigest"), "channelId" to g.id, "generation" to g.generation, "status" to "verified"),
                        "createdWallEpochMs" to el(r.createdAt?.toString()), "dateQuality" to el(r.quality),
                        "detail" to el("full"),
                        "contributions" to el(r.cameras.take(8).map { c ->
                            val ready = b.runs.streamsOf(r, c).any { s -> b.originals.verified(c, s).isNotEmpty() }
                            obj("cameraId" to c, "mediaState" to if (ready) "complete" else "pending", "reason" to if (ready) null else "safe_output_required")
                        }),
                    )
                },
            )
        }
        b.on("GET", "/review/runs/{rider}/{session}/{run}/manifest") {
            val (r, camera) = reviewRun()
            val streams = b.runs.streamsOf(r, camera)
            val m = b.runs.manifest(camera, r.session, r.id, streams, mapOf("compositionId" to composition(r, camera)))
            if (m.s("mediaState") != "COMPLETE") return@on m + ("compositionId" to el(null))
            reply(200, m, mapOf("X-Pose-Review-Output" to "out_" + composition(r, camera).takeLast(32)))
        }
        b.on("POST", "/review/runs/{rider}/{session}/{run}/locations") {
            val (r, camera) = reviewRun()
            val token = "out_" + composition(r, camera).takeLast(32)
            if (header("x-pose-review-output") != token) throw Fail(409, "output_changed")
            val wanted = body.a("assetIds").mapNotNull { it.str }.toSet()
            val held = b.runs.streamsOf(r, camera).flatMap { b.originals.verified(camera, it) }.filter { it.first.s("assetId") in wanted }
            reply(200, obj("v" to 1, "outputId" to composition(r, camera), "outputVersion" to "1", "urlTtlMs" to "3600000",
                "assets" to held.map { (d, k) -> obj("assetId" to d.s("assetId"), "url" to b.originals.readUrl(k), "sizeBytes" to d.v("sizeBytes"), "sha256Hex" to d.s("sha256Hex")) }),
                mapOf("X-Pose-Review-Output" to token))
        }
        b.on("POST", "/target-compositions/{id}/safe-prepare") {
            device
            val source = body.o("source")
            val digest = sha256(canonical(source).encodeToByteArray())
            if (p("id") != "review-" + digest.take(48)) throw Fail(400, "invalid_source")
            val permit = obj("outputId" to p("id"), "sourceDigest" to digest, "holdId" to "hold_" + hex(8), "producerVersion" to source.v("producerVersion"))
            outputs[p("id")] = obj("permit" to permit)
            obj("v" to SAFE, "permit" to permit)
        }
        b.on("PUT", "/target-compositions/{id}/safe-register") {
            val held = outputs[p("id")] ?: throw Fail(404, "unknown_output")
            if (body.o("permit") != held.o("permit")) throw Fail(409, "permit_changed")
            outputs[p("id")] = held + mapOf("content" to body.getValue("content"), "proof" to body.getValue("proof"))
            obj("v" to SAFE, "registered" to true)
        }
        b.on("POST", "/target-compositions/{id}/safe-publish") {
            val held = outputs[p("id")]?.takeIf { it.containsKey("content") } ?: throw Fail(404, "unknown_output")
            if (body.s("sourceDigest") != held.o("permit").s("sourceDigest")) throw Fail(409, "source_changed")
            val publication = obj("outputId" to p("id"), "sourceDigest" to body.s("sourceDigest"), "inventoryDigest" to body.s("inventoryDigest"),
                "version" to (held.oo("publication")?.s("version") ?: "v${b.next()}"))
            outputs[p("id")] = held + ("publication" to publication)
            obj("v" to SAFE, "publication" to publication)
        }
    }

    companion object {
        const val LIBRARY = "library-v1"
        const val COMPARISONS = "saved-comparisons-v1"
        const val DEMO = "demo-v1"
        const val SAFE = "recording-safe-output-v1"
    }
}

/** Canonical JSON (keys sorted, no spaces), as the client digests it. */
internal fun canonical(e: JsonElement): String = when (e) {
    is JsonObject -> e.entries.sortedBy { it.key }.joinToString(",", "{", "}") { "${el(it.key)}:${canonical(it.value)}" }
    is JsonArray -> e.joinToString(",", "[", "]") { canonical(it) }
    else -> e.toString()
}
