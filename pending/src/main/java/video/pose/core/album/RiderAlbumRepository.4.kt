package video.pose.core.album

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RiderAlbumRepository(
    private val identity: AlbumIdentityPort,
    private val access: AlbumRowAccess,
    private val files: AlbumWorkingFilePort,
    private val exporter: AlbumExportPort,
    private val environment: AlbumEnvironmentPort,
    private val settings: AlbumSettingsPort,
    private val mutator: AlbumRecordMutator,
    private val clock: AlbumClockPort,
    private val store: RiderAlbumStorePort? = null,
    private val preferences: AlbumPreferencePort? = null,
    private val preferenceScope: CoroutineScope? = null,
) {
    private val gate = Mutex()
    val snapshot = MutableStateFlow(RiderAlbumSnapshot())
    private var window: AlbumWindow? = null
    private var restarted = false
    private var unresolvedWindow: AlbumWindow? = null
    private var unresolvedRestarted = false
    private var self: String? = null
    // True while storing is failing; cleared after a pass that succeeds.
    private var storageFailed = false

    // One load or change at a time, and always answered with the present state.
    // Exceptions are handed to failed(); other throwables propagate.
    private suspend fun shown(move: () -> Unit): RiderAlbumSnapshot = gate.withLock {
        try {
            adopt(identity.installed())
            move()
            publish()
            // Nothing is stored while self is null.
            self?.let { flush(it) }
            // Reached only when publish and flush both return, so a failing pass leaves the flag
            // set until a later pass completes.
            storageFailed = false
            project()
        } catch (error: Exception) {
            failed(error)
        }
        snapshot.value
    }

    suspend fun load(): RiderAlbumSnapshot = shown {}

    suspend fun show(window: AlbumWindow): RiderAlbumSnapshot = shown {
        val moved = bind(window)
        // If bind throws, neither the window nor the restart flag changes.
        this.window = moved.first
        restarted = moved.second
    }

    suspend fun showUnresolved(window: AlbumWindow): RiderAlbumSnapshot = shown {
        // The caller's query is always replaced, so this window holds only unresolved runs and
        // keeps a restart flag apart from the main window's.
        val moved = bind(window.copy(runQuery = AlbumRunQuery.Unresolved))
        unresolvedWindow = moved.first
        unresolvedRestarted = moved.second
    }

}

data class AlbumRecordMutationContext(
    val riderRoot: File,
    val record: AlbumRecord,
)

interface RiderAlbumRepositoryFactory {
    fun create(): RiderAlbumRepository
}
