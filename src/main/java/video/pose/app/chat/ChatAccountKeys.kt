/*
 * Keeps each group's own account key and its device-to-key map in a JSON file, served from an
 * in-memory map. Instances are shared per absolute path, so callers of one file share one cache
 * and one lock. The file is read lazily on first access. A put updates the cache under the lock,
 * then rewrites the whole file through a temp file. An unreadable or unparsable file reads as
 * empty.
 */
package video.pose.app.chat

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** File-backed cache of group account keys, one instance per file path. */
class ChatAccountKeys private constructor(private val file: File) {
    companion object {
        private val shared = ConcurrentHashMap<String, ChatAccountKeys>()
        fun at(file: File): ChatAccountKeys = shared.getOrPut(file.absolutePath) { ChatAccountKeys(file) }
        /** The file name derives from a hash of the owner, so the owner never appears in the path. */
        fun forOwner(dir: File, owner: String): ChatAccountKeys =
            at(File(dir, "chat-accounts-${ChatEnvelope.sha256Hex(owner.encodeToByteArray()).take(16)}.json"))
    }

    @Volatile private var cache: Map<String, ChatAccounts.Group>? = null
    private val lock = Any()

    fun get(group: String): ChatAccounts.Group? = all()[group]

    /**
     * Double-checked: the volatile cache is checked again inside the lock, so concurrent first
     * calls read the file once.
     */
    fun all(): Map<String, ChatAccounts.Group> = cache ?: synchronized(lock) {
        cache ?: read().also { cache = it }
    }

    fun put(group: String, keys: ChatAccounts.Group?) {
        synchronized(lock) {
            val current = all()
            // Storing an equal value skips the write.
            if (current[group] == keys) return
            cache = if (keys == null) current - group else current + (group to keys)
            // Write failures are swallowed, so the cache can hold values the file lacks until a
            // later put succeeds.
            runCatching { write(cache!!) }
        }
    }

    private fun read(): Map<String, ChatAccounts.Group> = runCatching {
        if (!file.isFile) return emptyMap()
        val root = Json.parseToJsonElement(file.readText()) as? JsonObject ?: return emptyMap()
        root.mapNotNull { (groupId, value) ->
            val entry = value as? JsonObject ?: return@mapNotNull null
            // A missing or malformed "me" becomes null but keeps the group, while devices with
            // invalid keys are dropped.
            val me = (entry["me"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
            val parsedMe = ChatAccounts.parse(me)
            val devices = (entry["devices"] as? JsonObject)?.entries?.mapNotNull { (device, value) ->
                (value as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
                    ?.let(ChatAccounts::parse)?.let { device to it }
            }?.toMap().orEmpty()
            groupId to ChatAccounts.Group(parsedMe, devices)
        }.toMap()
    }.getOrDefault(emptyMap())

    private fun write(accounts: Map<String, ChatAccounts.Group>) {
        val root = buildJsonObject {
            accounts.forEach { (group, keys) ->
                put(group, buildJsonObject {
                    // A null own key is left out, so reading it back yields null again.
                    keys.me?.let { put("me", it) }
                    put("devices", buildJsonObject { keys.devices.forEach { put(it.key, it.value) } })
                })
            }
        }
        file.parentFile?.mkdirs()
        val temp = File(file.parentFile, "${file.name}.tmp")
        temp.writeText(root.toString())
        // If the rename fails, the old file is deleted and the rename retried once.
        if (!temp.renameTo(file)) { file.delete(); temp.renameTo(file) }
    }
}
