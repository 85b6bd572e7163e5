/*
 * Parses a version-1 region registry JSON body into a RegionRegistry, checking ids, regions,
 * providers, hosts and the health path. Unparsable JSON, a wrong v or a missing locations array
 * yields EMPTY with known false. A bad location is dropped on its own, and the remaining locations
 * are keyed by id.
 */
package video.pose.core.region

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * 版本化地域位置注册表 JSON v1 的解析。
 *
 * 所有验证在此:host 走 [UploadHosts.isExactHost]、provider 封闭集、region/id 字符集、
 * health 路径字符集、v=1 精确匹配(未知版本或解析失败=EMPTY)。
 */
class RegionRegistry(
    val known: Boolean,
    val entries: List<String>,
    val locations: Map<String, Location>,
    val health: String?,
) {
    class Location(
        val id: String,
        val region: String,
        val provider: String,
        val hosts: Set<String>,
        val writable: Boolean,
    )

    companion object {
        val EMPTY = RegionRegistry(false, emptyList(), emptyMap(), null)

        /**
         * Starts with a lowercase letter, then up to 31 lowercase letters, digits or hyphens, so
         * "eu-west-1" passes while "1eu" and "EU" fail.
         */
        private val ID = Regex("^[a-z][a-z0-9-]{0,31}$")
        private val PATH = Regex("^(/[A-Za-z0-9._-]+)+$")

        private val json = Json { ignoreUnknownKeys = true }

        val PROVIDERS: Set<String> = setOf("cos", "azure-blob", "s3")

        fun parse(body: String): RegionRegistry {
            val obj = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull() ?: return EMPTY
            // content is "1" for both the number 1 and the string "1", so either passes; 1.0 or 2
            // return EMPTY.
            if ((obj["v"] as? JsonPrimitive)?.content != "1") return EMPTY
            val raw = obj["locations"] as? JsonArray ?: return EMPTY
            // associateBy keeps the last location for a duplicate id.
            val locations = raw.mapNotNull { e ->
                val o = e as? JsonObject ?: return@mapNotNull null
                val id = o.text("id")?.takeIf { ID.matches(it) } ?: return@mapNotNull null
                val region = o.text("region")?.takeIf { ID.matches(it) } ?: return@mapNotNull null
                val provider = o.text("provider")?.takeIf { it in PROVIDERS } ?: return@mapNotNull null
                // Non-string or non-exact hosts are dropped silently, so a location can end up
                // with an empty host set.
                val hosts = (o["hosts"] as? JsonArray).orEmpty()
                    .mapNotNull { h -> (h as? JsonPrimitive)?.takeIf { it.isString }?.content }
                    .filter { UploadHosts.isExactHost(it) }.toSet()
                // writable is true only for JSON true or the string "true"; when it is absent, it
                // is false.
                Location(id, region, provider, hosts, (o["writable"] as? JsonPrimitive)?.content == "true")
            }.associateBy { it.id }
            val entries = (obj["entries"] as? JsonArray).orEmpty()
                .mapNotNull { e -> (e as? JsonPrimitive)?.takeIf { it.isString }?.content }
            // An invalid health path becomes null, but the registry stays known.
            val health = obj.text("health")?.takeIf { PATH.matches(it) }
            return RegionRegistry(true, entries, locations, health)
        }

        // 字符串类型的原始值;缺失或非字符串为 null
        private fun JsonObject.text(name: String): String? =
            (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content
    }
}
