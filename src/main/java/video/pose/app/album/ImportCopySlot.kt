package video.pose.app.album

/**
 * _Slot_ de CÓPIA do pipeline de importação.
 *
 * `check()` levanta [ImportCopyNoRoom] quando não há espaço para a cópia.
 */
interface ImportCopySlot {
    /**
     * Declares the checked exception so Java callers must handle ImportCopyNoRoom.
     */
    @Throws(ImportCopyNoRoom::class)
    fun check()
}
