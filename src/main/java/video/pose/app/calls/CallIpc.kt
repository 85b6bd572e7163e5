/*
 * Builds and reads the android.os.Message objects passed between the app and the call process.
 * Each builder gets a Message for one of the what codes below, fills a Bundle and sends it through
 * command, which stamps the generation. Each reader takes fields back out and uses a fixed default
 * when a key is missing. Structured values such as CallGrant, CallRoster and CallProcessSnapshot
 * are flattened into scalar keys and parallel arrays, then rebuilt on the reading side. Writers
 * and readers must use the same key strings: a mismatch does not raise an error, it only produces
 * default values.
 */
package video.pose.app.calls

import android.os.Bundle
import android.os.Message
import android.os.ParcelFileDescriptor
import android.view.Surface
import androidx.core.os.BundleCompat

/**
 * Message codec for the call IPC. Every command carries the generation it was issued for;
 * payloads are plain [Bundle]s.
 */
object CallIpc {
    /**
     * Receivers dispatch on Message.what, so every code must be unique across both blocks: the
     * 1–16 block here and the 101–109 block further down, which also holds PULSE at 104.
     */
    const val HELLO = 1; const val JOIN = 2; const val MIC = 3; const val RELEASE = 4; const val RENEW = 5
    const val CAMERA = 6; const val SWITCH_CAMERA = 7; const val BUDGET = 8; const val SCREEN_START = 9
    const val SCREEN_STOP = 10; const val SCREEN_RENEW = 11; const val ROSTER = 12
    const val CAPTION_BOT = 13
    const val MIC_TAP = 14
    const val RENDER_TARGET = 15
    const val CAMERA_CONTROL = 16
    /**
     * Fifteen seconds expressed in milliseconds, kept next to the PULSE code.
     */
    const val PULSE_MS = 15_000L
    const val PULSE = 104

    const val PID = 101; const val SNAPSHOT = 102; const val RELEASED = 103
    const val CAPABILITY_RELEASED = 105
    const val REQUEST = 106
    const val SCREEN_WANTED = 107; const val SCREEN_ENDED = 108
    const val CAPTION = 109

    /**
     * Several builders share these keys. REVISION is written by join, mic, camera, the screen
     * messages and capabilityReleased, and MIC_ON by join, mic and snapshot, so one reader works
     * on more than one message kind.
     */
    private const val REVISION = "revision"; private const val ON = "on"; private const val NOTE = "note"
    private const val CONNECTION = "connection"; private const val MIC_ON = "mic"; private const val REMOTE = "remoteUsers"
    private const val ERROR = "error"; private const val GENERATION = "generation"
    private const val WIND_DENOISE = "windDenoise"

    /**
     * The generation is written into the caller's own bundle, which this changes in place. With
     * the default argument the payload holds only the generation. The message comes from the
     * Message pool with no target handler.
     */
    fun command(what: Int, generation: Long, data: Bundle = Bundle()): Message = Message.obtain(null, what).apply {
        data.putLong(GENERATION, generation)
        this.data = data
    }

    // Hands the process a tap id and, when present, the descriptor to write into.
    fun micTap(generation: Long, id: Int, sink: ParcelFileDescriptor?): Message = command(
        MIC_TAP, generation,
        Bundle().apply { putInt("tapId", id); if (sink != null) putParcelable("tapSink", sink) },
    )

    /**
     * A missing key reads as 0, so a tap id of 0 looks the same as no id at all.
     */
    fun tapId(message: Message): Int = message.data.getInt("tapId", 0)

    /**
     * BundleCompat gives a typed parcelable read across API levels; the result is null when micTap
     * was called with a null sink.
     */
    fun tapSink(message: Message): ParcelFileDescriptor? =
        BundleCompat.getParcelable(message.data, "tapSink", ParcelFileDescriptor::class.java)

    /**
     * kind, a and b go in as they are, with no checking or scaling; the reader has to know what
     * each kind means.
     */
    fun cameraControl(generation: Long, kind: Int, a: Float, b: Float): Message = command(
        CAMERA_CONTROL, generation,
        Bundle().apply { putInt("ccKind", kind); putFloat("ccA", a); putFloat("ccB", b) },
    )

    /**
     * A missing key gives 0L, false or an empty string here, never null.
     */
    fun generation(message: Message): Long = message.data.getLong(GENERATION, 0L)
    fun revision(message: Message): Long = message.data.getLong(REVISION, 0L)
    fun on(message: Message): Boolean = message.data.getBoolean(ON, false)
    fun note(message: Message): String = message.data.getString(NOTE).orEmpty()

    /**
     * privateMapKey and area are left out when they are null, so grant() reads them back as null
     * rather than as empty strings.
     */
    private fun Bundle.putGrant(g: CallGrant) {
        putString("provider", g.provider); putString("appId", g.appId); putString("room", g.room)
        putString("user", g.user); putString("token", g.token); g.privateMapKey?.let { putString("privateMapKey", it) }
        putLong("expiresAt", g.expiresAt); putLong("connectionGeneration", g.connectionGeneration)
        g.area?.let { putString("area", it) }
    }

    /**
     * The mic flag comes from the revision: a micRevision of 3 sends mic on with revision 3, while
     * 0 or any negative value sends mic off.
     */
    fun join(generation: Long, grant: CallGrant, micRevision: Long, windDenoise: Boolean = true): Message = command(
        JOIN, generation,
        Bundle().apply {
            putGrant(grant)
            putBoolean(MIC_ON, micRevision > 0); putLong(REVISION, micRevision)
            putBoolean(WIND_DENOISE, windDenoise)
        },
    )

    /**
     * Defaults to true when the key is missing, the same as the default in join.
     */
    fun windDenoise(message: Message): Boolean = message.data.getBoolean(WIND_DENOISE, true)

    fun renew(generation: Long, grant: CallGrant): Message = command(RENEW, generation, Bundle().apply { putGrant(grant) })

    /**
     * Decodes the grant written by join, renew and screenStart. If any of the five required
     * strings is missing the result is null; expiresAt and connectionGeneration read as 0L when
     * absent.
     */
    fun grant(message: Message): CallGrant? = with(message.data) {
        val provider = getString("provider") ?: return null
        val appId = getString("appId") ?: return null
        val room = getString("room") ?: return null
        val user = getString("user") ?: return null
        val token = getString("token") ?: return null
        CallGrant(provider, appId, room, user, token, getString("privateMapKey"), getLong("expiresAt"), getLong("connectionGeneration"), getString("area"))
    }

    fun captionBot(generation: Long, uid: Int): Message = command(CAPTION_BOT, generation, Bundle().apply { putInt("botUid", uid) })
    /**
     * Reads 0 when no bot uid was sent.
     */
    fun captionBot(message: Message): Int = message.data.getInt("botUid", 0)
    fun caption(generation: Long, data: ByteArray): Message = command(CAPTION, generation, Bundle().apply { putByteArray("caption", data) })
    /**
     * Null when the message has no caption bytes.
     */
    fun caption(message: Message): ByteArray? = message.data.getByteArray("caption")

    /**
     * Reads MIC_ON, so it works on MIC and JOIN messages, which both write that key.
     */
    fun mic(message: Message): Boolean = message.data.getBoolean(MIC_ON, false)
    fun mic(generation: Long, on: Boolean, revision: Long): Message = command(MIC, generation, Bundle().apply { putBoolean(MIC_ON, on); putLong(REVISION, revision) })

    /**
     * The on/off state uses the shared ON key and is read back with on(); revision() reads its
     * revision.
     */
    fun camera(generation: Long, on: Boolean, revision: Long, front: Boolean): Message = command(CAMERA, generation, Bundle().apply { putBoolean(ON, on); putLong(REVISION, revision); putBoolean("front", front) })
    fun front(message: Message): Boolean = message.data.getBoolean("front", true)

    // BUDGET: maxVideo plus the priority tile; a big of 0 means none.
    fun budget(generation: Long, maxVideo: Int, big: Int?): Message = command(BUDGET, generation, Bundle().apply { putInt("maxVideo", maxVideo); putInt("big", big ?: 0) })
    /**
     * maxVideo defaults to 4 when missing, and a big of 0 decodes to null, so uid 0 can never be
     * the priority tile. For example, budget(g, 6, null) decodes to (6, null).
     */
    fun budget(message: Message): Pair<Int, Int?> = message.data.let { it.getInt("maxVideo", 4) to it.getInt("big", 0).let { b -> if (b == 0) null else b } }

    /**
     * renew changes only the what code (SCREEN_RENEW instead of SCREEN_START); the payload is
     * identical.
     */
    fun screenStart(generation: Long, revision: Long, grant: CallGrant, renew: Boolean = false): Message =
        command(if (renew) SCREEN_RENEW else SCREEN_START, generation, Bundle().apply { putLong(REVISION, revision); putGrant(grant) })

    fun screenStop(generation: Long, revision: Long): Message = command(SCREEN_STOP, generation, Bundle().apply { putLong(REVISION, revision) })

    fun capabilityReleased(generation: Long, capability: Capability, revision: Long): Message = command(
        CAPABILITY_RELEASED, generation,
        Bundle().apply { putString("capability", capability.name); putLong(REVISION, revision) },
    )

    /**
     * Matches the enum by exact name; a missing or unknown name gives null.
     */
    fun capability(message: Message): Capability? = message.data.getString("capability")?.let { n -> Capability.entries.firstOrNull { it.name == n } }

    fun screenEnded(generation: Long, revision: Long, note: String): Message = command(
        SCREEN_ENDED, generation,
        Bundle().apply { putLong(REVISION, revision); putString(NOTE, note) },
    )

    /**
     * The corner key is written only when request.corner is not null, so the reader gets null
     * back.
     */
    fun request(generation: Long, request: CallRequest): Message =
        command(REQUEST, generation, Bundle().apply { putString("kind", request.kind.name); putBoolean(ON, request.on); request.corner?.let { putString("cameraCorner", it) } })

    fun request(message: Message): CallRequest? = with(message.data) {
        // An unknown or missing kind makes the whole request null; on defaults to false.
        val kind = getString("kind")?.let { k -> CallRequest.Kind.entries.firstOrNull { it.name == k } } ?: return null
        CallRequest(kind, getBoolean(ON, false), getString("cameraCorner"))
    }

    fun renderTarget(generation: Long, target: CallRenderTarget): Message = command(
        RENDER_TARGET, generation,
        Bundle().apply {
            // The Surface goes in as a Parcelable. A null big is stored as 0, the same convention
            // budget uses.
            putLong("targetId", target.id); putParcelable("output", target.surface)
            putInt("width", target.width); putInt("height", target.height); putInt("density", target.density)
            putIntArray("tiles", target.uids.toIntArray())
            putInt("big", target.big ?: 0)
            putBoolean("cameraMain", target.cameraMain)
            putString("presentationCorner", target.presentationCorner)
        },
    )

    /**
     * Uses the deprecated untyped getParcelable, unlike tapSink. Missing ints read as 0, missing
     * tiles give an empty list, and a missing presentationCorner falls back to BOTTOM_END.
     */
    @Suppress("DEPRECATION")
    fun renderTarget(message: Message): CallRenderTarget = with(message.data) {
        CallRenderTarget(
            getLong("targetId"), getParcelable<Surface>("output"),
            getInt("width"), getInt("height"), getInt("density"),
            getIntArray("tiles")?.toList() ?: emptyList(),
            getInt("big").let { if (it == 0) null else it },
            getBoolean("cameraMain"),
            getString("presentationCorner") ?: "BOTTOM_END",
        )
    }

    /**
     * The generation comes from the roster value itself, not from a separate parameter.
     */
    fun roster(value: CallRoster): Message = command(
        ROSTER, value.generation,
        Bundle().apply {
            putLong("returnAppSeq", value.returnToAppSeq)
            putBoolean("appVideoVisible", value.appVideoVisible); putBoolean("minimized", value.minimized)
            putString("presentKey", value.presentKey)
            putString("callId", value.callId); putString("title", value.title)
            putBoolean("camerasCollapsed", value.camerasCollapsed); putString("cameraCorner", value.cameraCorner)
            putBoolean("dataSaver", value.dataSaver)
            putBoolean("video", value.videoEnabled); putBoolean("screenEnabled", value.screenEnabled)
            // parallel arrays, one entry per person
            putIntArray("uid", IntArray(value.people.size) { value.people[it].uid })
            putStringArray("name", Array(value.people.size) { value.people[it].name })
            putBooleanArray("mic", BooleanArray(value.people.size) { value.people[it].mic })
            putBooleanArray("cam", BooleanArray(value.people.size) { value.people[it].cam })
            putBooleanArray("self", BooleanArray(value.people.size) { value.people[it].self })
            // A null screen uid or owner uid is sent as 0, and the reader turns 0 back into null.
            putInt("screenUid", value.screenUid ?: 0)
            putInt("screenOwnerUid", value.screenOwnerUid ?: 0)
            putBoolean("micOn", value.micOn)
            putBoolean("recording", value.recording)
            putBoolean("recDesired", value.recordingDesired)
            putString("recState", value.recordingState)
            putBoolean("alone", value.aloneAsking)
            putBoolean("canInvite", value.canInvite)
        },
    )

    fun roster(message: Message): CallRoster = with(message.data) {
        // The uid array decides how many people there are. Shorter or missing parallel arrays fill
        // in "" or false, and extra entries are ignored. For example, three uids with two names
        // give a third person named "".
        val uid = getIntArray("uid") ?: IntArray(0)
        val nm = getStringArray("name") ?: emptyArray()
        val mic = getBooleanArray("mic") ?: BooleanArray(uid.size)
        val cam = getBooleanArray("cam") ?: BooleanArray(uid.size)
        val isSelf = getBooleanArray("self") ?: BooleanArray(uid.size)
        CallRoster(
            generation = getLong(GENERATION),
            callId = getString("callId").orEmpty(), title = getString("title").orEmpty(),
            people = uid.indices.map { i -> CallRoster.Person(uid[i], nm.getOrElse(i) { "" }, mic.getOrElse(i) { false }, cam.getOrElse(i) { false }, isSelf.getOrElse(i) { false }) },
            videoEnabled = getBoolean("video"), screenEnabled = getBoolean("screenEnabled"),
            screenUid = getInt("screenUid").let { if (it == 0) null else it },
            screenOwnerUid = getInt("screenOwnerUid").let { if (it == 0) null else it },
            micOn = getBoolean("micOn"),
            recording = getBoolean("recording"), recordingDesired = getBoolean("recDesired"),
            recordingState = getString("recState") ?: "off",
            aloneAsking = getBoolean("alone"), canInvite = getBoolean("canInvite"),
            presentKey = getString("presentKey"),
            returnToAppSeq = getLong("returnAppSeq"), appVideoVisible = getBoolean("appVideoVisible"),
            minimized = getBoolean("minimized"),
            camerasCollapsed = getBoolean("camerasCollapsed"), cameraCorner = getString("cameraCorner") ?: "BOTTOM_END",
            dataSaver = getBoolean("dataSaver"),
        )
    }

    // Remote audio and video rows travel as parallel arrays.
    fun snapshot(value: CallProcessSnapshot): Message = command(
        SNAPSHOT, value.generation,
        Bundle().apply {
            // error is written only when it is not null, so the reader's getString returns null
            // instead of an empty string.
            putString(CONNECTION, value.connection); putBoolean(MIC_ON, value.mic)
            putInt(REMOTE, value.remoteUsers); value.error?.let { putString(ERROR, it) }
            putIntArray("ruid", IntArray(value.remote.size) { value.remote[it].uid })
            putBooleanArray("rmuted", BooleanArray(value.remote.size) { value.remote[it].muted })
            putBooleanArray("rspeak", BooleanArray(value.remote.size) { value.remote[it].speaking })
            // gone is an Int per remote user, not a Boolean, and it decodes to 0 when absent.
            putIntArray("rgone", IntArray(value.remote.size) { value.remote[it].gone })
            putString("camera", value.camera)
            putBoolean("cameraFront", value.cameraFront)
            value.cameraNote?.let { putString("cameraNote", it) }
            // camera shape: 1 = portrait, 2 = not portrait, 0 = unknown
            putInt("cameraShape", when (value.cameraPortrait) { true -> 1; false -> 2; null -> 0 })
            putString("screen", value.screen)
            value.screenNote?.let { putString("screenNote", it) }
            // parallel arrays for the video struct array
            putIntArray("vuid", IntArray(value.video.size) { value.video[it].uid })
            putBooleanArray("vdec", BooleanArray(value.video.size) { value.video[it].decoding })
            putIntArray("vwidth", IntArray(value.video.size) { value.video[it].width })
            putIntArray("vheight", IntArray(value.video.size) { value.video[it].height })
        },
    )

    /**
     * The audio row count comes from ruid; without it the list is empty even if the other arrays
     * are present.
     */
    private fun Bundle.remoteAudio(): List<RemoteAudio> {
        val uid = getIntArray("ruid") ?: return emptyList()
        val muted = getBooleanArray("rmuted") ?: BooleanArray(uid.size)
        val speak = getBooleanArray("rspeak") ?: BooleanArray(uid.size)
        val gone = getIntArray("rgone") ?: IntArray(uid.size)
        return uid.indices.map { i -> RemoteAudio(uid[i], muted.getOrElse(i) { false }, speak.getOrElse(i) { false }, gone.getOrElse(i) { 0 }) }
    }

    private fun Bundle.remoteVideo(): List<RemoteVideo> {
        val uid = getIntArray("vuid") ?: return emptyList()
        val decoding = getBooleanArray("vdec") ?: BooleanArray(uid.size)
        // The width and height arrays are looked up from the bundle again for each row. A missing
        // array or a short one gives 0 for that dimension.
        return uid.indices.map { i -> RemoteVideo(uid[i], decoding.getOrElse(i) { false }, getIntArray("vwidth")?.getOrNull(i) ?: 0, getIntArray("vheight")?.getOrNull(i) ?: 0) }
    }

    /**
     * Fallbacks when keys are missing: connection "idle", camera "off", cameraFront true and
     * screen "off".
     */
    fun snapshot(message: Message): CallProcessSnapshot = with(message.data) {
        CallProcessSnapshot(
            generation = getLong(GENERATION),
            connection = getString(CONNECTION) ?: "idle",
            mic = getBoolean(MIC_ON),
            remoteUsers = getInt(REMOTE),
            error = getString(ERROR),
            remote = remoteAudio(),
            camera = getString("camera") ?: "off",
            cameraFront = getBoolean("cameraFront", true),
            cameraNote = getString("cameraNote"),
            cameraPortrait = when (getInt("cameraShape", 0)) { 1 -> true; 2 -> false; else -> null },
            screen = getString("screen") ?: "off",
            screenNote = getString("screenNote"),
            video = remoteVideo(),
        )
    }
}
