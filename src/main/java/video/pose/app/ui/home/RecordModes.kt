package video.pose.app.ui.home

/**
 * The mode to show. A persisted choice wins; otherwise LOCAL when no
 * phone other than this one (and no browser) is listed and the last
 * started session used no camera besides this phone, MULTI in every
 * other case.
 *
 * [lastCameraIds] holds the camera ids of the last session started.
 */
fun recordModeOf(
    saved: String?,
    state: HomeState,
    lastCameraIds: Set<String> = emptySet(),
): RecordMode =
    RecordMode.of(saved)
        ?: if (state.phones.none { it.link != Link.SELF && !it.browser } &&
            (lastCameraIds - selfId(state)).isEmpty()
        ) {
            // With no self row, selfId is null and removes nothing, so any last camera id forces
            // MULTI. Example: lastCameraIds = {self id} leaves an empty set, so LOCAL is chosen
            // when no other phone is listed.
            RecordMode.LOCAL
        } else {
            RecordMode.MULTI
        }

/** The id of this phone's own row, or null when there is none. */
fun selfId(state: HomeState): String? = state.phones.firstOrNull { it.link == Link.SELF }?.id

/**
 * True once [state] must not flip modes: a capture run is stopping or
 * its Stop is waiting.
 */
fun modeSwitchLocked(state: HomeState): Boolean =
    stopping(state.button) || state.canStopWaiting

/** Selected non-self rows -- what must be unselected before recording here. */
fun othersSelected(state: HomeState): List<PhoneRow> =
    state.phones.filter { it.selected && it.link != Link.SELF }

/**
 * Which control the self row shows: END while stopping, RECORD_HERE when
 * this phone is free to record, NONE otherwise.
 */
fun localRec(state: HomeState, busy: Boolean): LocalRec =
    if (stopping(state.button)) {
        // Checked first, so END shows even when busy or when there is no self row.
        LocalRec.END
    } else {
        val self = state.phones.firstOrNull { it.link == Link.SELF }
        if (busy || self == null || !self.available ||
            state.headline is Face.Blocked || state.canStopWaiting
        ) {
            LocalRec.NONE
        } else if (state.local != null && !self.selected) {
            // A local session exists but this phone is not selected.
            LocalRec.NONE
        } else {
            LocalRec.RECORD_HERE
        }
    }

/**
 * "Record this phone": reports the other selected ids to [onReleasing],
 * picks [self] through [choose], then checks that the selection is exactly
 * this phone and that [awaitReady] succeeds before calling [begin].
 *
 * Returns whether the capture was started.
 */
@Suppress("ReturnCount") // one exit per gate
suspend fun recordHere(
    self: String,
    selected: () -> Set<String>,
    choose: suspend (String) -> Unit,
    awaitReady: suspend () -> Boolean,
    begin: suspend () -> Unit,
    onReleasing: (Set<String>) -> Unit = {},
): Boolean {
    // Computed before choose, so onReleasing gets the ids that were selected before this phone was
    // picked.
    val others = selected() - self
    if (others.isNotEmpty()) onReleasing(others)
    choose(self)
    // Only start when the selection is exactly this phone.
    if (selected() != setOf(self)) return false
    if (!awaitReady()) return false
    begin()
    return true
}

/**
 * Deselects every selected row except [self] through [toggle], after
 * reporting them to [onReleasing]. Returns whether every one of them
 * ended up deselected (true when there was nothing to release).
 */
@Suppress("ReturnCount") // one exit per gate
suspend fun releaseOthers(
    self: String?,
    selected: () -> Set<String>,
    toggle: suspend (String) -> Unit,
    onReleasing: (Set<String>) -> Unit = {},
): Boolean {
    // When self is null, every selected id counts as one to release.
    val others = selected() - setOfNotNull(self)
    // With nothing to release, onReleasing is not called.
    if (others.isEmpty()) return true
    onReleasing(others)
    // Loops over the snapshot taken above, while selected() is re-read on each pass because
    // earlier toggles may change it.
    for (id in others) {
        // Only ids still selected get a toggle.
        if (id !in selected()) continue
        toggle(id)
        // Stop at the first id that stays selected after its toggle.
        if (id in selected()) return false
    }
    return true
}

/** Whether the record button is in a stop, cancel or clear state. */
fun stopping(action: RecordAction): Boolean = action in setOf(
    RecordAction.STOP,
    RecordAction.STOP_AGAIN,
    RecordAction.CANCEL,
    RecordAction.CLEAR,
)
