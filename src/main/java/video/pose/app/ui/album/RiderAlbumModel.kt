/*
 * Keeps the rider's album screen state in one StateFlow, built from repository pages, this phone's
 * hidden list, the camera filter and the expanded item. Work runs on a child scope, and each
 * change takes the gate mutex, edits the fields and calls publish to rebuild the screen. top loads
 * the first page and rereads the hidden list when the phone changes, take folds a page into the
 * fields, and older appends the next window. refresh avoids running twice at once by reusing the
 * running job, and open resolves a listed run into a replay outside the lock.
 */
package video.pose.app.ui.album

import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.album.AlbumOpen
import video.pose.app.album.AlbumPreferences
import video.pose.app.album.AlbumReplaySelection
import video.pose.app.ui.PhoneNames
import video.pose.core.album.AlbumCameraFilter
import video.pose.core.album.AlbumHidden
import video.pose.core.album.AlbumItemKey
import video.pose.core.album.AlbumListItem
import video.pose.core.album.AlbumListView
import video.pose.core.album.AlbumTab
import video.pose.core.album.AlbumWindow
import video.pose.core.album.CameraRecordingItem
import video.pose.core.album.RiderAlbumRepository
import video.pose.core.album.RiderAlbumSnapshot
import video.pose.core.album.RiderRunItem
import video.pose.core.album.albumListView
import video.pose.core.media.IndexedPlaybackSelection

/**
 * Drives the rider's own-recordings album: the repository window, this phone's
 * hidden list, the unresolved items, the camera filter, and the open item.
 */
class RiderAlbumModel(
    private val repository: RiderAlbumRepository,
    val preferences: AlbumPreferences,
    private val activeExchange: suspend (String) -> String?,
    private val names: suspend () -> Map<String, String> = { emptyMap() },
    private val savedName: (String) -> String? = { null },
    parent: CoroutineScope,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
    private val today: (ZoneId) -> LocalDate = { LocalDate.now(it) },
) {
  // The SupervisorJob is a child of the parent's Job, so cancelling the parent cancels this work,
  // but one failed launch does not cancel the others.
  private val scope = CoroutineScope(
      SupervisorJob(parent.coroutineContext[Job]) + dispatcher)
  // Guards the album fields below; the Mutex is not reentrant, so nothing called while holding it
  // may call top, change or open.
  private val gate = Mutex()

  private var self: String? = null
  private var hidden: AlbumHidden? = null
  private var showingHidden = false
  private var expanded: AlbumItemKey? = null
  // The running refresh job, read and written only inside synchronized(this).
  private var walk: Job? = null

  // Volatile because name reads it without taking the gate.
  @Volatile
  private var known: Map<String, String> = emptyMap()

  // Tries the saved name first, then the names read in top, and skips blank values; only when both
  // are missing does it use PhoneNames.of.
  fun name(deviceId: String): String {
    val own = savedName(deviceId)?.takeIf { it.isNotBlank() }
    if (own != null) return own
    val seen = known[deviceId]?.takeIf { it.isNotBlank() }
    if (seen != null) return seen
    return PhoneNames.of(deviceId)
  }

  private val shown = MutableStateFlow(LOADING)
  val state: StateFlow<AlbumScreenState> = shown.asStateFlow()

  private var items: List<RiderRunItem> = emptyList()

  private var unresolved: List<RiderRunItem> = emptyList()

  // True while more pages may follow; it becomes false whenever no phone is known, even if the
  // page says more.
  private var more = true

  // Window for older; null once more is false, which makes older do nothing.
  private var next: AlbumWindow? = null

  private var filter: AlbumCameraFilter = AlbumCameraFilter.All

  // Set by the first take; until then the published state shows loading and reopen loads the first
  // page itself.
  private var loaded = false

  // Shows the repository's current first page at once, then waits for a refresh, which loads the
  // first page again.
  fun opened(): Job = scope.launch {
    top()
    refresh().join()
  }

  // Calls made during a refresh get back the same job, so two refreshes never run at once.
  fun refresh(): Job = synchronized(this) {
    val current = walk
    if (current != null && current.isActive) return@synchronized current
    scope.launch {
      try {
        repository.refresh()
      } catch (cancelled: CancellationException) {
        throw cancelled
      } catch (failed: Exception) {
        // a failed refresh still shows what the repository already has
      }
      top()
    }.also { walk = it }
  }

  fun older(): Job = scope.launch {
    gate.withLock {
      val window = next ?: return@withLock
      val page = repository.show(window)
      // Appends only for a true continuation; a restarted page or one with no after cursor
      // replaces the list.
      take(page, append = !page.restarted && page.window.after != null)
    }
  }

  fun filter(choice: AlbumCameraFilter): Job = change {
    filter = choice
  }

  fun showHidden(show: Boolean): Job = change {
    showingHidden = show
    expanded = null
  }

  // Toggles: choosing the expanded key again collapses it.
  fun more(key: AlbumItemKey): Job = change {
    expanded = if (expanded == key) null else key
  }

  fun hide(item: AlbumListItem): Job = scope.launch {
    gate.withLock {
      val run = item.key as? AlbumItemKey.Run ?: return@withLock
      val current = hidden ?: return@withLock
      // The run must be listed and found by find; returns early when it is not.
      val next = current.hide(find(run) ?: return@withLock)
      // An unchanged hidden list means the run was already hidden, so nothing is stored.
      if (next == current) return@withLock
      // The in-memory list changes only after the preference write succeeds, so memory and storage
      // stay in step.
      if (!stored { preferences.hide(run) }) return@withLock
      hidden = next
      expanded = null
      publish()
    }
  }

  fun unhide(key: AlbumItemKey): Job = scope.launch {
    gate.withLock {
      val run = key as? AlbumItemKey.Run ?: return@withLock
      val current = hidden ?: return@withLock
      if (!current.isHidden(run)) return@withLock
      if (!stored { preferences.unhide(run) }) return@withLock
      hidden = current.unhide(run)
      expanded = null
      publish()
    }
  }

  suspend fun open(key: AlbumItemKey, cameraId: String?): AlbumOpen = withContext(dispatcher) {
    // Only self and the item are read under the lock; the lookup after it may suspend in
    // activeExchange without holding the gate.
    val (me, item) = gate.withLock { self to (key as? AlbumItemKey.Run)?.let(::find) }
    if (me == null || item == null) return@withContext AlbumOpen.Details(AlbumOpen.Reason.NOT_LISTED)
    val opened: AlbumOpen = try {
      AlbumReplaySelection.of(me, item, cameraId.orEmpty(), activeExchange)
    } catch (cancelled: CancellationException) {
      throw cancelled
    } catch (failed: Exception) {
      AlbumOpen.Details(AlbumOpen.Reason.PAIRING_UNKNOWN)
    }
    if (opened == AlbumOpen.CheckAgain) {
      // The listing may be out of date; walk again. This does not wait, and no-ops while a walk runs.
      refresh()
    }
    if (opened is AlbumOpen.Details && opened.reason == AlbumOpen.Reason.PAIRING_ENDED) {
      // This phone is no longer paired; reload the first page to find what belongs to it now.
      top()
    }
    opened
  }

  /**
   * Finds the run with these ids, loading the first page if nothing has loaded yet, and opens it
   * with the given camera. Null when the run is not listed or does not open as a replay.
   */
  internal suspend fun reopen(sessionId: String, runId: String, cameraId: String?): IndexedPlaybackSelection? =
      withContext(dispatcher) {
        // The loaded flag is read under the gate, but the top call comes after the lock is
        // released, because top takes the gate itself.
        if (!gate.withLock { loaded }) top()
        val item = gate.withLock {
          (items + unresolved).firstOrNull { it.id.sessionId == sessionId && it.id.runId == runId }
        } ?: return@withContext null
        (open(item.key, cameraId) as? AlbumOpen.Replay)?.selection
      }

  // Runs block and then publish under the gate, so the screen never shows a half-applied change.
  private fun change(block: () -> Unit): Job = scope.launch { gate.withLock { block(); publish() } }

  // Prefers the copy in the unresolved list flagged unresolved; otherwise the last match in items
  // wins, so the latest appended copy is used for a key seen twice.
  private fun find(key: AlbumItemKey.Run): RiderRunItem? =
      unresolved.find { it.key == key && it.unresolved }
          ?: items.findLast { it.key == key }

  // Turns a failed write into false but lets cancellation through.
  private suspend fun stored(write: suspend () -> Unit): Boolean = try {
    write()
    true
  } catch (cancelled: CancellationException) {
    throw cancelled
  } catch (failed: Exception) {
    false
  }

  // Always asks for the first WINDOW items with no cursor.
  private suspend fun top() = gate.withLock {
    val page = repository.show(AlbumWindow(limit = WINDOW))
    // A pairing that could not be read keeps the hidden list it already had, but a first page under
    // a different phone must not keep the last one's hidden list.
    var fresh = false
    try {
      if (page.self != self || hidden == null) {
        hidden = page.self?.let { preferences.hidden(it) }
        fresh = true
      }
      known = names()
    } catch (cancelled: CancellationException) {
      throw cancelled
    } catch (failed: Exception) {
      // On failure, known keeps its old value. The hidden list is dropped only when the phone
      // changed and its new list was not read.
      if (page.self != self && !fresh) hidden = null
    }
    // A first page always replaces the items rather than appending.
    take(page, append = false)
  }

  private fun take(page: RiderAlbumSnapshot, append: Boolean) {
    // A new phone, or none, resets the filter, the hidden view and the expanded item, since they
    // belonged to the last phone.
    if (page.self != self) {
      self = page.self
      filter = AlbumCameraFilter.All
      showingHidden = false
      expanded = null
    }
    items = if (append) items + page.album.items else page.album.items
    unresolved = page.unresolved.items
    // For example, a page with self null and more true gives more false and next null.
    more = page.self != null && page.more
    next = page.next.takeIf { more }
    loaded = true
    publish()
  }

  private fun publish() {
    val zone = zone()
    val me = self
    // With no phone known, the album shows NOTHING whatever the items hold.
    val mine = if (me == null) {
      NOTHING
    } else {
      // The last argument is true only while more pages remain and one camera is filtered.
      albumListView(
          items,
          hidden ?: AlbumHidden.none(me),
          filter,
          zone,
          today(zone),
          showingHidden,
          unresolved,
          more,
          more && filter is AlbumCameraFilter.Camera,
      )
    }
    // An item that leaves the view takes an open details screen with it.
    val current = expanded?.takeIf { key ->
      mine.matches.any { it.key == key } || mine.cameraUnknown.any { it.key == key }
    }
    // Only the published copy drops the expanded key; the field keeps it, so the details come back
    // if the item comes back into view.
    shown.value = AlbumScreenState(
        AlbumTab.MY_RECORDINGS,
        mine,
        NO_CAMERA,
        zone,
        expanded = current,
        tabs = TABS,
        loading = !loaded,
    )
  }

  companion object {
    /**
     * Page size used by top for the first page.
     */
    const val WINDOW = 100
    private val TABS = listOf(AlbumTab.MY_RECORDINGS)
    private val NOTHING = AlbumListView<RiderRunItem>(
        emptyList(), emptyList(), AlbumCameraFilter.All, hiddenCount = 0, showingHidden = false)
    private val NO_CAMERA = AlbumListView<CameraRecordingItem>(
        emptyList(), emptyList(), AlbumCameraFilter.All, hiddenCount = 0, showingHidden = false)
    val LOADING = AlbumScreenState(
        AlbumTab.MY_RECORDINGS, NOTHING, NO_CAMERA, ZoneId.systemDefault(),
        tabs = TABS, loading = true)
    val EMPTY = AlbumScreenState(
        AlbumTab.MY_RECORDINGS, NOTHING, NO_CAMERA, ZoneId.systemDefault(), tabs = TABS)
  }
}
