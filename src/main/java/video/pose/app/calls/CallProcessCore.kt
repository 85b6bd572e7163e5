package video.pose.app.calls

// Drives the call engine for one call process. Every command is generation-fenced so a
// late or replayed command from a torn-down call cannot act on a newer one.
class CallProcessCore(
    private val engine: CallProcessEngine,
    // Receives every published snapshot; the receiver replaces its displayed snapshot.
    private val snapshots: (CallProcessSnapshot) -> Unit,
    // Acknowledges a generation fully released.
    private val released: (Long) -> Unit,
    // Promotes the hosting service to the given set of foreground capabilities. It
    // receives the *full* set on each call; null drops the foreground state. Returns
    // whether the promotion actually took.
    private val foreground: (Set<Capability>?) -> Boolean,
    // Reports a capability's revision as released (or refused) for its generation.
    private val capabilityReleased: (
            generation: Long, capability: Capability, revision: Long
        ) -> Unit = { _, _, _ -> },
    // Asks for a screen share to be started once a consent has been stored.
    private val screenWanted: (generation: Long) -> Unit = {},
    // Publishes a terminal screen-share state (revision, reason).
    private val screenEnded: (generation: Long, revision: Long, reason: String) -> Unit = { _, _, _ -> },
    // Materializes the consented screen session. Returns null when the consent cannot
    // be resolved.
    private val projections: (ScreenConsent) -> ProjectionHandle? = { null },
    private val now: () -> Long = System::currentTimeMillis,
    // Receives caption data addressed to the owning generation only.
    private val captions: (phase: Long, message: ByteArray) -> Unit = { _, _ -> },
) {
    // The live call. Null between calls; a torn-down generation clears it so any
    // straggler command targeting the old generation is a safe no-op from then on.
    private var current: Long? = null

    val generation: Long?
        get() = current

    // Highest generation released so far. No later join may go back to it or below.
    private var fence: Long = 0L

    // The last published snapshot.
    private var snapshot: CallProcessSnapshot = CallProcessSnapshot(0, "idle", false, 0)

    val state: CallProcessSnapshot
        get() = snapshot

    // What this process currently holds of a capability: the revision it was granted
    // under and its lifecycle state ("opening", "on", "closing").
    private class Held(val revision: Long, var state: String)
    private var mic: Held? = null
    private var camera: Held? = null
    // Newer camera intent while the engine is still closing its old source.
    private var pendingCamera: Pair<Long, Boolean>? = null
    // Highest camera revision that has reached this generation.
    private var cameraFence = 0L
    // The orientation intent — the profile the camera opens with.
    private var portrait = false
    // The orientation the engine reports for the open camera; null when unknown.
    private var actualPortrait: Boolean? = null
    // Data saver: while on, only the chosen screen share stays subscribed.
    private var saver = false
    private var saverScreen: Int? = null
    // Set when the camera was refused or closed for not being visible, so it may be
    // reopened once the view allows it again.
    private var cameraRestore = false
    // Keeps the camera open even when the view would not show it.
    private var keepCamera = false
    private var screen: Held? = null
    // The live screen projection. Null whenever no projection is live.
    private var projection: ProjectionHandle? = null
    // The stored screen consent and when it arrived.
    private var consent: ScreenConsent? = null
    private var consentAt: Long = 0L
    // The exact set last promoted — null until anything is promoted.
    private var promoted: Set<Capability>? = null

    // Called with the generation when a camera should be reopened.
    var onCameraRestore: ((Long) -> Unit)? = null

    private var view: CallView = CallView.HIDDEN
    private var front = true  // the camera side the session opened with

    // The visible remote topology, and the one remote the UI may want full-size.
    private var budget = VideoBudget()
    private var viewBig: Int? = null
    // The last view each uid was rendered into.
    private val attachedViews = HashMap<Int, Any>()

    // Joins the call for the given generation. No-op at or below the fence and for the
    // current generation; any other current generation is released first.
    //
    // `micRevision` == 0 means this generation enters microphone-off, so nothing is
    // promoted for the microphone.
    fun join(generation: Long, grant: CallGrant, micRevision: Long) {
        if (generation <= fence) return
        val cur = current
        if (cur != null) {
            if (cur == generation) return
            release(cur)
        }
        current = generation
        // Camera revisions are tracked per generation, so the fence starts over.
        cameraFence = 0
        // Decide microphone admission first, shaping every later engine argument by it.
        var micAdmitted = micRevision > 0
        var micNote: String? = null
        // Promotion happens before the engine joins, so the engine never opens an unpromoted
        // microphone.
        if (micAdmitted && !promote(setOf(Capability.MIC))) {
            // Without foreground state the microphone is refused before the engine joins.
            micAdmitted = false
            micNote = "fgs_denied"
            runCatching { capabilityReleased(generation, Capability.MIC, micRevision) }
        }
        // The result is ignored: the join goes ahead without foreground state for the microphone.
        if (!micAdmitted) promote(emptySet())
        mic = if (micAdmitted) Held(micRevision, "on") else null
        push(CallProcessSnapshot(generation, "joining", micAdmitted, 0, micNote))
        val listener = object : CallProcessEngine.Listener {
            override fun onConnection(state: String) {
                if (current == generation) push(snapshot.copy(connection = state))
            }
            override fun onRemoteUsers(n: Int) {
                if (current == generation) push(snapshot.copy(remoteUsers = n))
            }
            override fun onRemote(users: List<RemoteAudio>) {
                if (current == generation) {
                    // Only users not marked gone are counted.
                    push(snapshot.copy(
                        remoteUsers = users.count { it.gone == 0 },
                        remote = users,
                    ))
                }
            }
            // Forwarded to the captions callback; dropped under a stale generation.
            override fun onCaption(data: ByteArray) {
                if (current == generation) runCatching { captions(generation, data) }
            }
            // An empty code clears the error.
            override fun onNotice(code: String) {
                if (current == generation) {
                    push(snapshot.copy(error = code.ifEmpty { null }))
                }
            }

            override fun onRemoteVideo(videos: List<RemoteVideo>) {
                if (current == generation) {
                    push(snapshot.copy(video = videos))
                }
            }
            // Adopts the captured orientation, only while this generation holds a camera.
            override fun onCameraShape(shapePortrait: Boolean) {
                // An orientation report is ignored while no camera is held.
                if (current == generation && camera != null) {
                    actualPortrait = shapePortrait
                    // An already open camera publishes the new shape at once.
                    if (camera?.state == "on") {
                        push(snapshot.copy(cameraPortrait = shapePortrait))
                    }
                }
            }

            // Capture state reported by the engine for this generation.
            override fun onCapture(capability: Capability, state: String, failed: Boolean) {
                if (current == generation) captured(generation, capability, state, failed)
            }
            // A failed connection is terminal: publish it and release the generation.
            override fun onError(code: String) {
                if (current != generation) return
                push(snapshot.copy(connection = "failed", error = code))
                release(generation)
            }
        }
        // A synchronous join failure is reported like an engine error.
        try {
            engine.join(grant, micAdmitted, listener)
        } catch (error: Exception) {
            // The listener's error path publishes "failed" and releases this generation, which is
            // still current at this point.
            listener.onError(error.javaClass.simpleName)
        }
    }

    // Mid-call key refresh. A late renewal for a torn-down generation is dropped.
    fun renew(generation: Long, grant: CallGrant) {
        if (current != generation) return
        runCatching { engine.renew(grant) }
    }
    // Sets the caption bot's uid for the current generation.
    fun setCaptionBot(generation: Long, uid: Int) {
        if (current != generation) return
        runCatching { engine.setCaptionBot(uid) }
    }

    // Turns the microphone on or off for the current generation under the given revision.
    fun setMic(generation: Long, on: Boolean, revision: Long = 0L) {
        if (current != generation) {
            if (on && revision > 0) {
                // A stale request still gets its revision reported back.
                runCatching { capabilityReleased(generation, Capability.MIC, revision) }
            }
            return
        }
        if (on) {
            if (revision <= 0) return
            // Repeating the held revision does nothing.
            if (mic?.revision == revision) return // already on under this revision
            // Never open the microphone without foreground state for it.
            if (!promote(held() + Capability.MIC)) {
                runCatching { capabilityReleased(generation, Capability.MIC, revision) }
                push(snapshot.copy(error = "fgs_denied"))
                return
            }
            mic = Held(revision, "on")
            runCatching { engine.setMic(true) }
        } else {
            // The held microphone is released once the engine reports it off.
            mic?.state = "closing"
            runCatching { engine.setMic(false) }
        }
        // This reflects the request, not an engine confirmation.
        push(snapshot.copy(mic = on))
    }

    // Turns the camera on or off for the current generation. An open while the old
    // source is still closing is kept as the one pending intent.
    fun setCamera(generation: Long, on: Boolean, revision: Long, front: Boolean = this.front) {
        if (current != generation) {
            if (on && revision > 0) {
                runCatching { capabilityReleased(generation, Capability.CAMERA, revision) }
            }
            return
        }
        if (!on) {
            cameraRestore = false
            closeCamera(null)
            return
        }
        // A revision at or below the highest one seen is dropped silently.
        if (revision <= cameraFence) return
        cameraFence = revision
        val active = camera
        if (active != null && active.state != "closing") {
            // Already opening or on: adopt the newer revision, keep the state.
            camera = Held(revision, active.state)
            return
        }
        if (active != null) {
            // Still closing: a previously pending intent is superseded and reported back.
            val held = pendingCamera
            // The superseded pending revision is reported, so each revision ends with exactly one
            // report.
            if (held != null) runCatching {
                capabilityReleased(generation, Capability.CAMERA, held.first)
            }
            pendingCamera = revision to front
            return
        }
        open(generation, revision, front)
    }

    private fun open(generation: Long, revision: Long, frontCamera: Boolean) {
        val denial = when {
            // Visibility is checked before promotion, so a hidden view never promotes the camera.
            view != CallView.GRID && view != CallView.EXPANDED && !keepCamera -> "not_visible"
            // Never open the camera without foreground state for it.
            !promote(held() + Capability.CAMERA) -> "fgs_denied"
            else -> null
        }
        if (denial != null) {
            runCatching { capabilityReleased(generation, Capability.CAMERA, revision) }
            // Only a visibility denial may be restored later.
            if (denial == "not_visible") cameraRestore = true
            push(snapshot.copy(cameraNote = denial))
            return
        }
        front = frontCamera
        // Recorded before the engine calls, so the failure path below finds a held camera to
        // release and report.
        camera = Held(revision, "opening")
        push(snapshot.copy(camera = "opening", cameraFront = frontCamera, cameraNote = null))
        val opened = runCatching {
            // The profile the source opens with.
            engine.setPortrait(portrait)
            engine.setExpanded(fullProfile(view))
            engine.setCamera(true, frontCamera)
        }
        // A synchronous setup failure is handled as a failed camera-off.
        if (opened.isFailure) {
            // Goes through the normal "off" handling, which reports the revision, demotes, and
            // runs any pending open.
            captured(generation, Capability.CAMERA, "off", failed = true)
        }
    }

    // Front/back camera switch on an open camera. Only a confirmed flip is recorded.
    fun switchCamera(generation: Long) {
        if (current != generation) return
        val active = camera ?: return
        if (active.state != "on") return
        // An engine exception counts as not flipped.
        val flipped = runCatching { engine.switchCamera() }.getOrDefault(false)
        if (!flipped) return
        front = !front
        push(snapshot.copy(cameraFront = front))
    }

    // Forwards a camera control request while the camera is on.
    fun cameraControl(generation: Long, kind: Int, a: Float, b: Float) {
        if (current != generation) return
        if (camera?.state == "on") {
            runCatching { engine.cameraControl(kind, a, b) }
        }
    }

    // Asks for the camera to be reopened once view and intent permit it again.
    private fun maybeRestoreCamera() {
        val generation = current ?: return
        if (!cameraRestore || camera != null) return
        if (view != CallView.GRID && view != CallView.EXPANDED && !keepCamera) return
        // Cleared before the callback, so one denial triggers at most one restore request.
        cameraRestore = false
        runCatching { onCameraRestore?.invoke(generation) }
    }

    // The orientation intent. Only a change reaches the engine, and only while a
    // camera is held.
    fun setPortrait(value: Boolean) {
        if (value == portrait) return
        portrait = value
        if (camera == null) return
        runCatching { engine.setPortrait(value) }
    }

    // The wide outgoing tier follows either EXPANDED or tile GRID.
    private fun fullProfile(view: CallView) =
        view == CallView.EXPANDED || view == CallView.GRID

    // Applies the UI's view level. Leaving GRID/EXPANDED closes the camera unless it is
    // kept; entering them may restore it.
    fun setView(value: CallView) {
        view = value
        // The view is stored even between calls and applies to the next camera open.
        if (current == null) return // waits for join
        if (value != CallView.GRID && value != CallView.EXPANDED && !keepCamera) {
            // The camera is marked for restoring only if it was not already being closed on
            // request.
            if (camera != null && camera?.state != "closing") cameraRestore = true
            closeCamera("minimized")
        } else if (camera != null) {
            runCatching { engine.setExpanded(fullProfile(value)) }
        }
        applyBudget()
        maybeRestoreCamera()
    }

    // While set, the camera stays open whatever the view.
    fun setKeepCamera(value: Boolean) {
        if (keepCamera == value) return
        keepCamera = value
        if (!value) {
            // Re-applying the current view closes the camera if that view would not show it.
            setView(view)
        } else {
            maybeRestoreCamera()
        }
    }

    // Sets the video budget (how many remote videos and which one is big).
    fun setBudget(generation: Long, maxVideo: Int, big: Int?) {
        if (current != generation) return
        budget = budget.copy(big = big, maxVideo = maxVideo)
        applyBudget()
    }

    // The remote uids the visible tiles show, and the one the view wants big.
    fun setVisibleVideo(uids: List<Int>, big: Int? = null) {
        viewBig = big
        budget = budget.copy(visible = uids)
        if (current != null) applyBudget()
    }

    // Binds a remote's track to a view, or unbinds it with a null view. An unbind that
    // names `from` is dropped when the uid is already bound to another view.
    fun render(uid: Int, view: Any?) = render(uid, view, null)
    fun render(uid: Int, view: Any?, from: Any?) {
        // Compared by identity: an unbind from a view that has since been replaced leaves the new
        // binding alone.
        if (from != null && view == null && attachedViews[uid] !== from) return
        // Between calls, unbinding still reaches the engine but binding is refused.
        if (current == null && view != null) return
        if (view != null) attachedViews[uid] = view else attachedViews.remove(uid)
        runCatching { engine.render(uid, view) }
    }

    // Stores a screen-share consent and asks for the share to be started. Dropped
    // between calls and while the call is not shown in GRID/EXPANDED.
    fun onScreenConsent(consent: ScreenConsent) {
        val generation = current ?: return
        if (view != CallView.GRID && view != CallView.EXPANDED) return
        this.consent = consent
        consentAt = now()
        runCatching { screenWanted(generation) }
    }

    // Stops the screen share. A non-zero revision must match the held share.
    fun screenStop(generation: Long, revision: Long = 0, note: String = "stopped") {
        if (current != generation) return
        // Revision 0 stops whatever share is held.
        if (revision != 0L && screen?.revision != revision) return
        this.consent = null
        closeScreen(note)
    }

    // Starts a screen share under the given revision, using the stored consent if it
    // is still fresh. Every refusal reports the revision back.
    fun screenStart(generation: Long, revision: Long, grant: CallGrant) {
        fun refuse(reason: String) {
            runCatching { capabilityReleased(generation, Capability.SCREEN, revision) }
            runCatching { screenEnded(generation, revision, reason) }
            if (current == generation) push(snapshot.copy(screenNote = reason))
        }
        // A stale start is reported back, but no snapshot is pushed for it.
        if (current != generation) { refuse("stopped"); return }
        val pending = consent
        // A consent older than CONSENT_TTL_MS is not used.
        val usable = if (pending != null && now() - consentAt <= CONSENT_TTL_MS) pending else null
        // A consent is single-use: it is consumed even when it is stale.
        consent = null
        if (usable == null) { refuse("no_consent"); return }
        // A new start replaces a running share.
        if (screen != null) closeScreen("stopped")
        // Promote before the projection opens.
        if (!promote(held() + Capability.SCREEN)) {
            refuse("fgs_denied")
            promote(held()) // reconcile the failed proposal against reality
            return
        }
        val live = runCatching { projections(usable) }.getOrNull()
        if (live == null) {
            refuse("failed")
            promote(held()) // do not leave a failed attempt's type promoted
            return
        }
        projection = live
        val engagedAs = Held(revision, "opening")
        screen = engagedAs
        // A projection stopped from outside ends this share only.
        runCatching {
            live.onStop {
                // The identity check keeps a stop from an earlier projection from closing a newer
                // share that reuses the same generation.
                if (current == generation && screen === engagedAs) {
                    closeScreen("revoked")
                }
            }
        }
        push(snapshot.copy(screen = "opening", screenNote = null))
        val accepted = runCatching {
            engine.startScreen(live, grant)
        }.getOrDefault(false)
        // Only this share is closed on a refused start, never a successor.
        if (!accepted && screen === engagedAs) closeScreen("failed")
    }

    fun renewScreen(generation: Long, revision: Long, grant: CallGrant) {
        if (current != generation || screen?.revision != revision) return
        runCatching { engine.renewScreen(grant) }
    }

    // The device locked: the screen share stops.
    fun locked() {
        val generation = current ?: return
        screenStop(generation, note = "locked")
    }

    // Installs a microphone tap; the sink is closed when it cannot be installed.
    fun micTap(generation: Long, id: Int, sink: PcmSink?) {
        if (current != generation) {
            // The sink is closed here so that a refused tap does not leave it open.
            runCatching { sink?.close() }
            return
        }
        // The sink is closed only when installation throws.
        runCatching { engine.setMicTap(id, sink) }.onFailure {
            runCatching { sink?.close() }
        }
    }

    // Tears down the given generation: closes and forgets its capabilities, drops
    // ownership, and publishes a terminal snapshot. An older current generation is
    // released first; if that fails, nothing is torn down. Returns whether the engine
    // released cleanly.
    fun release(generation: Long): Boolean {
        // The fence rises even when teardown later fails, so no join at or below this generation
        // can succeed afterwards.
        if (generation > fence) fence = generation
        val known = current
        // An older live generation is released first; if its engine release fails, this call
        // returns false and tears down nothing, though the fence has already moved past this
        // generation.
        if (known != null && known < generation && !release(known)) return false
        val cur = current
        // A generation that is not live has nothing to tear down and is acknowledged at once.
        if (cur != generation) {
            released(generation)
            return true
        }
        // Cleared before any engine call, so listener callbacks fired during teardown see a stale
        // generation and are dropped.
        current = null
        attachedViews.clear()
        consent = null
        val s = screen; screen = null
        if (s != null) runCatching { engine.stopScreen() }
        // The field is cleared before `stop()` so that nothing re-entering from the stop can see
        // the stopped projection.
        projection?.let { projection = null; runCatching { it.stop() } }
        val leftCleanly = runCatching { engine.release() }.isSuccess
        mic = null
        camera = null
        pendingCamera = null
        cameraRestore = false
        keepCamera = false
        view = CallView.HIDDEN
        // Drop the foreground state entirely.
        runCatching { foreground(null) }
        // Reset so the first promotion of the next generation always reaches the service.
        promoted = null
        push(CallProcessSnapshot(
            generation,
            if (leftCleanly) "released" else "failed",
            false,
            0,
            if (leftCleanly) snapshot.error else "release_failed",
        ))
        // The release acknowledgement is sent only on a clean engine release; a failed one
        // publishes "failed" with error "release_failed" instead.
        if (leftCleanly) released(generation)
        return leftCleanly
    }

    // The owning UI died: the current generation is released.
    fun ownerDied() {
        val cur = current ?: return
        release(cur)
    }

    // Closes the camera. A pending open is dropped and its revision reported back; the
    // held camera is released once the engine reports it off.
    private fun closeCamera(note: String?) {
        val held = pendingCamera
        if (held != null) {
            pendingCamera = null
            current?.let {
                runCatching { capabilityReleased(it, Capability.CAMERA, held.first) }
            }
        }
        val active = camera
        if (active == null) {
            if (note != null && snapshot.cameraNote != note) push(snapshot.copy(cameraNote = note))
            return
        }
        // A second close joins the one already in flight.
        if (active.state == "closing") return
        active.state = "closing"
        push(snapshot.copy(camera = "closing", cameraNote = note))
        val closing = runCatching { engine.setCamera(false, front) }
        if (closing.isFailure) current?.let { captured(it, Capability.CAMERA, "off", failed = true) }
    }

    private fun closeScreen(reason: String) {
        val s = screen ?: return
        // Between calls there is no generation to report to; release clears the share itself.
        val cur = current ?: return
        // Cleared before the engine and projection are stopped, so a re-entrant close, for example
        // from the projection's stop callback, returns at the first line.
        screen = null
        runCatching { engine.stopScreen() }
        projection?.let { projection = null; runCatching { it.stop() } }
        // Report this share's revision exactly once.
        runCatching { capabilityReleased(cur, Capability.SCREEN, s.revision) }
        runCatching { screenEnded(cur, s.revision, reason) }
        promote(held())
        push(snapshot.copy(screen = "off", screenNote = reason))
    }

    // Applies a capture state the engine reported for this generation.
    private fun captured(
        generation: Long,
        capability: Capability,
        state: String,
        failed: Boolean,
    ) {
        when (capability) {
            Capability.MIC -> {
                val held = mic ?: return
                // The microphone is released on "off" after a close, or on failure.
                if (state == "off" && (held.state == "closing" || failed)) {
                    mic = null
                    runCatching { capabilityReleased(generation, Capability.MIC, held.revision) }
                    promote(held())
                    if (failed) push(snapshot.copy(mic = false, error = "failed"))
                }
            }
            Capability.CAMERA -> {
                val held = camera ?: return
                if (state == "on") {
                    if (held.state == "opening") {
                        held.state = "on"
                        push(snapshot.copy(camera = "on", cameraPortrait = actualPortrait))
                    }
                    return
                }
                if (held.state != "closing") {
                    // An "off" nobody asked for: close the engine side too.
                    runCatching { engine.setCamera(false, front) }
                    // Only a camera lost while not visible is marked for restoring.
                    if (view != CallView.GRID && view != CallView.EXPANDED) cameraRestore = true
                }
                camera = null
                runCatching { capabilityReleased(generation, Capability.CAMERA, held.revision) }
                promote(held())
                actualPortrait = null
                push(snapshot.copy(
                    camera = "off",
                    cameraNote = if (!failed && held.state == "closing") snapshot.cameraNote else "failed",
                    cameraPortrait = null,
                ))
                // The pending open runs only after the old camera is dropped and demoted, so its
                // promotion is computed from the current held set.
                val pending = pendingCamera
                if (pending != null) {
                    pendingCamera = null
                    open(generation, pending.first, pending.second)
                }
                maybeRestoreCamera()
            }
            Capability.SCREEN -> {
                val s = screen ?: return
                if (state == "on") {
                    if (s.state == "opening") {
                        s.state = "on"
                        push(snapshot.copy(screen = "on"))
                    }
                } else if (state == "off") closeScreen(if (failed) "failed" else "stopped")
            }
        }
    }

    // Data saver: while on, only the given screen share uid stays subscribed.
    fun setDataSaver(on: Boolean, screenUid: Int?) {
        // An unchanged setting does not re-derive the budget.
        if (saver == on && saverScreen == screenUid) return
        saver = on
        saverScreen = screenUid
        if (current != null) applyBudget()
    }

    companion object {
        // How long a stored screen consent stays usable.
        const val CONSENT_TTL_MS = 60_000L
    }

    // Derives what the engine subscribes to from the visible tiles, the view level and
    // the data saver. The big slot admits only a visible uid, and never in PIP.
    private fun applyBudget() {
        // With saver on and no screen uid, no uid matches, so nothing is subscribed.
        val allow = if (!saver) budget.visible else
            budget.visible.filter { it == saverScreen }
        val visible = when (view) {
            CallView.HIDDEN -> emptyList()
            CallView.PIP -> allow.take(1)
            else -> allow.take(budget.maxVideo.coerceIn(0, 4))
        }
        // An explicit budget big takes precedence over the view's choice.
        var big = budget.big ?: viewBig
        // The big uid must survive trimming. With visible [7, 8], big 9 becomes null.
        if (big != null && (view == CallView.PIP || big !in visible)) big = null
        // The unclamped maxVideo is passed through unchanged.
        runCatching { engine.setVideoBudget(VideoBudget(visible, big, budget.maxVideo)) }
    }

    private fun held(): Set<Capability> {
        val set = mutableSetOf<Capability>()
        if (mic != null) set.add(Capability.MIC)
        if (camera != null) set.add(Capability.CAMERA)
        if (screen != null) set.add(Capability.SCREEN)
        return set
    }

    // Pushes the full capability set to the foreground service. An identical set is
    // not pushed again. A failed promotion keeps the prior set.
    private fun promote(types: Set<Capability>?): Boolean {
        // An identical set returns true without calling the service. Because `promoted` starts out
        // null, a null request before anything was promoted is also skipped.
        if (types == promoted) return true
        val ok = runCatching { foreground(types) }.getOrDefault(false)
        // A null demotion is recorded even when the callback returns false. A refused promotion
        // leaves the recorded set unchanged, so the next request with a different set calls the
        // service again.
        if (ok || types == null) promoted = types
        return ok
    }

    private fun push(s: CallProcessSnapshot) {
        snapshot = s
        runCatching { snapshots(s) }
    }
}
