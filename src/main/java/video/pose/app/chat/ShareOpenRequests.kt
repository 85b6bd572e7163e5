package video.pose.app.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Pending share-link offers waiting to be opened.
 *
 *  The three kinds (folder/run, demo clip, demo folder) are held SEPARATELY, each in its own flow.
 *  A new offer of any kind clears every earlier one, so at most one offer is pending at a time. */
object ShareOpenRequests {

    /** The FOLDER-or-RUN offer: a folder id, or a run token ([ShareTarget.Companion.runId]). Paired with
     *  [folderChannel] below; see [offerFolder]. */
    private val _folder = MutableStateFlow<String?>(null)
    val folder: StateFlow<String?> = _folder

    /** The channel that came with the latest folder offer, or null when none was given. */
    var folderChannel: String? = null
        private set

    /**
     * Demo-clip offer, emptied by any later offer of any kind.
     */
    private val _demo = MutableStateFlow<String?>(null)
    val demo: StateFlow<String?> = _demo

    /**
     * Demo-folder offer, emptied by any later offer of any kind.
     */
    private val _demoFolder = MutableStateFlow<String?>(null)
    val demoFolder: StateFlow<String?> = _demoFolder

    /** When the latest offer arrived; [fresh] compares against it so an old offer expires. */
    private var offeredAt: Long = 0L

    /** [channel] is stored in [folderChannel] alongside the offer. */
    fun offerFolder(id: String, channel: String? = null, now: Long = System.currentTimeMillis()) {
        // Clearing first keeps at most one offer pending, and resets folderChannel before the new
        // offer sets its own.
        clearAll()
        // Stamped by every kind, so fresh() times whichever offer is current. An offer at 1_000
        // stays fresh through now = 31_000.
        offeredAt = now
        // Set before the id is published, so a collector that sees the new id reads this offer's
        // channel rather than an older one.
        folderChannel = channel
        _folder.value = id
    }

    fun offerDemo(id: String, now: Long = System.currentTimeMillis()) {
        clearAll()
        offeredAt = now
        _demo.value = id
    }

    fun offerDemoFolder(id: String, now: Long = System.currentTimeMillis()) {
        clearAll()
        offeredAt = now
        _demoFolder.value = id
    }

    /** Clear only the folder/run offer, leaving the demo offers alone. */
    fun clearFolder() { _folder.value = null }

    /** Clear only the demo offer. */
    fun clearDemo() { _demo.value = null }

    /** Clear only the demo-folder offer. */
    fun clearDemoFolder() { _demoFolder.value = null }

    /** Clear every kind, including [folderChannel]; every new offer does this first. */
    fun clearAll() {
        _folder.value = null
        folderChannel = null
        _demo.value = null
        _demoFolder.value = null
    }

    /** True while the latest offer is at most [TTL_MS] old at [now]. */
    fun fresh(now: Long = System.currentTimeMillis()): Boolean = now - offeredAt <= TTL_MS

    /** How long an unconsumed offer stays actionable. */
    const val TTL_MS = 30_000L
}
