package video.pose.app.ui.album

import video.pose.app.album.MediaRef
import video.pose.app.album.archive.ArchiveMediaRef
import video.pose.app.album.demos.DemoEntry

/**
 * Где лежит «Эталон» для сплит-вида: ран, архивная запись, встроенное демо или демо-фрагмент.
 */
sealed interface CompareSource {

    /** Ссылка для просмотра источника; у архивной записи её нет. */
    val watchReference: MediaRef?
        get() = when (this) {
            is Run -> ref
            is Demo -> MediaRef.Demo(entry.id)
            is DemoRef -> MediaRef.Demo(ref.demoId)
            is Archived -> null
        }

    /** Ран с камерой [cameraId] как ракурсом. */
    data class Run(val ref: MediaRef.Run, val cameraId: String) : CompareSource

    /** Встроенное опубликованное демо. */
    data class Demo(val entry: DemoEntry.Published) : CompareSource

    /** Демо-фрагмент с подписью [label]. */
    data class DemoRef(val ref: DemoSourceRef, val label: String) : CompareSource

    /** Запись из архива; [watchReference] у неё нет. */
    data class Archived(val ref: ArchiveMediaRef) : CompareSource
}
