/*
 * Drives the player's share sheet and the page for exporting with drawings: each tapped ShareRow
 * is turned into a video share, a gallery save, a link share, a send to chat or the opening of
 * that page, and rows get progress text. When the original angle is not on the device, tapping
 * Share video or Download starts a download and records the row in pending and the clip and angle
 * in askedHere. A LaunchedEffect then runs that row once original arrives for the same key and
 * angle. A second effect drops the wait if the download fails or the player moves to another clip
 * or angle, and leaving the composition cancels a download this sheet started. The top-level
 * helpers decide which rows and targets apply from the clip's state, and rememberPlayerShareHost
 * builds the sharing and gallery helpers and clears their notices.
 */
package video.pose.app.ui.album

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import video.pose.app.album.AlbumClips
import video.pose.app.album.Clip
import video.pose.app.album.ClipKey
import video.pose.app.album.Copy
import video.pose.app.chat.ShareKind
import video.pose.app.chat.ShareTarget
import video.pose.app.ui.t

/** The share sheet of the player and the "export with drawings" page it can open. */
@Composable
fun PlayerShareSheets(c: PlayerShareCall) {
  val model = c.model
  val source = c.source
  val sharing = c.sharing
  val gallery = c.gallery
  val context = c.context
  val sheetOpen = c.sheetOpen
  val setSheet = c.setSheet
  val onSendToTalk = c.onSendToTalk
  val onNotice = c.onNotice
  val demosRow = c.demosRow
  val csvRow = c.csvRow
  val onBack = c.onBack
  val env = PlayerShareEnv(source, model, sharing, gallery, context, c.framed, c.trimmed)
  val rows = model.rows
  // Does nothing unless the model has a talkRun and a send callback was given; the lambda is
  // rebuilt only when model, onSendToTalk or onNotice changes.
  val onTalk: () -> Unit =
    remember(model, onSendToTalk, onNotice) {
      {
        val talkRun = model.talkRun
        if (talkRun != null && onSendToTalk != null) onSendToTalk(talkRun, model.camera) { onNotice(it) }
      }
    }

  /** The row that waits for the original to be downloaded. */
  var pending by remember { mutableStateOf<ShareRow?>(null) }
  /** Whether the "export with drawings" page is open. */
  var page by remember { mutableStateOf(false) }
  /** The clip and angle whose original was asked for from here. */
  var askedHere by remember { mutableStateOf<Pair<ClipKey, String>?>(null) }
  val export by BackgroundExports.state.collectAsStateWithLifecycle()
  val original = env.originalAngle

  /** Stops waiting for the download that was asked for and cancels it. */
  fun giveUp() {
    // Only the download this sheet asked for is cancelled, using the key and camera saved when it
    // was requested.
    askedHere?.let { (key, camera) -> env.source.cancelPending(key, camera) }
    askedHere = null
    pending = null
  }

  // A busy helper disables its row, except the pending row, which stays tappable so the user can
  // cancel the download.
  fun enabled(row: ShareRow): Boolean =
    when (row) {
      ShareRow.SHARE_VIDEO -> !env.sharing.busy || pending == row
      ShareRow.DOWNLOAD -> !env.gallery.busy || pending == row
      else -> true
    }

  // The percentage uses integer division: 3 of 12 parts gives 3 * 100 / 12 = 25. When totalParts
  // is null or 0, the takeIf drops it and the generic text is shown, so the division never sees
  // zero.
  fun detail(row: ShareRow): String? =
    if (pending == row) {
      (env.shownCopy as? Copy.Downloading)
        ?.takeIf { (it.totalParts ?: 0) > 0 }
        ?.let {
          t(
            "Downloading {p}% \u00b7 tap to cancel",
            "下载中 {p}% · 点按取消",
            "p" to it.doneParts * 100 / it.totalParts!!,
          )
        }
        ?: t("Downloading the original\u2026 \u00b7 tap to cancel", "正在下载原片… · 点按取消")
    } else if (row == ShareRow.SHARE_VIDEO && env.sharing.busy) {
      t("Preparing\u2026 \u00b7 tap to cancel", "准备中… · 点按取消")
    } else if (row == ShareRow.DOWNLOAD && env.gallery.busy) {
      t("Saving\u2026", "保存中…")
    } else {
      null
    }

  // The checks run in order: tapping the pending row cancels it, tapping a busy Share video
  // cancels that share, and a missing original starts a download. The sheet closes only after none
  // of these apply.
  fun run(row: ShareRow) {
    if (pending == row) {
      giveUp()
      return
    }
    if (row == ShareRow.SHARE_VIDEO && env.sharing.busy) {
      env.sharing.cancel()
      return
    }
    // If the original is missing and cannot be fetched from elsewhere, the tap does nothing.
    if ((row == ShareRow.SHARE_VIDEO || row == ShareRow.DOWNLOAD) && original == null) {
      // The original is not on this device yet: download it first, the effect below finishes the row.
      if (env.remoteOriginal) {
        pending = row
        askedHere = env.key to env.playingCamera
        env.source.download(env.key, env.playingCamera)
      }
      return
    }
    // Opening the drawings page needs no local original; the page closes the sheet and acts later
    // through start.
    if (row == ShareRow.WITH_DRAWINGS) {
      setSheet(false)
      page = true
      return
    }
    setSheet(false)
    when (row) {
      ShareRow.SHARE_VIDEO ->
        if (original != null) {
          val (clip, camera) = original
          env.sharing.share(clip, camera, null, true)
        }
      ShareRow.DOWNLOAD ->
        if (original != null) {
          val (clip, camera) = original
          env.gallery.save(clip, camera, true)
        }
      ShareRow.SHARE_LINK -> env.linkTarget?.let { env.onShareLink?.invoke(it) }
      ShareRow.SEND_TO_CHAT -> onTalk()
      ShareRow.WITH_DRAWINGS -> {}
    }
  }

  // The page closes first, then nothing happens if the original has gone. A null read request and
  // an export already running each produce a notice instead.
  fun start() {
    page = false
    val angle = original ?: return
    val request = env.source.captureOwnLocalRead(angle.first, angle.second)
    if (request == null) {
      onNotice(t("Could not export.", "无法导出。"))
      return
    }
    val title = angle.first.title.ifBlank { t("Video", "视频") }
    if (!BackgroundExports.start(env.context, ExportJob(title) { env.source.prepareOwnLocalShare(request) })) {
      onNotice(t("An export is already running.", "已有导出在进行。"))
    }
  }

  // Once the original that a row waits for is here, the row runs.
  LaunchedEffect(original, pending) {
    val row = pending ?: return@LaunchedEffect
    val angle = original ?: return@LaunchedEffect
    val asked = askedHere ?: return@LaunchedEffect
    // The row runs only for the clip and angle asked for from here, so an original that arrives
    // through another path does not trigger a share or save.
    if (asked.first != env.key || asked.second != angle.second) return@LaunchedEffect
    // The wait is cleared before acting so the effect cannot run the same row twice.
    pending = null
    askedHere = null
    setSheet(false)
    if (row == ShareRow.SHARE_VIDEO) {
      env.sharing.share(angle.first, angle.second, null, true)
    } else {
      env.gallery.save(angle.first, angle.second, true)
    }
  }
  // The download failed, or the player moved to another clip or angle.
  LaunchedEffect(env.key, env.playingCamera, env.shownCopy is Copy.Unavailable) {
    val waiting = askedHere ?: return@LaunchedEffect
    if (waiting.first == env.key && waiting.second == env.playingCamera) {
      if (env.shownCopy is Copy.Unavailable) {
        askedHere = null
        pending = null
        onNotice(t("Could not download the original.", "无法下载原片。"))
      }
    } else {
      giveUp()
    }
  }
  DisposableEffect(Unit) {
    onDispose {
      // Leaving the composition while waiting cancels the download so it does not continue without
      // a row to finish.
      if (askedHere != null && pending != null) giveUp()
    }
  }

  if (sheetOpen) {
    // With no rows to show, the sheet closes itself right away instead of opening empty.
    if (rows.isEmpty() && demosRow == null && csvRow == null) {
      LaunchedEffect(Unit) { setSheet(false) }
    } else {
      ShareExportSheet(
        rows,
        ::enabled,
        ::run,
        onBack,
        { setSheet(false) },
        original?.first?.angles?.size ?: 0,
        {
          setSheet(false)
          if (original != null) {
            // Only the clip is taken from the pair, and it is saved as a one-item list without a
            // camera.
            val (clip) = original
            env.gallery.save(listOf(clip), true)
          }
        },
        demosRow,
        csvRow,
        ::detail,
        export,
        { BackgroundExports.cancel(env.context) },
      )
    }
  }

  if (page) {
    ExportWithDrawingsPage(
      listOf(
        t("The picture as shown (crop, rotation)", "当前画面（含裁剪、旋转）"),
        if (env.trimmed) t("Range: the trimmed part", "范围：剪辑后的区间")
        else t("Range: the whole video", "范围：整段视频"),
      ),
      ::start,
      {
        // Back returns from the page to the share sheet, while dismissing just closes the page.
        page = false
        setSheet(true)
      },
      { page = false },
    )
  }
}

/** Whether the original has to be downloaded to this device before it can be shared or saved. */
fun remoteOriginalAsk(original: Pair<Clip, String>?, clip: Clip?, isDemo: Boolean, camera: String, copy: Copy?): Boolean {
  // True only when there is no local original, the clip is a finished non-demo clip that is not
  // being imported, a camera is chosen and its copy is None or Downloading.
  return original == null && clip != null && !isDemo && !clip.recording && clip.importing == null &&
    camera.isNotEmpty() &&
    (copy is Copy.None || copy is Copy.Downloading)
}

fun playerShareRows(link: Boolean, local: Boolean, remote: Boolean, talk: Boolean): List<ShareRow> {
  // Video rows appear when the clip is local or remote, and saving to the gallery also needs
  // gallerySaveSupported.
  return shareExportRows(link, local || remote, (local || remote) && gallerySaveSupported(), talk, local)
}

fun shareLinkTarget(hasSender: Boolean, clip: Clip?, isDemo: Boolean, idle: Boolean, key: ClipKey): ShareTarget? {
  return if (hasSender && clip != null && !clip.recording && clip.importing == null && idle) {
    // A demo link encodes only the sessionId, and a run link uses both sessionId and runId.
    if (isDemo) ShareTarget(ShareKind.DEMO, ShareTarget.encodeId(key.sessionId))
    else ShareTarget(ShareKind.RUN, ShareTarget.runId(key.sessionId, key.runId))
  } else {
    null
  }
}

fun talkShareRun(hasTalk: Boolean, clip: Clip?, isDemo: Boolean, idle: Boolean, camera: String): Clip? {
  // Clips with a callSpanId cannot be sent to chat, as well as demos, recordings, imports and
  // clips with no camera.
  return clip?.takeIf {
    hasTalk && !isDemo && !it.recording && it.importing == null && it.callSpanId == null && idle &&
      camera.isNotEmpty()
  }
}

@Composable
fun rememberPlayerShareHost(
  source: AlbumClips,
  start: ((Intent) -> Unit)?,
  actions: ClipActionScope?,
): PlayerShareHost {
  val sharing = rememberClipSharing(source, start, actions)
  val gallery = rememberClipGallery(source, actions)
  // Notices clear themselves after a few seconds.
  LaunchedEffect(sharing.notice) {
    if (sharing.notice != null) {
      delay(3000L)
      sharing.clearNotice()
    }
  }
  LaunchedEffect(gallery.notice) {
    if (gallery.notice != null) {
      delay(3000L)
      gallery.clearNotice()
    }
  }
  // A new host is built only when the sharing or gallery instance changes.
  return remember(sharing, gallery) { PlayerShareHost(sharing, gallery) }
}
