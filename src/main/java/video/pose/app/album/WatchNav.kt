/*
 * Holds a browsing position made of a tab and a root-first chain of folder ids, writes it as a
 * JSON object and decodes it back with strict checks. pathOf builds such a chain by climbing
 * parent links in a folder map. resolveDeepest walks a chain from the root against the same map
 * and returns the deepest folder that can still be reached.
 */
package video.pose.app.album

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import video.pose.app.album.library.LibraryFolder

/**
 * 浏览位置：所在 tab 与文件夹钥匙链 `path`（从根到当前文件夹的 id 序列）。
 */
data class WatchNav(
    val tab: WatchNavTab,
    val path: List<String>,
) {
    /** 合法性：路径不超过 [MAX_DEPTH] 格，且每个 id 都符合 [ID] 字符集。 */
    val valid: Boolean
        get() = path.size <= MAX_DEPTH && path.all { it.matches(ID) }

    /**
     * The output has exactly the tab and path keys, so decode accepts it again as long as the path
     * is valid.
     */
    fun json(): JsonObject = buildJsonObject {
        put("tab", tab.key)
        put("path", JsonArray(path.map { JsonPrimitive(it) }))
    }

    companion object {
        /** 路径最大格数。 */
        const val MAX_DEPTH = 8
        /**
         * Anchored, so the whole id must be 1 to 64 characters from letters, digits, underscore,
         * dot, colon or hyphen.
         */
        private val ID = Regex("^[A-Za-z0-9_.:-]{1,64}$")

        /**
         * 解码 nav：显式 null 返回 null；不是对象、字段集合不恰为 `tab`/`path`、
         * 类型不对或路径不合法时抛 `IllegalArgumentException`。
         */
        fun decode(raw: JsonElement): WatchNav? {
            if (raw is JsonNull) return null
            val o = raw as? JsonObject ?: throw IllegalArgumentException("nav")
            // Any missing or extra key fails, so an object holding only "tab" is rejected.
            require(o.keys == setOf("tab", "path")) { "nav fields" }
            val tab = WatchNavTab.ofKey(
                (o.getValue("tab") as? JsonPrimitive)
                    ?.takeIf { it.isString }?.content ?: throw IllegalArgumentException("tab")
            ) ?: throw IllegalArgumentException("tab")
            val path = (o.getValue("path") as? JsonArray)?.map {
                (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content
                    ?: throw IllegalArgumentException("path id")
            } ?: throw IllegalArgumentException("path")
            // Depth and id format are checked after building, through the same rule that valid
            // uses.
            return WatchNav(tab, path).also {
                require(it.valid) { "nav" }
            }
        }

        /**
         * 从文件夹 `folderId` 沿父链往上爬到根，得到从根开始的钥匙链；
         * 截到第一个不合法 id 之前，且最多 [MAX_DEPTH] 格。
         */
        fun pathOf(
            folderId: String?,
            folders: Map<String, LibraryFolder>,
        ): List<String> {
            val chain = ArrayList<String>()
            var cur = folderId?.let { folders[it] }
            // 环路兜底：链长超过文件夹总数即止。
            while (cur != null && chain.size <= folders.size) {
                // Each parent is inserted at the front, which puts the root first.
                chain.add(0, cur.id)
                cur = cur.parentId?.let { folders[it] }
            }
            val firstBad = chain.indexOfFirst { !it.matches(ID) }
            // For example, the chain [a, b!, c] keeps only [a], and a valid chain of 10 ids keeps
            // the 8 nearest the root.
            return chain.take(minOf(if (firstBad < 0) chain.size else firstBad, MAX_DEPTH))
        }

        /**
         * 按钥匙链对照文件夹树解析最深可达格 id：从根逐跳走，任一跳文件夹缺失或
         * 父链对不上即停在上一格；一格都不可达时返回 null。
         */
        fun resolveDeepest(
            path: List<String>,
            folders: Map<String, LibraryFolder>,
        ): String? {
            var cur: String? = null
            var resolved: String? = null
            for (seg in path) {
                val folder = folders[seg] ?: break
                // The first segment must have a null parent, and each later one must be a child of
                // the previous segment.
                if (folder.parentId != cur) break
                cur = seg
                resolved = seg
            }
            return resolved
        }
    }
}
