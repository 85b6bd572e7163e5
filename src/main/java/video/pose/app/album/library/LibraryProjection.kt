package video.pose.app.album.library

import video.pose.app.ui.t

/** Folds library ops over a base view. Given the same `(view, op, nowMs)`, [applyOne] always yields
 *  the same view. */
object LibraryProjection {

    /** A view with no ops applied: the rows as stored, with the Meeting Recap folder marked as a
     *  system folder. */
    fun base(
        scope: String,
        folders: List<LibraryFolderRow>,
        members: List<LibraryMemberRow>,
        items: List<DemoItemRow>,
    ): LibraryView = LibraryView(
        scope = scope,
        folders = folders.associate { row ->
            // The Meeting Recap folder is a system folder; its name is localized.
            val system = LibraryWire.isMeetingRecap(scope, row.id, row.parentId)
            // associate keeps the last row for a repeated id, so a duplicate folder row overwrites
            // an earlier one.
            row.id to LibraryFolder(
                id = row.id,
                parentId = row.parentId,
                name = if (system) t("Meeting Recap", "通话回顾") else row.name,
                system = system,
            )
        },
        members = members.groupBy { it.folderId }.mapValues { (_, rows) ->
            rows.mapTo(mutableSetOf()) { it.ref }
        },
        items = items.associate { row ->
            row.id to DemoItem(
                id = row.id,
                title = row.title,
                uploaderId = row.uploaderId,
                uploaderName = row.uploaderName,
                sourceUrl = row.sourceUrl,
                durationUs = row.durationUs,
                bytes = row.bytes,
                cameraId = row.cameraId,
                streamId = row.streamId,
                version = row.version,
                createdAtMs = row.createdAtMs,
                trashedAt = row.trashedAt,
                audio = row.audio,
            )
        },
    )

    /** Folds [ops] over [view] in order, then stamps [LibraryView.pendingOps] with the number of ops.
     *  An op whose guard does not hold changes nothing, but still counts. */
    fun apply(view: LibraryView, ops: List<LibraryOp>, nowMs: Long = System.currentTimeMillis()): LibraryView =
        ops.fold(view) { acc, op -> applyOne(acc, op, nowMs) }.copy(pendingOps = ops.size)

    /**
     * Only ItemTrash reads nowMs. An op whose guard fails returns the incoming view instance
     * itself.
     */
    fun applyOne(view: LibraryView, op: LibraryOp, nowMs: Long): LibraryView {
        val folders = view.folders
        return when (op) {
            is LibraryOp.FolderCreate -> when {
                op.id in folders -> view                                  // id collision: the guard bounces it
                !parentOk(folders, op.parentId) -> view                   // unknown parent
                else -> view.copy(
                    folders = folders + (op.id to LibraryFolder(op.id, op.parentId, op.name, system = false)),
                )
            }

            is LibraryOp.FolderRename -> folders[op.id]
                ?.takeUnless { it.system }
                ?.let { view.copy(folders = folders + (op.id to it.copy(name = op.name))) }
                ?: view

            is LibraryOp.FolderMove -> folders[op.id]
                ?.takeUnless { it.system }
                ?.let {
                    when {
                        // A null parent always passes, so any non-system folder may be moved to
                        // the scope root.
                        !parentOk(folders, op.parentId) -> view
                        // Onto its own subtree: the move would create a cycle cut off from the root.
                        // The guard bounces it; the folder stays where it is.
                        op.parentId != null && op.parentId in view.subtree(op.id) -> view
                        else -> view.copy(folders = folders + (op.id to it.copy(parentId = op.parentId)))
                    }
                }
                ?: view

            // Prunes the folder and its whole subtree from both maps, in one step.
            is LibraryOp.FolderDelete -> when {
                // System folders are never deleted. Only folder and member entries are pruned;
                // item rows stay, even those referenced only from the pruned folders.
                op.id !in folders || folders[op.id]?.system == true -> view
                else -> {
                    val gone = view.subtree(op.id)
                    view.copy(folders = folders - gone, members = view.members - gone)
                }
            }

            is LibraryOp.FolderCopy -> {
                val source = folders[op.id]
                // A missing source or unknown parent makes the whole copy a no-op. Replaying the
                // same opId lands on the same ids and overwrites them.
                if (source == null || !parentOk(folders, op.parentId)) {
                    view
                } else {
                    // The copy's id is derived from the op: `copy~<opId>`.
                    val root = "copy~${op.opId}"
                    // Both maps are copied so the recursion can add entries while it reads only
                    // from the untouched view.
                    val newFolders = folders.toMutableMap()
                    val newMembers = view.members.toMutableMap()
                    // Name dedup resolves against the view before this op.
                    newFolders[root] = LibraryFolder(root, op.parentId, view.freeName(op.parentId, source.name), false)
                    newMembers[root] = view.refsIn(op.id)                 // the source's members, under the new folder
                    fun copyChildren(from: String, to: String) {
                        // The walk reads the view before this op, so copying a folder into its own
                        // subtree still terminates. Child ids nest under the new parent's id:
                        // copying A with child B under opId 7 gives `copy~7` and `copy~7~B`.
                        view.children(from).forEach { child ->
                            val id = "$to~${child.id}"
                            // Below the root, copies keep the child's name without dedup and are
                            // never system folders.
                            newFolders[id] = LibraryFolder(id, to, child.name, system = false)
                            newMembers[id] = view.refsIn(child.id)
                            copyChildren(child.id, id)
                        }
                    }
                    copyChildren(op.id, root)
                    view.copy(folders = newFolders, members = newMembers)
                }
            }

            is LibraryOp.MemberAdd -> when {
                // Set semantics: adding a ref twice changes nothing.
                op.folderId !in folders -> view
                else -> view.copy(members = view.members + (op.folderId to (view.refsIn(op.folderId) + op.refs)))
            }

            is LibraryOp.MemberRemove -> when {
                op.folderId !in folders -> view
                else -> view.copy(members = view.members + (op.folderId to (view.refsIn(op.folderId) - op.refs.toSet())))
            }

            is LibraryOp.ItemRename -> when (val ref = LibraryRef.parse(op.ref)) {
                is LibraryRef.Demo -> view.items[ref.id]
                    ?.let { view.copy(items = view.items + (ref.id to it.copy(title = op.name))) }
                    ?: view
                // Runs and comparisons have no local items to patch.
                else -> view
            }

            is LibraryOp.ItemSource -> when (val ref = LibraryRef.parse(op.ref)) {
                is LibraryRef.Demo -> view.items[ref.id]
                    ?.let { view.copy(items = view.items + (ref.id to it.copy(sourceUrl = op.sourceUrl))) }
                    ?: view

                else -> view
            }

            // Idempotent: the first trash time wins, a repeat changes nothing.
            is LibraryOp.ItemTrash -> view.copy(
                items = view.items.mapValues { (id, item) ->
                    if (LibraryRef.Demo(id).text in op.refs && item.trashedAt == null) {
                        // Refs match only in canonical `demo:<id>` form. A ref naming no local
                        // item is ignored.
                        item.copy(trashedAt = nowMs)
                    } else item
                },
            )

            is LibraryOp.ItemRestore -> view.copy(
                items = view.items.mapValues { (id, item) ->
                    if (LibraryRef.Demo(id).text in op.refs) item.copy(trashedAt = null) else item
                },
            )
        }
    }

    /** A null parent is the scope root; otherwise the parent must exist. */
    private fun parentOk(folders: Map<String, LibraryFolder>, parentId: String?): Boolean =
        parentId == null || parentId in folders
}
