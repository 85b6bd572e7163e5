package video.pose.app.calls

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import io.agora.rtc2.Constants
import io.agora.rtc2.IRtcEngineEventHandler
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * [CallProcessEngine] over an Agora RTC call: one channel for the whole call, remote participants tracked from the
 * engine's callbacks, plus the captions bot whose stream messages are passed on as captions.
 */
class AgoraCallEngine

/**
 * [open] builds the engine port; production uses [SdkPort], tests can hand in a fake.
 */
constructor(
    private val context: Context,
    private val open: (Context, String, Int?, IRtcEngineEventHandler) -> RtcPort = { c, appId, area, h ->
        SdkPort(c, appId, area, h)
    },
) : CallProcessEngine {
    private var engine: RtcPort? = null

    /** Last time [logLevels] wrote a line. */
    private var lastStatLog = 0L
    private val debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    private var listener: CallProcessEngine.Listener? = null

    /** Whether the front camera is the one in use, as set by [setCamera] and [switchCamera]. */
    @Volatile private var frontNow = true

    private var myUid = 0

    /** Per-uid audio with presence ([RemoteAudio.gone]). Timer callbacks act on it while holding its monitor. */
    private val remote = LinkedHashMap<Int, RemoteAudio>()
    /** Remote video per uid, as reported to the listener. */
    private val videos = LinkedHashMap<Int, RemoteVideo>()

    /** Uid of our own screen-share connection, 0 when not sharing. */
    private var screenUid = 0
    /** Uids whose video we are subscribed to; [setVideoBudget] diffs against it. */
    private var subscribed = emptySet<Int>()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Runs the [PeerStall] timers and the delayed forgetting of departed peers. Callbacks scheduled here act
     * under `remote`.
     */
    private val timer by lazy {
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "peer-stall").apply { isDaemon = true } }
    }
    // Timer tasks run on the timer thread but take the `remote` monitor, the same one engine
    // callbacks hold around `stall`, so stall state is never touched from two threads at once. The
    // returned canceller does not interrupt a task already running.
    private val stall = PeerStall(STALL_MS, { ms, task ->
        val f = timer.schedule(Runnable { synchronized(remote) { task() } }, ms, TimeUnit.MILLISECONDS)
        PeerStall.Cancel { f.cancel(false) }
    }) { uid, stalled -> markStalled(uid, stalled) }

    private val handler = object : IRtcEngineEventHandler() {
        /** Orientation of the last encoded camera frame; null until one is seen. */
        private var shape: Boolean? = null

        override fun onRemoteAudioStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
            if (!visible(uid)) return
            // 1: decoding; 2: frozen by network congestion; 0: anything else.
            synchronized(remote) { stall.audio(uid, when {
                state == 2 -> 1
                state == 3 && reason == 1 -> 2
                else -> 0
            }) }
        }

        // txQuality equal to QUALITY_DOWN counts as the peer's network being down.
        override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {
            // uid 0 is the local user.
            if (uid != 0 && visible(uid)) synchronized(remote) { stall.network(uid, txQuality == QUALITY_DOWN) }
        }

        override fun onConnectionStateChanged(state: Int, reason: Int) {
            listener?.onConnection(connectionOf(state) ?: return)
        }

        override fun onUserJoined(uid: Int, elapsed: Int) {
            if (!visible(uid)) return
            // A present peer keeps its state; a new or departed one starts afresh.
            synchronized(remote) {
                val joined = remote[uid]
                // A stalled peer (gone = 3) also counts as not present here and gets a fresh entry.
                if (joined == null || joined.gone != 0) {
                    remote[uid] = RemoteAudio(uid, speaking = false, muted = false)
                    report()
                }
            }
        }

        override fun onUserOffline(uid: Int, reason: Int) {
            // gone: 1 for a quit (reason 0), 2 for a drop.
            val gone = synchronized(remote) { stall.forget(uid); if (reason == 0) 1 else 2 }
            synchronized(remote) { remote[uid]?.let { remote[uid] = it.copy(speaking = false, gone = gone); report() } }
            // Forget the peer later, unless it came back (or left again differently) in the meantime.
            timer.schedule(Runnable {
                synchronized(remote) {
                    if (remote[uid]?.gone == gone) { remote.remove(uid); report() }
                }
            }, if (gone == 1) FORGET_QUIT_MS else FORGET_DROPPED_MS, TimeUnit.MILLISECONDS)
            videoDimensions.remove(uid)
            if (videos.remove(uid) != null) reportVideo()
        }

        override fun onUserMuteAudio(uid: Int, muted: Boolean) = update(uid) { it.copy(muted = muted) }

        override fun onAudioVolumeIndication(speakers: Array<IRtcEngineEventHandler.AudioVolumeInfo>?, totalVolume: Int) {
            synchronized(remote) {
                logLevels(speakers)
                // Only peers at or above `SPEAK_VOLUME` count as speaking.
                val loud = (speakers ?: emptyArray()).filter { it.volume >= SPEAK_VOLUME }.map { it.uid }.toSet()
                var changed = false
                // Iterates over a copy, so entries can be replaced inside the loop.
                for ((uid, r) in remote.entries.toList()) {
                    val s = loud.contains(uid)
                    if (r.speaking != s) { remote[uid] = r.copy(speaking = s); changed = true }
                }
                if (changed) report()
            }
        }

        /** Only the caption bot's messages, up to 16 KiB each, reach the listener. */
        override fun onStreamMessage(uid: Int, streamId: Int, data: ByteArray?) {
            // 0 means no caption bot is set, so nothing passes.
            if (captionBot == 0 || uid != captionBot) return
            if (data == null || data.size > 16_384) return
            listener?.onCaption(data)
        }

        override fun onVideoSizeChanged(sourceType: Constants.VideoSourceType?, uid: Int, width: Int, height: Int, rotation: Int) {
            // Dimensions are remembered even before a tile exists, so a later tile starts with the right size.
            if (!videoVisible(uid) || width <= 0 || height <= 0) return
            // A rotated frame swaps sides: 640x480 at rotation 90 is stored as 480x640.
            val (w, h) = if (rotation % 180 != 0) height to width else width to height
            videoDimensions[uid] = w to h
            val cur = videos[uid] ?: return
            val next = cur.copy(width = w, height = h)
            if (next != cur) { videos[uid] = next; reportVideo() }
        }

        override fun onRemoteVideoStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
            if (!videoVisible(uid)) return
            // 1: decoding; 2: frozen by network congestion; 0: anything else.
            if (visible(uid)) synchronized(remote) { stall.video(uid, when {
                state == 2 -> 1
                state == 3 && reason == 1 -> 2
                else -> 0
            }) }
            // Stopped (0) or failed (4): dropped when the peer muted (5) or went offline (7), otherwise kept inactive.
            val next = when (state) {
                0, 4 ->
                    if (reason == 5 || reason == 7) null
                    else videos[uid]?.copy(decoding = false)
                else -> (videos[uid] ?: describedVideo(uid)).copy(decoding = state == 2)
            }
            // Covers both removal and replacement; when there is no tile and none is wanted,
            // nothing is reported.
            if (videos[uid] != next) { if (next == null) videos.remove(uid) else videos[uid] = next; reportVideo() }
        }

        override fun onUserMuteVideo(uid: Int, muted: Boolean) {
            if (!videoVisible(uid)) return
            if (muted) {
                // Dimensions are forgotten too, so a tile created after unmute starts at 0x0 until
                // the next size report.
                videoDimensions.remove(uid)
                if (videos.remove(uid) != null) reportVideo()
            } else if (uid !in videos) {
                videos[uid] = describedVideo(uid)
                reportVideo()
            }
        }

        /** 0: stopped, 1: recording, 3: failed. */
        override fun onLocalAudioStateChanged(state: Int, reason: Int) {
            when (state) {
                0 -> listener?.onCapture(Capability.MIC, "off")
                1 -> listener?.onCapture(Capability.MIC, "on")
                3 -> listener?.onCapture(Capability.MIC, "off", failed = true)
            }
        }

        /** Reports the camera's orientation from the encoded frame size whenever it changes. */
        override fun onLocalVideoStats(source: Constants.VideoSourceType?, stats: IRtcEngineEventHandler.LocalVideoStats?) {
            if (source != Constants.VideoSourceType.VIDEO_SOURCE_CAMERA_PRIMARY || stats == null) return
            val w = stats.encodedFrameWidth
            val h = stats.encodedFrameHeight
            if (w <= 0 || h <= 0) return
            val portrait = h > w
            if (portrait != shape) {
                shape = portrait
                Log.i(TAG, "localVideo capture=${stats.captureFrameWidth}x${stats.captureFrameHeight} encoded=${w}x$h portrait=$portrait")
                listener?.onCameraShape(portrait)
            }
        }

        /** 0: stopped, 1: capturing, 2: encoding, 3: failed. */
        override fun onLocalVideoStateChanged(sourceType: Constants.VideoSourceType?, state: Int, reason: Int) {
            val source = when (sourceType) {
                Constants.VideoSourceType.VIDEO_SOURCE_CAMERA_PRIMARY -> Capability.CAMERA
                Constants.VideoSourceType.VIDEO_SOURCE_SCREEN_PRIMARY -> Capability.SCREEN
                else -> return
            }
            when (state) {
                0 -> {
                    // Clearing the shape makes the next encoded frame report orientation again,
                    // even if it is unchanged.
                    if (source == Capability.CAMERA) shape = null
                    // A camera stop during a reopen is part of the handoff, not the camera going off.
                    if (source == Capability.CAMERA && reopening) return
                    listener?.onCapture(source, "off")
                }
                1, 2 -> {
                    // Zoom is reset only when capture starts (1), not again when encoding begins
                    // (2).
                    if (source == Capability.CAMERA) { reopening = false; if (state == 1) engine?.resetZoom() }
                    listener?.onCapture(source, "on")
                }
                3 -> {
                    if (source == Capability.CAMERA) reopening = false
                    listener?.onCapture(source, "off", failed = true)
                }
            }
        }

        override fun onTokenPrivilegeWillExpire(token: String?) { listener?.onNotice(NOTICE_TOKEN_EXPIRING) }

        override fun onRequestToken() { listener?.onNotice(NOTICE_TOKEN_EXPIRING) }
    }

    /** Callbacks of the screen-share connection. */
    private val screenHandler = object : IRtcEngineEventHandler() {
        override fun onTokenPrivilegeWillExpire(token: String?) { listener?.onNotice(NOTICE_SCREEN_TOKEN_EXPIRING) }
        override fun onRequestToken() { listener?.onNotice(NOTICE_SCREEN_TOKEN_EXPIRING) }
        // A failed screen connection (state 5) ends the share.
        override fun onConnectionStateChanged(state: Int, reason: Int) {
            // State 5 is the same state [connectionOf] names "failed".
            if (state == 5) listener?.onCapture(Capability.SCREEN, "off", failed = true)
        }
    }

    /** Set while a camera reopen is in flight; [reopenBound] reports the camera as failed if it never comes back. */
    @Volatile internal var reopening = false
    // Runs on the main thread. Any camera start (1, 2) or failure (3) clears `reopening` first and
    // turns this into a no-op.
    private val reopenBound = Runnable { if (reopening) { reopening = false; listener?.onCapture(Capability.CAMERA, "off", failed = true) } }

    /** Last known video size per uid, kept even while no tile exists for it. */
    private val videoDimensions = LinkedHashMap<Int, Pair<Int, Int>>()

    private fun describedVideo(uid: Int): RemoteVideo {
        val (w, h) = videoDimensions[uid] ?: return RemoteVideo(uid, decoding = false, width = 0, height = 0)
        return RemoteVideo(uid, decoding = false, width = w, height = h)
    }

    /** Marks a present peer as stalled (gone = 3) or clears the mark. */
    private fun markStalled(uid: Int, stalled: Boolean) {
        val e = remote[uid] ?: return
        // Only present (0) or stalled (3) peers change here.
        if (e.gone != 0 && e.gone != 3) return // a peer that has left stays left
        val next = e.copy(gone = if (stalled) 3 else 0)
        if (next != e) { remote[uid] = next; report() }
    }

    /** Debug builds only: logs each remote peer's level at most once a second. */
    private fun logLevels(speakers: Array<IRtcEngineEventHandler.AudioVolumeInfo>?) {
        if (!debuggable) return
        val now = SystemClock.elapsedRealtime()
        // Throttled to one line per second of elapsed realtime.
        if (now - lastStatLog < 1_000) return
        lastStatLog = now
        // Peers are logged by position in `remote`, not by uid.
        val levels = remote.keys.mapIndexed { i, uid -> "r$i=" + (speakers?.firstOrNull { it.uid == uid }?.volume ?: 0) }
        Log.i(TAG, "remote-audio " + levels.joinToString(" ").ifEmpty { "none" })
    }

    private fun update(uid: Int, edit: (RemoteAudio) -> RemoteAudio) {
        if (!visible(uid)) return
        synchronized(remote) {
            // An unknown but visible uid gets an entry, so a mute can arrive before the join.
            val cur = remote[uid] ?: RemoteAudio(uid, speaking = false, muted = false)
            val next = edit(cur)
            if (remote[uid] != next) { remote[uid] = next; report() }
        }
    }

    private fun report() { listener?.onRemote(remote.values.toList()) }
    private fun reportVideo() { listener?.onRemoteVideo(videos.values.toList()) }

    /** Remote participants: not ourselves, and below the screen and bot uid ranges. */
    private fun visible(uid: Int) = uid in 1..<SCREEN_UID_FLOOR && uid != myUid

    /** Video sources: anything below the bot range except ourselves and our own screen share. */
    private fun videoVisible(uid: Int) = uid in 1..<BOT_UID_FLOOR && uid != myUid && uid != screenUid

    override fun join(grant: CallGrant, mic: Boolean, listener: CallProcessEngine.Listener) {
        this.listener = listener
        // A non-numeric user id throws before any engine is opened.
        myUid = grant.user.toIntOrNull() ?: throw IllegalArgumentException("uid")
        // State is reset before a new engine exists, so its first callbacks start clean.
        remote.clear(); videos.clear(); videoDimensions.clear(); subscribed = emptySet(); screenUid = 0; reopening = false
        engine = open(context.applicationContext, grant.appId, areaCode(grant.area), handler)
        if (!mic) engine?.enableLocalAudio(false)
        engine?.prepareVideo()
        engine?.enableVolumeReports(VOLUME_REPORT_MS)
        engine?.setWindDenoise(CallAudio.windDenoise)
        // No engine gives -1, which is reported as "join_-1".
        val rc = engine?.join(grant.token, grant.room, myUid, mic) ?: -1
        if (rc != 0) listener.onError("join_$rc")
    }

    /** The caption bot's uid; only its stream messages are passed on. */
    @Volatile private var captionBot = 0
    override fun setCaptionBot(uid: Int) { captionBot = uid }
    override fun renew(grant: CallGrant) {
        // An empty notice tells the listener a renewal succeeded.
        if (engine?.renewToken(grant.token) == 0) listener?.onNotice("")
    }

    override fun setMic(on: Boolean) {
        val e = engine ?: return
        // Muting the stream, stopping capture and unpublishing are applied together, so "off"
        // holds whichever way the mic was turned on.
        e.muteLocalAudioStream(!on)
        e.enableLocalAudio(on)
        e.publishMicrophone(on)
    }

    /** Without an engine the sink is closed right away. */
    override fun setMicTap(id: Int, sink: PcmSink?) {
        val e = engine
        // The sink is closed so a caller's tap never stays open without an engine.
        if (e == null) { sink?.close(); return }
        e.micTap(id, sink)
    }

    override fun setCamera(on: Boolean, front: Boolean) {
        val e = engine ?: return
        reopening = false
        frontNow = front
        if (on) e.openCamera(front) else e.closeCamera()
    }

    override fun switchCamera(): Boolean {
        val e = engine ?: return false
        if (e.switchCamera() == 0) { frontNow = !frontNow; return true }
        // Switching failed: reopen the other camera, bounded by a timeout.
        val target = !frontNow
        reopening = true
        // `reopening` is set before the call, so a camera stop reported from here on is treated as
        // part of the handoff.
        if (e.reopenCamera(target) != 0) { reopening = false; return false }
        frontNow = target
        // Re-arms the bound rather than stacking it: repeated switches give one 4 s window,
        // counted from the latest reopen.
        main.removeCallbacks(reopenBound)
        main.postDelayed(reopenBound, REOPEN_BOUND_MS)
        return true
    }

    override fun cameraControl(kind: Int, a: Float, b: Float) { engine?.cameraControl(kind, a, b) }
    override fun setExpanded(expanded: Boolean) { engine?.setCameraProfile(expanded) }
    override fun setPortrait(portrait: Boolean) { engine?.setPortrait(portrait) }

    /** Subscribes to the first visible video sources, at most `maxVideo` (0..4) of them, and drops the rest;
     *  the `big` one gets the high stream. */
    override fun setVideoBudget(budget: VideoBudget) {
        val e = engine ?: return
        // The own uid and the screen uid are filtered out before the cap. With maxVideo 9 and five
        // eligible uids, only the first four are subscribed.
        val want = budget.visible.filter(::videoVisible).take(budget.maxVideo.coerceIn(0, 4)).toSet()
        for (uid in subscribed - want) e.subscribeVideo(uid, false, false)
        // Every wanted uid is subscribed again, so a change of `big` takes effect on uids already
        // subscribed.
        for (uid in want) e.subscribeVideo(uid, true, uid == budget.big)
        subscribed = want
    }

    /** Starts screen sharing on its own connection, whose uid is then kept out of the remote video. */
    override fun startScreen(projection: ProjectionHandle, grant: CallGrant): Boolean {
        val e = engine ?: return false
        val mp = (projection as? AndroidProjection)?.projection ?: return false
        val uid = grant.user.toIntOrNull() ?: return false
        // Set before the start result is known, so this uid's video stays out of the remote tiles
        // from its first callback.
        screenUid = uid
        return e.startScreen(mp, grant.token, grant.room, uid, screenHandler) == 0
    }
    override fun stopScreen() { engine?.stopScreen(); screenUid = 0 }
    override fun renewScreen(grant: CallGrant) { engine?.renewScreenToken(grant.token) }

    /** uid 0 renders the local preview. */
    override fun render(uid: Int, view: Any?) = engine?.render(uid, local = uid == 0, view = view as? View) ?: Unit

    override fun release() {
        val e = engine ?: return
        reopening = false
        main.removeCallbacks(reopenBound)
        // Engine and listener are cleared first, so callbacks raised during teardown report
        // nothing.
        engine = null
        listener = null
        // Stall timers are cancelled under the same monitor their tasks take. Pending forget tasks
        // later find an empty map.
        synchronized(remote) { stall.clear(); remote.clear() }
        captionBot = 0; videos.clear(); videoDimensions.clear(); subscribed = emptySet()
        // Teardown failures are ignored so the engine is always destroyed.
        if (screenUid != 0) runCatching { e.stopScreen() }
        screenUid = 0
        runCatching { e.closeCamera() }
        runCatching { e.leave() }
        // Not wrapped, so a failure here still reaches the caller.
        e.destroy()
    }

    companion object {
        /** Maps an engine connection state to the name reported to the listener; null for states not reported. */
        fun connectionOf(state: Int) = when (state) {
            2 -> "joining"
            3 -> "connected"
            4 -> "reconnecting"
            5 -> "failed"
            else -> null
        }

        /**
         * Turns a list of area names (comma or space separated) into the engine's area mask: the bits of the known
         * areas OR-ed together, [AREA_GLOB] for GLOBAL/GLOB, null when nothing usable is given.
         */
        fun areaCode(area: String?): Int? {
            // For example, " eu, na" gives ["EU", "NA"] and the mask 4 or 2 = 6. Only unknown
            // names, such as "XX", gives null.
            val words = area?.split(',', ' ')?.map { it.trim().uppercase(Locale.ROOT) }?.filter { it.isNotEmpty() }
                ?: return null
            if (words.isEmpty()) return null
            // GLOBAL wins over any other names in the list.
            if ("GLOBAL" in words || "GLOB" in words) return AREA_GLOB
            return words.mapNotNull { AREA_BITS[it] }.takeIf { it.isNotEmpty() }?.fold(0) { acc, bit -> bit or acc }
        }

        const val VOLUME_REPORT_MS = 800
        /** Volume at or above which a peer counts as speaking. */
        const val SPEAK_VOLUME = 25

        /** Uids at or above this belong to bots. */
        const val BOT_UID_FLOOR = 2_000_000_000
        /** Uids at or above this belong to screen shares or bots. */
        const val SCREEN_UID_FLOOR = 1_900_000_000

        const val NOTICE_TOKEN_EXPIRING = "token_expiring"
        const val NOTICE_SCREEN_TOKEN_EXPIRING = "screen_token_expiring"

        private const val TAG = "PoseCalls"
        private const val STALL_MS = 2_000L
        private const val QUALITY_DOWN = 6

        /** How long a camera reopen may take before the camera is reported as failed. */
        private const val REOPEN_BOUND_MS = 4_000L

        /** How long a departed peer stays in the map: after a quit, and after a drop. */
        private const val FORGET_QUIT_MS = 15_000L
        private const val FORGET_DROPPED_MS = 60_000L

        private const val AREA_GLOB = -1
        private val AREA_BITS = mapOf("CN" to 1, "NA" to 2, "EU" to 4, "AS" to 8, "JP" to 16, "IN" to 32)
    }
}

/** Agora audio profile used for voice calls. */
const val VOICE_AUDIO_PROFILE = 4

/** Aggressive mode for the AI noise suppression extension. */
private const val AINS_AGGRESSIVE = 1

/**
 * Identifies the noise suppression extension whose mode AINS_AGGRESSIVE sets.
 */
private const val AINS_EXTENSION = "agora_ai_noise_suppression_extension"

/** Sample rate of the raw audio tap. */
private const val TAP_RATE = 48_000

/** Delay before reopening after an unexpected engine stop. */
private const val REOPEN_MS = 4_000L
