package video.pose.app.album

import kotlinx.coroutines.flow.MutableStateFlow

class OwnLocalAlbumNamespace(val deviceId: String) {

    init {
        require(deviceId.isNotBlank())
    }

    private val lock: Any = Any()
    private var generation: Long = 0L
    private var active: Boolean = false
    private val readers: HashSet<MutableStateFlow<Boolean>> = HashSet()

    private fun rotate(activateThis: Boolean) {
        val readersToFence = synchronized(lock) {
            // Generation and activation change together under the lock so
            // they are never observed independently.
            generation = Math.addExact(generation, 1L)
            active = activateThis
            readers.toList().also { readers.clear() }
        }
        // Fenced readers are signalled after leaving the lock.
        for (reader in readersToFence) reader.value = true
    }

    fun retire() = rotate(false)

    fun activate() = rotate(true)

    /**
     * Null while retired; the value is the ticket admit and hold compare.
     */
    internal fun capture(): Long? =
        synchronized(lock) { generation.takeIf { active } }

    internal fun <T> admit(
        ticket: Long,
        current: () -> Boolean,
        block: () -> T,
    ): T? = synchronized(lock) {
        // Every retire or activate bumps the generation, so an older ticket is refused even after
        // reactivation.
        if (!active || generation != ticket) return@synchronized null
        // The block runs while the lock is held; a failing check counts as false.
        if (runCatching(current).getOrDefault(false)) block() else null
    }

    /**
     * Null for a stale ticket, a false or failing check, or eight registered readers.
     */
    internal fun hold(
        ticket: Long,
        current: () -> Boolean,
        fenced: MutableStateFlow<Boolean>,
    ): AutoCloseable? = admit(ticket, current) {
        // Keep the set of live readers bounded.
        if (readers.size >= 8) return@admit null
        readers.add(fenced)
        // Closing after a rotation removes nothing; rotate already cleared the set.
        AutoCloseable {
            synchronized(lock) { readers.remove(fenced) }
        }
    }
}
