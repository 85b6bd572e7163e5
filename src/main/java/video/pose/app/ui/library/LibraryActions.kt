package video.pose.app.ui.library

import video.pose.app.album.library.LibraryOp
import video.pose.app.album.library.LibraryView
import video.pose.app.album.library.LibraryWire

/**
 * Pure folder/material operations over a [LibraryView]. They sit under the
 * folder grid's creation, selection, drag and clipboard actions.
 *
 * Every function is a pure map from (view, intent) to the [LibraryOp]s to emit,
 * or a guard/default:
 *
 *  - [newFolder] / [move] / [paste] / [removeFromFolder] emit ops and enforce
 *    the cross-folder caps (depth + subtree height ≤ 6).
 *  - [canMoveFolders] rejects moving a SYSTEM folder or moving a folder onto
 *    itself / into its own subtree. A grid can call it to dim invalid targets.
 *  - [defaultNames] builds `"{prefix} {n}"` names, ceiling-based from existing
 *    defaults, trimmed to 40.
 *
 * These builders emit ops WITHOUT pre-checking sibling-name collisions.
 */
object LibraryActions {

    /**
     * [count] default folder names `"{prefix} {n}"`, `n` strictly after the
     * highest existing on-ladder number (ceiling-based), each trimmed to 40.
     * Off-ladder names (no whole-number suffix) don't raise the ceiling.
     */
    fun defaultNames(prefix: String, taken: Collection<String>, count: Int): List<String> {
        // The suffix must be the whole trimmed name after one space, with at most 9 digits so it
        // always fits in an Int. Example: with "Folder 2", "Folder 7" and "Folder x" taken, the
        // highest is 7, and a count of 2 gives "Folder 8" and "Folder 9".
        val pattern = Regex("^" + Regex.escape(prefix) + " (\\d{1,9})$")
        val highest = taken
            .mapNotNull { pattern.find(it.trim())?.groupValues?.get(1)?.toIntOrNull() }
            .maxOrNull() ?: 0
        // The 40-character trim runs on the full name, so a long prefix can shorten the number.
        return (1..count).map { "$prefix ${highest + it}".take(40) }
    }

    /**
     * A minimal valid folder create under [parentId], or null when even a
     * childless child there would breach the depth-6 cap.
     */
    fun newFolder(view: LibraryView, parentId: String?, word: String): LibraryOp.FolderCreate? {
        // A parent already at depth 6 or deeper cannot take even a childless child.
        if (view.depth(parentId) >= 6) return null
        return LibraryOp.FolderCreate(
            opId = LibraryWire.mintOpId(),
            id = LibraryWire.mintFolderId(),
            parentId = parentId,
            name = view.freeName(parentId, word),
        )
    }

    /**
     * Whether `folders` may be dropped/moved to `target` (null = root): a SYSTEM
     * folder can never move, neither can a folder onto itself or into its own
     * subtree, and none may breach the depth-6 cap.
     */
    fun canMoveFolders(view: LibraryView, folders: Collection<String>, target: String?): Boolean {
        return folders.all { id ->
            val f = view.folders[id]
            when {
                // An id missing from the view is not rejected here; it only meets the subtree and
                // depth checks.
                f != null && f.system -> false
                target != null && (target in view.subtree(id)) -> false
                // A move to root (null target) skips this cap. Example: target depth 4 plus height
                // 3 gives 7, which is rejected.
                target != null && view.depth(target) + view.height(id) > 6 -> false
                else -> true
            }
        }
    }

    /**
     * MOVE [refs]/[folders] out of [from] into [target] (null = root): add
     * into the target FIRST, then remove from the source. A move whose source
     * equals its target is dropped; an illegal folder move is dropped.
     */
    fun move(
        view: LibraryView,
        from: String?,
        refs: List<String>,
        folders: List<String>,
        target: String?,
    ): List<LibraryOp> {
        val ops = mutableListOf<LibraryOp>()
        val moveRefs = refs.distinct()
        // Root holds no membership, so only the folder side gets an op. Adding before removing
        // means a material is never briefly in neither folder.
        if (moveRefs.isNotEmpty() && target != from) {
            if (target != null) {
                ops += LibraryOp.MemberAdd(LibraryWire.mintOpId(), target, moveRefs)
            }
            if (from != null) {
                ops += LibraryOp.MemberRemove(LibraryWire.mintOpId(), from, moveRefs)
            }
        }
        folders.distinct().forEach { id ->
            val f = view.folders[id]
            // An unknown id has a null parent, so it is skipped when the target is root.
            if (f?.parentId == target) return@forEach // already there — nothing to do
            // Each folder is judged alone, so one illegal folder does not block the rest.
            if (!canMoveFolders(view, listOf(id), target)) return@forEach
            ops += LibraryOp.FolderMove(LibraryWire.mintOpId(), id, target)
        }
        return ops
    }

    /**
     * PASTE the [clip] into [target]: a member add for materials and a folder
     * copy per folder. Unknown, cycle and too-deep folders are skipped.
     */
    fun paste(
        view: LibraryView,
        clip: LibraryClipboard.Content,
        target: String?,
    ): List<LibraryOp> {
        val ops = mutableListOf<LibraryOp>()
        // Materials pasted to root emit nothing.
        if (clip.refs.isNotEmpty() && target != null) {
            ops += LibraryOp.MemberAdd(LibraryWire.mintOpId(), target, clip.refs.distinct())
        }
        clip.folders.distinct().forEach { id ->
            if (id !in view.folders) return@forEach
            if (target != null && target in view.subtree(id)) return@forEach
            // Unlike canMoveFolders, this cap also applies when pasting to root, through
            // depth(null).
            if (view.depth(target) + view.height(id) > 6) return@forEach
            ops += LibraryOp.FolderCopy(LibraryWire.mintOpId(), id, target)
        }
        return ops
    }

    /** Take [refs] OUT of [folder]. */
    fun removeFromFolder(folder: String, refs: List<String>): List<LibraryOp> =
        if (refs.isEmpty()) emptyList()
        else listOf(LibraryOp.MemberRemove(LibraryWire.mintOpId(), folder, refs.distinct()))

    /**
     * Whether [name] is a legal rename for folder [id] in [view]: a valid name
     * and no sibling collision. Null when fine, else a reason
     * ("invalid" / "name_conflict").
     */
    fun folderNameProblem(view: LibraryView, id: String, name: String): String? = when {
        !LibraryWire.validName(name) -> "invalid"
        // For an unknown id the parent resolves to null, so the name is checked against root.
        view.nameTaken(view.folders[id]?.parentId, name, id) -> "name_conflict"
        else -> null
    }
}
