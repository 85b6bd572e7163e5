package video.pose.app.ui.home

internal class CameraAutoSelect {
    private val seen = HashSet<String>()
    private val declined = HashSet<String>()
    private val tapped = HashSet<String>()

    fun tapped(id: String, wasSelected: Boolean) {
        // Unselecting a phone declines it; selecting it again clears that.
        seen += id
        tapped += id
        if (wasSelected) declined += id else declined -= id
    }

    fun touched(id: String): Boolean = id in tapped

    fun retry(ids: Collection<String>) {
        seen -= ids.toSet()
    }

    fun take(state: HomeState, mode: RecordMode, idle: Boolean): List<String> {
        val listed = state.phones.mapTo(HashSet()) { it.id }
        // Forget phones that left the list, so one that reappears can be auto-selected again.
        seen.retainAll(listed)

        val cameras = state.phones.filter { it.link != Link.SELF && !it.browser }
        // An unselected phone awaiting upload becomes eligible for auto-selection again.
        cameras.filter { it.awaitingUpload && !it.selected }.forEach { seen -= it.id }
        cameras.filter { it.selected }.forEach { seen += it.id }

        if (mode == RecordMode.MULTI && idle && state.headline !is Face.Blocked) {
            val joined = cameras
                .filter { it.available && it.recentlyActive && it.id !in seen && it.id !in declined }
                .map { it.id }
            // Each phone is returned once until something clears it from seen.
            seen += joined
            return joined
        }
        return emptyList()
    }
}

/**
 * Whether auto-selection may run now: the state is readable, nothing is busy,
 * unresolved or outstanding, and no stop is in progress or awaited.
 */
internal fun autoSelectIdle(
    state: HomeState,
    runUnresolved: Boolean,
    outstanding: Boolean,
    readable: Boolean,
    busy: Boolean,
): Boolean = readable && !busy && !runUnresolved && !outstanding &&
    !stopping(state.button) && !state.canStopWaiting
