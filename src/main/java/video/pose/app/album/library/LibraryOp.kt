/*
 * Defines a closed set of library commands for folders, folder membership and items; each is a
 * data class that carries its own opId and reports a fixed dotted kind string, and since the
 * interface is sealed a when over LibraryOp can be exhaustive without an else branch.
 */
package video.pose.app.album.library

/**
 * 命令 op 集合。每条 [kind] 是稳定的 dotted 谓词；[opId] 标识该条 op。
 */
sealed interface LibraryOp {
    /**
     * Each subtype returns its own constant, and all ten strings differ, so kind alone identifies
     * the concrete class.
     */
    val kind: String
    /**
     * Declared in every constructor, so opId takes part in data class equality: two ops with equal
     * fields but different opIds are unequal.
     */
    val opId: String

    /** 创建目录，[parentId] 可为 null。 */
    data class FolderCreate(override val opId: String, val id: String, val parentId: String?, val name: String) : LibraryOp {
        /**
         * A body getter rather than a constructor property, so kind is excluded from equals,
         * hashCode, copy and toString.
         */
        override val kind: String get() = "folder.create"
    }

    /** 重命名目录。 */
    data class FolderRename(override val opId: String, val id: String, val name: String) : LibraryOp {
        override val kind: String get() = "folder.rename"
    }

    /** 移动目录，[parentId] 可为 null。 */
    data class FolderMove(override val opId: String, val id: String, val parentId: String?) : LibraryOp {
        override val kind: String get() = "folder.move"
    }

    /** 复制目录。 */
    data class FolderCopy(override val opId: String, val id: String, val parentId: String?) : LibraryOp {
        override val kind: String get() = "folder.copy"
    }

    /** 删除目录。 */
    data class FolderDelete(override val opId: String, val id: String) : LibraryOp {
        override val kind: String get() = "folder.delete"
    }

    /** 把引用加入目录。 */
    data class MemberAdd(override val opId: String, val folderId: String, val refs: List<String>) : LibraryOp {
        override val kind: String get() = "member.add"
    }

    /** 从目录移除引用。 */
    data class MemberRemove(override val opId: String, val folderId: String, val refs: List<String>) : LibraryOp {
        override val kind: String get() = "member.remove"
    }

    /** 重命名引用。 */
    data class ItemRename(override val opId: String, val ref: String, val name: String) : LibraryOp {
        override val kind: String get() = "item.rename"
    }

    /** 替换引用的源链接。 */
    data class ItemSource(override val opId: String, val ref: String, val sourceUrl: String?) : LibraryOp {
        /**
         * sourceUrl is nullable, so an ItemSource op may carry no link.
         */
        override val kind: String get() = "item.source"
    }

    /** 将引用移入回收站。 */
    data class ItemTrash(override val opId: String, val refs: List<String>) : LibraryOp {
        /**
         * Takes a list of refs and no folder, so one op covers several items; nothing here rejects
         * an empty list.
         */
        override val kind: String get() = "item.trash"
    }

    /** 恢复引用。 */
    data class ItemRestore(override val opId: String, val refs: List<String>) : LibraryOp {
        override val kind: String get() = "item.restore"
    }
}
