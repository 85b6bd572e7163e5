/*
 * Keeps a JSON file cache of schedule templates in step with a remote port. Reads pull pages from
 * a stored cursor and merge them into the file. Saves and deletes push a single op and cache the
 * template the server sends back. A Mutex serializes every read-modify-write of the file, so each
 * locked method sees the file as the previous one left it.
 */
package video.pose.app.chat

import java.io.File
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class ScheduleTemplateRepository(
    private val port: ScheduleTemplatesPort,
    private val file: File,
    private val newOpId: () -> String = { UUID.randomUUID().toString() },
) {

    // Ok holds the server's copy. Refused carries a local reason ("shape", "builtin"), the
    // server's error, or "conflict" after retries. Unavailable means push gave null or not exactly
    // one ack.
    sealed interface Saved {
        data class Ok(val template: ScheduleTemplate) : Saved
        data class Refused(val reason: String) : Saved
        object Unavailable : Saved
    }

    // Mutex is not reentrant, so save and delete take it only through submit.
    private val lock = Mutex()

    private data class Snapshot(val cursor: Long, val templates: Map<String, ScheduleTemplate>)

    // Any failure (missing file, bad JSON, a non-object root) gives an empty snapshot with cursor
    // 0, so the next refresh pulls from the start. Entries that parseTemplate rejects are dropped.
    // On duplicate ids the last one wins.
    private fun read(): Snapshot = runCatching {
        val obj = Json.parseToJsonElement(file.readText()).jsonObject
        val cursor = (obj["cursor"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L
        val templates = (obj["templates"] as? JsonArray)
            ?.mapNotNull(ScheduleTemplates::parseTemplate) ?: emptyList()
        Snapshot(cursor, templates.associateBy { it.id })
    }.getOrElse { Snapshot(0L, emptyMap()) }

    private fun write(snapshot: Snapshot) {
        val body = buildJsonObject {
            put("cursor", snapshot.cursor)
            put("templates", buildJsonArray {
                snapshot.templates.values.forEach { t ->
                    add(buildJsonObject {
                        put("activities", ScheduleTemplates.activitiesJson(t.activities))
                        put("deleted", t.deleted)
                        put("id", t.id)
                        put("name", t.name)
                        put("revision", t.revision)
                    })
                }
            })
        }.toString()
        file.parentFile?.mkdirs()
        // Write to a temp file first and move it into place; fall back to a direct write.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(body)
        // If the rename fails, the body is written directly and the temp file is removed.
        if (!tmp.renameTo(file)) {
            file.writeText(body)
            tmp.delete()
        }
    }

    suspend fun cached(): List<ScheduleTemplate> = lock.withLock {
        live(read().templates)
    }

    // Deleted entries stay in the file as tombstones but are hidden here. Sorting ignores case.
    private fun live(map: Map<String, ScheduleTemplate>): List<ScheduleTemplate> =
        map.values
            .filter { !it.deleted }
            .sortedBy { it.name.lowercase() }

    // Returns null as soon as a pull fails, but pages merged before that stay on disk. For
    // example, cursor 0 pulls a page with maxSeq 40 and next 40, and paging continues until next
    // is null or 20 pages are done.
    suspend fun refresh(): List<ScheduleTemplate>? = lock.withLock {
        var snapshot = read()
        var cursor: Long? = snapshot.cursor
        var pages = 0
        while (cursor != null && pages < MAX_PAGES) {
            val result = port.pull(cursor) ?: return@withLock null
            // Pulled templates replace cached ones with the same id.
            val merged = snapshot.templates + result.templates.associateBy { it.id }
            snapshot = snapshot.copy(
                templates = merged,
                cursor = maxOf(snapshot.cursor, result.maxSeq),
            )
            write(snapshot)
            cursor = result.next
            pages++
        }
        live(snapshot.templates)
    }

    suspend fun save(base: ScheduleTemplate?, name: String, activities: List<ChatSchedule.Activity>): Saved {
        // Validation runs before any network call.
        if (ScheduleTemplates.problem(name, activities) != null) return Saved.Refused("shape")
        val id = when {
            base == null -> ScheduleTemplates.newId()
            // Editing a built-in template creates a new id, so the built-in itself is never
            // overwritten.
            base.id.startsWith("builtin:") -> ScheduleTemplates.newId()
            else -> base.id
        }
        val baseRevision = base?.revision ?: 0L
        return submit(id, baseRevision, name.trim(), activities.map { it.copy(name = it.name.trim()) }, false)
    }

    // Gets a fresh id and base revision 0.
    suspend fun duplicate(source: ScheduleTemplate, copyName: String): Saved =
        save(base = null, name = copyName, activities = source.activities)

    suspend fun delete(template: ScheduleTemplate): Saved {
        if (template.builtin) return Saved.Refused("builtin")
        // A delete is pushed as the same template with deleted set to true.
        return submit(template.id, template.revision, template.name, template.activities, true)
    }

    private suspend fun submit(
        id: String,
        baseRevision: Long,
        name: String,
        activities: List<ChatSchedule.Activity>,
        deleted: Boolean,
    ): Saved = lock.withLock {
        var expected = baseRevision
        // At most two pushes are made. For example, expected 3 while the server holds revision 5:
        // the server copy is cached, the retry sends 5, and a second conflict ends in
        // Refused("conflict").
        repeat(2) {
            // Each attempt gets a fresh op id.
            val op = ScheduleTemplates.Op(newOpId(), id, expected, name, activities, deleted)
            val ack = port.push(listOf(op))
                ?.singleOrNull()
                ?: return Saved.Unavailable
            val echoed = ack.template
            when {
                ack.ok && echoed != null -> {
                    val snapshot = read()
                    write(snapshot.copy(templates = snapshot.templates + (echoed.id to echoed)))
                    return Saved.Ok(echoed)
                }
                // On a conflict, cache the server's copy and retry against its revision.
                ack.error == "conflict" && echoed != null -> {
                    val snapshot = read()
                    write(snapshot.copy(templates = snapshot.templates + (echoed.id to echoed)))
                    expected = echoed.revision
                }
                else -> return Saved.Refused(ack.error ?: "shape")
            }
        }
        return Saved.Refused("conflict")
    }

    private companion object {
        const val MAX_PAGES = 20
    }
}
