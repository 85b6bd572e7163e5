/*
 * Turns the server's library JSON into wire objects and builds the JSON for batches of ops. page
 * and opsAnswer parse a whole response, check the version tag, then read nested rows through the
 * private typed readers. opsBody and op encode ops, and decodeOp reads one op object back using
 * the same key names. The object keeps no state, so any method can be called at any time.
 */
package video.pose.app.album.library

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import video.pose.app.media.HttpReplayManifest

/**
 * Wire codec for the virtual library. Every shape violation throws
 * IllegalArgumentException naming the offending key.
 */
internal object LibraryJson {

    /**
     * The raw text goes through HttpReplayManifest.uniqueKeys before it is parsed. A root that
     * parses but is not an object, such as an array or a bare number, throws "not an object".
     */
    private fun obj(text: String): JsonObject {
        HttpReplayManifest.uniqueKeys(text)
        return Json.parseToJsonElement(text) as? JsonObject ?: throw IllegalArgumentException("not an object")
    }

    /**
     * Only a JSON string is accepted. A missing key, an explicit null or an unquoted 5 all throw
     * with the key's name.
     */
    private fun str(o: JsonObject, k: String): String =
        (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: throw IllegalArgumentException(k)

    /**
     * A missing key and an explicit null both give null. A value that is present but not a string,
     * such as 3 or true, still throws.
     */
    private fun strOrNull(o: JsonObject, k: String): String? {
        val e = o[k] ?: return null
        if (e is JsonNull) return null
        return (e as? JsonPrimitive)?.takeIf { it.isString }?.content ?: throw IllegalArgumentException(k)
    }

    /**
     * The value must be an unquoted number that longOrNull can read and must be zero or more. For
     * example, 12 passes, while "12", 1.5 and -1 all throw.
     */
    private fun num(o: JsonObject, k: String): Long =
        (o[k] as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull
            ?.takeIf { it >= 0 } ?: throw IllegalArgumentException(k)

    /**
     * A missing key and an explicit null give null. Any other value must be an unquoted number
     * that longOrNull can read.
     */
    private fun numOrNull(o: JsonObject, k: String): Long? {
        val e = o[k] ?: return null
        if (e is JsonNull) return null
        return ((e as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull) ?: throw IllegalArgumentException(k)
    }

    /**
     * A missing key returns the default, and with no default it throws. A present value must be an
     * unquoted true or false: "true", 1 and an explicit null all throw, even when a default is
     * given.
     */
    private fun bool(o: JsonObject, k: String, default: Boolean? = null): Boolean {
        val e = o[k] ?: return default ?: throw IllegalArgumentException(k)
        return (e as? JsonPrimitive)?.takeUnless { it.isString }?.content?.toBooleanStrictOrNull()
            ?: throw IllegalArgumentException(k)
    }

    /**
     * A value that is present but not an array throws, and so does any element that is not an
     * object.
     */
    private fun array(o: JsonObject, k: String): List<JsonObject> {
        val e = o[k] ?: return emptyList() // key-absent means no rows, not an error
        if (e !is JsonArray) throw IllegalArgumentException(k)
        return e.map { it as? JsonObject ?: throw IllegalArgumentException(k) }
    }

    private fun version(root: JsonObject) {
        if (str(root, "v") != "library-v1") throw IllegalArgumentException("v")
    }

    /**
     * A missing or null "media" counts as video, which gives false. Only "audio" gives true.
     */
    private fun media(o: JsonObject): Boolean =
        when (strOrNull(o, "media") ?: "video") {
            "video" -> false
            "audio" -> true
            else -> throw IllegalArgumentException("media")
        }

    /** Parses a page answer for [scope]; throws on any shape violation. */
    fun page(text: String, scope: String): LibraryPage {
        // The version is checked before any row is read, so a wrong tag fails fast.
        val root = obj(text)
        version(root)
        // The answer must repeat the scope that was asked for, so rows for another scope are never
        // returned under this one.
        if (str(root, "scope") != scope) throw IllegalArgumentException("scope")
        val folders =
            array(root, "folders").map { f ->
                val id = str(f, "id")
                // Folder ids must pass LibraryWire.validFolderId. A missing updatedAt becomes 0.
                if (!LibraryWire.validFolderId(id)) throw IllegalArgumentException("folder id")
                LibraryFolderWire(
                    id = id,
                    parentId = strOrNull(f, "parentId"),
                    name = str(f, "name"),
                    updatedAt = numOrNull(f, "updatedAt") ?: 0L,
                    deletedAt = numOrNull(f, "deletedAt"),
                )
            }
        // Memberships are copied as plain strings, and removed defaults to false.
        val members =
            array(root, "members").map { m ->
                LibraryMemberWire(
                    folderId = str(m, "folderId"),
                    ref = str(m, "ref"),
                    removed = bool(m, "removed", default = false),
                )
            }
        // Each item ref must parse as a LibraryRef.Demo; any other kind of ref throws "item ref".
        val items =
            array(root, "items").map { it ->
                val ref =
                    LibraryRef.parse(str(it, "ref")) as? LibraryRef.Demo
                        ?: throw IllegalArgumentException("item ref")
                // The gone flag is checked before anything else is read. A tombstone row therefore
                // needs only its ref, and any other fields in it are ignored.
                if (bool(it, "gone", default = false)) {
                    // A tombstone row is never a live item: no detail may leak.
                    DemoItemWire(
                        id = ref.id,
                        title = "",
                        uploaderId = "",
                        uploaderName = "",
                        sourceUrl = null,
                        durationUs = 0,
                        bytes = 0,
                        cameraId = "",
                        streamId = "",
                        version = 0,
                        createdAtMs = 0,
                        trashedAt = null,
                        gone = true,
                    )
                } else {
                    // A live row must have an uploader object and every required field, otherwise
                    // it throws.
                    val uploader = it["uploader"] as? JsonObject ?: throw IllegalArgumentException("uploader")
                    DemoItemWire(
                        id = ref.id,
                        title = str(it, "title"),
                        uploaderId = str(uploader, "id"),
                        uploaderName = str(uploader, "name"),
                        sourceUrl = strOrNull(it, "sourceUrl"),
                        durationUs = num(it, "durationUs"),
                        bytes = num(it, "bytes"),
                        cameraId = str(it, "cameraId"),
                        streamId = str(it, "streamId"),
                        version = num(it, "version"),
                        createdAtMs = num(it, "createdAtMs"),
                        trashedAt = numOrNull(it, "trashedAt"),
                        audio = media(it),
                    )
                }
            }
        // counts is optional: a missing or non-object value gives null and does not throw. Each
        // entry must be an unquoted integer from 0 to 1000000, and the error names that entry's
        // key.
        val counts =
            (root["counts"] as? JsonObject)?.let { c ->
                c.entries.associate { (k, v) ->
                    val n =
                        (v as? JsonPrimitive)?.takeUnless { p -> p.isString }?.longOrNull?.takeIf { it in 0..1_000_000 }
                            ?: throw IllegalArgumentException(k)
                    // The bound fits in an Int, so toInt keeps the exact value.
                    k to n.toInt()
                }
            }
        // full has no default, so an answer without it throws. more defaults to false.
        return LibraryPage(
            scope = scope,
            full = bool(root, "full"),
            upTo = num(root, "upTo"),
            more = bool(root, "more", default = false),
            folders = folders,
            members = members,
            items = items,
            counts = counts,
        )
    }

    /** The request body for a batch of ops. */
    fun opsBody(ops: List<LibraryOp>): String =
        buildJsonObject {
            // This is the same tag that version() requires on answers.
            put("v", "library-v1")
            put("ops", JsonArray(ops.map { op(it) }))
        }.toString()

    fun op(op: LibraryOp): JsonObject =
        buildJsonObject {
            // Every op starts with opId and kind, and decodeOp uses kind to choose which fields to
            // read.
            put("opId", op.opId)
            put("kind", op.kind)
            when (op) {
                is LibraryOp.FolderCreate -> { put("id", op.id); opParent(op.parentId); put("name", op.name) }
                is LibraryOp.FolderRename -> { put("id", op.id); put("name", op.name) }
                is LibraryOp.FolderMove -> { put("id", op.id); opParent(op.parentId) }
                is LibraryOp.FolderDelete -> put("id", op.id)
                is LibraryOp.FolderCopy -> { put("id", op.id); opParent(op.parentId) }
                is LibraryOp.MemberAdd -> { put("folderId", op.folderId); opRefs(op.refs) }
                is LibraryOp.MemberRemove -> { put("folderId", op.folderId); opRefs(op.refs) }
                is LibraryOp.ItemRename -> { put("ref", op.ref); put("name", op.name) }
                is LibraryOp.ItemSource -> {
                    put("ref", op.ref)
                    val url = op.sourceUrl
                    // A null URL is written as an explicit JSON null and not left out. strOrNull
                    // reads both the same way on decode.
                    if (url == null) put("sourceUrl", JsonNull) else put("sourceUrl", url)
                }
                is LibraryOp.ItemTrash -> opRefs(op.refs)
                is LibraryOp.ItemRestore -> opRefs(op.refs)
            }
        }

    private fun JsonObjectBuilder.opParent(id: String?) {
        // A null parent is written as an explicit JSON null, which decodeOpParent reads back as
        // null.
        if (id == null) put("parentId", JsonNull) else put("parentId", id)
    }

    private fun JsonObjectBuilder.opRefs(refs: List<String>) {
        put("refs", JsonArray(refs.map { JsonPrimitive(it) }))
    }

    /** A decode mirror of [op]. */
    fun decodeOp(text: String): LibraryOp {
        // decodeOp does not check the version tag. opId is read before kind, so a missing opId
        // throws "opId" even when the kind is unknown.
        val o = obj(text)
        val opId = str(o, "opId")
        return when (str(o, "kind")) {
            "folder.create" -> LibraryOp.FolderCreate(opId, str(o, "id"), decodeOpParent(o), str(o, "name"))
            "folder.rename" -> LibraryOp.FolderRename(opId, str(o, "id"), str(o, "name"))
            "folder.move" -> LibraryOp.FolderMove(opId, str(o, "id"), decodeOpParent(o))
            "folder.delete" -> LibraryOp.FolderDelete(opId, str(o, "id"))
            "folder.copy" -> LibraryOp.FolderCopy(opId, str(o, "id"), decodeOpParent(o))
            "member.add" -> LibraryOp.MemberAdd(opId, str(o, "folderId"), decodeOpRefs(o))
            "member.remove" -> LibraryOp.MemberRemove(opId, str(o, "folderId"), decodeOpRefs(o))
            "item.rename" -> LibraryOp.ItemRename(opId, str(o, "ref"), str(o, "name"))
            "item.source" -> LibraryOp.ItemSource(opId, str(o, "ref"), strOrNull(o, "sourceUrl"))
            "item.trash" -> LibraryOp.ItemTrash(opId, decodeOpRefs(o))
            "item.restore" -> LibraryOp.ItemRestore(opId, decodeOpRefs(o))
            else -> throw IllegalArgumentException("kind")
        }
    }

    private fun decodeOpParent(o: JsonObject): String? = strOrNull(o, "parentId")

    /**
     * Unlike array(), a missing "refs" key throws here and does not give an empty list.
     */
    private fun decodeOpRefs(o: JsonObject): List<String> =
        (o["refs"] as? JsonArray ?: throw IllegalArgumentException("refs")).map { (it as JsonPrimitive).content }

    /** A POST answer. Each result carries the opId of the op it answers. */
    fun opsAnswer(text: String): LibraryOpsAnswer {
        val root = obj(text)
        version(root)
        val results =
            array(root, "results").map { r ->
                val code = strOrNull(r, "code")
                val opId = str(r, "opId")
                LibraryOpResult(opId, ok = if (code == null) bool(r, "ok", default = true) else false, code)
            }
        // upTo is required and must be zero or more, as in page answers.
        return LibraryOpsAnswer(upTo = num(root, "upTo"), results = results)
    }
}
