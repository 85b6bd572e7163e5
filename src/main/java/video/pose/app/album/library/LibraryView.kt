package video.pose.app.album.library

/**
 * One scope's library as the client sees it: folders, folder memberships
 * and items, plus sync state.
 */
data class LibraryView(
    /** Which library this is, e.g. [LibraryWire.DEMOS]. */
    val scope: String,
    val folders: Map<String, LibraryFolder> = emptyMap(),
    val members: Map<String, Set<String>> = emptyMap(),
    val items: Map<String, DemoItem> = emptyMap(),
    /** Optimistic ops not yet acknowledged. */
    val pendingOps: Int = 0,
    /** False until the first reply has landed. */
    val loaded: Boolean = true,
    /** Item counts per folder as reported by the server, if any. */
    val serverCounts: Map<String, Int>? = null,
) {

    /** Refs filed in folders that exist in this view. */
    val filed: Set<String> by lazy {
        // Members of folders missing from this view are dropped, so a ref filed only in deleted
        // folders does not count as filed.
        members
            .filterKeys { folders.containsKey(it) }
            .values.flatten().toHashSet()
    }

    /** Children of a parent: system folders first, then by name,
     *  case-insensitively. `parentId` null = the root of this scope. */
    fun children(parentId: String?): List<LibraryFolder> =
        folders.values
            .filter { it.parentId == parentId }
            .sortedWith(compareBy<LibraryFolder> { !it.system }
                .thenComparator { a, b -> String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name) })

    /** Root-first path to a folder; empty for a null or unknown id. */
    fun path(id: String?): List<LibraryFolder> {
        val out = ArrayList<LibraryFolder>()
        var cur = id?.let { folders[it] }
        // Stop after 8 levels so a cyclic or corrupt parent chain cannot loop forever.
        while (cur != null && out.size <= 7) {
            // The walk climbs from the folder toward the root, so each parent is inserted in front
            // to keep the list root-first.
            out.add(0, cur)
            // An unknown parent ends the walk, so an orphaned folder's path starts at itself
            // rather than being empty.
            cur = cur.parentId?.let { folders[it] }
        }
        return out
    }

    /** Number of folders on the path to [id], itself included; 0 for an unknown id. */
    fun depth(id: String?): Int = path(id).size

    /** The folder plus every descendant. */
    fun subtree(id: String): Set<String> {
        // The starting id is included even when no such folder exists. Insertion order stays
        // breadth-first with the start first.
        val out = linkedSetOf(id)
        var frontier = listOf(id)
        while (frontier.isNotEmpty()) {
            // Skipping ids already collected keeps a cyclic parent chain from refilling the
            // frontier, so the loop ends. Each pass scans every folder once.
            val next = folders.values.filter { it.parentId in frontier && it.id !in out }
            frontier = next.map { it.id }
            out.addAll(frontier)
        }
        return out
    }

    /** Levels in the folder's subtree: 1 for a leaf. */
    fun height(id: String): Int =
        1 + (children(id).maxOfOrNull { height(it.id) } ?: 0)

    /** Refs filed DIRECTLY in a folder. */
    fun refsIn(folderId: String): Set<String> = members[folderId].orEmpty()

    /** Refs filed anywhere under a folder (itself + descendants). */
    fun refsUnder(folderId: String): Set<String> =
        subtree(folderId).flatMapTo(LinkedHashSet()) { refsIn(it) }

    /** Display paths of every folder a ref is filed in, sorted. */
    fun pathsOf(ref: String): List<String> =
        members.filterValues { ref in it }.keys
            .map { folderId ->
                path(folderId).takeIf { it.isNotEmpty() }
                    ?.joinToString(" / ") { it.name }
            }
            .filterNotNull()
            .sorted()

    /** Items of this scope that are not in the trash. */
    fun liveItems(): List<DemoItem> = items.values.filter { it.trashedAt == null }

    /** Trashed items, most recently trashed first. */
    fun trashedItems(): List<DemoItem> =
        items.values.filter { it.trashedAt != null }.sortedByDescending { it.trashedAt }

    /** First free name among the parent's children, compared by
     *  [LibraryWire.nameKey]: "Name", then "Name 2", "Name 3". [except]
     *  excludes one folder from the comparison. */
    fun freeName(parentId: String?, wanted: String, except: String? = null): String {
        // Passing the folder being renamed as except lets it keep its own name.
        val taken = children(parentId)
            .filter { it.id != except }
            .map { LibraryWire.nameKey(it.name) }
            .toSet()
        // The wanted text is returned as typed. Only the comparison uses the key.
        if (LibraryWire.nameKey(wanted) !in taken) return wanted
        var n = 2
        // With children "Notes" and "notes 2", asking for "NOTES" skips "NOTES 2" and returns
        // "NOTES 3".
        while (LibraryWire.nameKey("$wanted $n") in taken) n += 1
        return "$wanted $n"
    }

    /** Collision check by [LibraryWire.nameKey]. [except] excludes the folder
     *  being renamed itself. */
    fun nameTaken(parentId: String?, name: String, except: String? = null): Boolean =
        children(parentId).any { it.id != except && LibraryWire.nameKey(it.name) == LibraryWire.nameKey(name) }
}
