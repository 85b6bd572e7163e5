/*
 * Persists the app's local settings in one private SharedPreferences file. Each setting is read
 * once at construction into a MutableStateFlow, and most setters update the flow and then queue
 * the write with apply(). Construction also runs one-off migrations in textual order: translation
 * default, record key, legacy caption language, stored light theme and listening default-on.
 * Because flows are seeded only at construction, writes made through another instance on the same
 * file do not reach this instance's flows. The camera switches, the camera publication record and
 * the revocation journal are serialized on one lock and written with commit(), so callers learn
 * whether the write was saved.
 */
package video.pose.app.camera

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import video.pose.app.album.AutoDownload
import video.pose.app.calls.CallCaptionPrefs
import video.pose.app.calls.CaptionMode
import video.pose.app.captions.CAPTION_MENU_CODES
import video.pose.app.captions.CAPTION_MODES
import video.pose.app.chat.TalkKeyChoice
import video.pose.app.chat.TalkRoutePreference
import video.pose.app.media.VoiceDenoise
import video.pose.app.ui.AppLanguage
import video.pose.app.ui.AppTheme
import video.pose.app.ui.AppThemeState
import video.pose.app.ui.PlatformLanguage
import video.pose.app.ui.Strings
import video.pose.core.i18n.Langs
import video.pose.core.interval.RunPlan
import video.pose.core.interval.ShortCountdown

/**
 * Small local app settings, stored in SharedPreferences and exposed as state flows.
 */
class AppSettings(context: Context, fileName: String = FILE) : BackgroundAvailability.Setting, CameraSwitchSettings, ArmedDefault.Store {
    /**
     * Both the preferences and the stored context come from the application context, so this
     * object holds no reference to an activity passed in.
     */
    private val preferences = context.applicationContext.getSharedPreferences(fileName, Context.MODE_PRIVATE)
    private val appContext = context.applicationContext

    init {
        // Kotlin runs property initializers and init blocks in textual order, so this migration
        // runs before any flow below reads the caption mode or translate flags. apply() updates
        // the in-memory map at once, so those later reads already see any values it rewrote.
        applyTranslationDefault(preferences)
    }

    /**
     * Note state is mirrored in a flow; it becomes true only through saveDefaultOn or
     * markArmedDefaultApplied(true) and false only through dismissArmedDefaultNote.
     */
    private val _armedDefaultNote = MutableStateFlow(preferences.getBoolean(BACKGROUND_DEFAULT_NOTE, false))
    val armedDefaultNote: StateFlow<Boolean> = _armedDefaultNote

    /**
     * Reads the stored flag directly each time; with nothing stored the background camera counts
     * as off.
     */
    override fun enabled(): Boolean = preferences.getBoolean(BACKGROUND_CAMERA, false)

    // commit(), not apply(): the caller is told whether the write was saved.
    override fun save(enabled: Boolean): Boolean =
        preferences.edit().putBoolean(BACKGROUND_CAMERA, enabled)
            .putBoolean(BACKGROUND_DEFAULT_APPLIED, true).commit()

    /**
     * True once save, saveDefaultOn or markArmedDefaultApplied has written the applied marker; the
     * default-on decision keys off this flag.
     */
    override fun armedDefaultApplied(): Boolean = preferences.getBoolean(BACKGROUND_DEFAULT_APPLIED, false)

    /**
     * Writes camera-on, applied and note-due in one commit. The note flow is raised only when
     * commit() reports success, so a failed write leaves the flow showing no note.
     */
    override fun saveDefaultOn(): Boolean =
        preferences.edit().putBoolean(BACKGROUND_CAMERA, true)
            .putBoolean(BACKGROUND_DEFAULT_APPLIED, true)
            .putBoolean(BACKGROUND_DEFAULT_NOTE, true).commit().also { if (it) _armedDefaultNote.value = true }

    /**
     * Marks the default as handled without turning the camera on. The note flag is written and
     * published only when noteDue is true; the write is queued with apply(), so nothing reports
     * whether it was saved.
     */
    override fun markArmedDefaultApplied(noteDue: Boolean) {
        val e = preferences.edit().putBoolean(BACKGROUND_DEFAULT_APPLIED, true)
        if (noteDue) e.putBoolean(BACKGROUND_DEFAULT_NOTE, true)
        e.apply()
        if (noteDue) _armedDefaultNote.value = true
    }

    /** Hides the default-on note and marks the background camera as disclosed. */
    fun dismissArmedDefaultNote() {
        // The flow is cleared before the write is queued, so observers hide the note at once; the
        // same edit records the background camera as disclosed.
        _armedDefaultNote.value = false
        preferences.edit().putBoolean(BACKGROUND_DEFAULT_NOTE, false)
            .putBoolean(BACKGROUND_DISCLOSED, true).apply()
    }

    /**
     * One stored string drives two flows: "screen" and "screen_camera" both make localScreen true,
     * while only "screen_camera" makes localScreenCamera true. Any other or missing value reads as
     * camera for both.
     */
    private val _localSource = MutableStateFlow(
        preferences.getString("localSource", "camera") in setOf("screen", "screen_camera")
    )
    val localScreen: StateFlow<Boolean> = _localSource
    private val _screenCamera = MutableStateFlow(
        preferences.getString("localSource", "camera") == "screen_camera"
    )
    val localScreenCamera: StateFlow<Boolean> = _screenCamera

    fun setLocalScreen(screen: Boolean) = setLocalSource(if (screen) "screen" else "camera")

    /**
     * Any value outside the three names throws IllegalArgumentException before anything changes.
     * For example, "screen_camera" sets both flows true and "camera" sets both false.
     */
    fun setLocalSource(source: String) {
        require(source in setOf("camera", "screen", "screen_camera"))
        _localSource.value = source != "camera"
        _screenCamera.value = source == "screen_camera"
        // Choosing screen plus camera with no stored facing at all defaults the facing to front;
        // an explicit stored facing, even "back", is kept.
        if (_screenCamera.value && !preferences.contains(CAMERA_FACING)) setCameraFacing("front")
        preferences.edit().putString("localSource", source).apply()
    }

    /** Screen-capture quality: 720 or 1080 (default). */
    private val _screenQuality = MutableStateFlow(
        preferences.getInt(SCREEN_QUALITY, 1080).takeIf { it in listOf(720, 1080) } ?: 1080
    )
    val screenQuality: StateFlow<Int> = _screenQuality
    /**
     * Only 720 and 1080 are accepted; any other value returns without changing the flow or the
     * stored value. On read, an out-of-list stored number becomes 1080.
     */
    fun setScreenQuality(quality: Int) {
        if (quality !in listOf(720, 1080)) return
        _screenQuality.value = quality
        preferences.edit().putInt(SCREEN_QUALITY, quality).apply()
    }

    /** Keep the screen on. */
    private val _keepScreenOn = MutableStateFlow(preferences.getBoolean(KEEP_SCREEN_ON, false))
    val keepScreenOn: StateFlow<Boolean> = _keepScreenOn
    /**
     * Always returns true; the write goes through apply(), so the result does not reflect whether
     * it reached disk.
     */
    fun setKeepScreenOn(on: Boolean): Boolean {
        _keepScreenOn.value = on
        preferences.edit().putBoolean(KEEP_SCREEN_ON, on).apply()
        return true
    }

    /** Delay view; off by default. */
    private val _delayView = MutableStateFlow(preferences.getBoolean("delayView", false))
    val delayView: StateFlow<Boolean> = _delayView
    fun setDelayView(on: Boolean) {
        _delayView.value = on
        preferences.edit().putBoolean("delayView", on).apply()
    }

    /** Rider countdown in seconds, default 5. */
    private val _riderCountdownSeconds = MutableStateFlow(
        preferences.getInt(RIDER_COUNTDOWN, RIDER_COUNTDOWN_DEFAULT)
    )
    val riderCountdownSeconds: StateFlow<Int> = _riderCountdownSeconds

    /** Rider maximum recording duration in seconds, default 60. */
    private val _riderMaxDurationSeconds = MutableStateFlow(
        preferences.getInt(RIDER_MAX_DURATION, RIDER_MAX_DURATION_DEFAULT)
    )
    val riderMaxDurationSeconds: StateFlow<Int> = _riderMaxDurationSeconds

    /** Local and custom timings; stored values out of range read as 0. */
    private val _localCountdownSeconds = MutableStateFlow(
        preferences.getInt(LOCAL_COUNTDOWN, 0).takeIf { it in LOCAL_COUNTDOWN_RANGE } ?: 0
    )
    val localCountdownSeconds: StateFlow<Int> = _localCountdownSeconds
    /**
     * Stored local and custom maximums pass localMaxValid, so 0 or a value in the local plan range
     * is kept and anything else reads as 0.
     */
    private val _localMaxSeconds = MutableStateFlow(
        preferences.getInt(LOCAL_MAX, 0).takeIf(::localMaxValid) ?: 0
    )
    val localMaxSeconds: StateFlow<Int> = _localMaxSeconds
    private val _customCountdownSeconds = MutableStateFlow(
        preferences.getInt(CUSTOM_COUNTDOWN, 0).takeIf { it in LOCAL_COUNTDOWN_RANGE } ?: 0
    )
    val customCountdownSeconds: StateFlow<Int> = _customCountdownSeconds
    private val _customMaxSeconds = MutableStateFlow(
        preferences.getInt(CUSTOM_MAX, 0).takeIf(::localMaxValid) ?: 0
    )
    val customMaxSeconds: StateFlow<Int> = _customMaxSeconds

    /**
     * The countdown is clamped into 3..600 before it is published and stored, so 1 becomes 3 and
     * 900 becomes 600, and the method always returns true. The value read at construction is not
     * clamped.
     */
    fun setRiderCountdownSeconds(seconds: Int): Boolean {
        _riderCountdownSeconds.value = seconds.coerceIn(RIDER_COUNTDOWN_SECONDS)
        preferences.edit().putInt(RIDER_COUNTDOWN, _riderCountdownSeconds.value).apply()
        return true
    }

    /**
     * Clamped into the cross-device duration range from RunPlan rather than rejected, then stored;
     * the method always returns true.
     */
    fun setRiderMaxDurationSeconds(seconds: Int): Boolean {
        _riderMaxDurationSeconds.value = seconds.coerceIn(RIDER_PLAN_SECONDS)
        preferences.edit().putInt(RIDER_MAX_DURATION, _riderMaxDurationSeconds.value).apply()
        return true
    }

    /**
     * Unlike the rider setters, local and custom values are rejected rather than clamped: an
     * out-of-range value returns false and leaves both the flow and the stored value as they were.
     */
    fun setLocalCountdownSeconds(seconds: Int): Boolean {
        if (seconds !in LOCAL_COUNTDOWN_RANGE) return false
        _localCountdownSeconds.value = seconds
        preferences.edit().putInt(LOCAL_COUNTDOWN, seconds).apply()
        return true
    }

    /**
     * Accepts 0 or any value in the local plan range through localMaxValid; any other value
     * returns false without a write.
     */
    fun setLocalMaxSeconds(seconds: Int): Boolean {
        if (!localMaxValid(seconds)) return false
        _localMaxSeconds.value = seconds
        preferences.edit().putInt(LOCAL_MAX, seconds).apply()
        return true
    }

    fun setCustomCountdownSeconds(seconds: Int): Boolean {
        if (seconds !in LOCAL_COUNTDOWN_RANGE) return false
        _customCountdownSeconds.value = seconds
        preferences.edit().putInt(CUSTOM_COUNTDOWN, seconds).apply()
        return true
    }

    fun setCustomMaxSeconds(seconds: Int): Boolean {
        if (!localMaxValid(seconds)) return false
        _customMaxSeconds.value = seconds
        preferences.edit().putInt(CUSTOM_MAX, seconds).apply()
        return true
    }

    /**
     * Read directly from preferences; it becomes true through saveDisclosed or
     * dismissArmedDefaultNote.
     */
    fun disclosed(): Boolean = preferences.getBoolean(BACKGROUND_DISCLOSED, false)

    fun saveDisclosed() {
        preferences.edit().putBoolean(BACKGROUND_DISCLOSED, true).apply()
    }

    /**
     * The record key is resolved during construction through recordKeyMigrated, which may also
     * rewrite the stored keys.
     */
    private val _recordKey = MutableStateFlow(recordKeyMigrated())
    val recordKey: StateFlow<RecordKeyChoice> = _recordKey
    /**
     * Counts calls to setRecordKey and setShutterRemote since this instance was built; the
     * migration's own write is not counted.
     */
    private val recordingKeyWriteCount = AtomicLong()

    val recordingKeyWrites: Long
        get() = recordingKeyWriteCount.get()

    /**
     * The counter is bumped even when the value equals the current one, so every call counts as a
     * write.
     */
    fun setRecordKey(value: RecordKeyChoice) {
        recordingKeyWriteCount.incrementAndGet()
        _recordKey.value = value
        preferences.edit().putString(RECORD_KEY, value.key).apply()
    }

    /** Migrates the old volume-up flag: VOLUME_UP unless it was explicitly off. */
    private fun recordKeyMigrated(): RecordKeyChoice {
        // A stored record key wins and skips the migration entirely; its string goes through
        // RecordKeyChoice.of.
        preferences.getString(RECORD_KEY, null)?.let { return RecordKeyChoice.of(it) }
        val migrated = if (preferences.getBoolean(VOLUME_UP_RECORDING, true)) {
            RecordKeyChoice.VOLUME_UP
        } else {
            RecordKeyChoice.OFF
        }
        // The migrated key is written and the old flag removed in one edit, so the migration runs
        // only once: the next construction finds RECORD_KEY and returns at the first check.
        preferences.edit()
            .putString(RECORD_KEY, migrated.key)
            .remove(VOLUME_UP_RECORDING)
            .apply()
        return migrated
    }

    /** Shutter remote; off by default. */
    private val _shutterRemote = MutableStateFlow(preferences.getBoolean(SHUTTER_REMOTE, false))
    val shutterRemote: StateFlow<Boolean> = _shutterRemote
    fun setShutterRemote(on: Boolean) {
        // The shutter-remote setter shares the record-key write counter, so recordingKeyWrites
        // counts changes to either input.
        recordingKeyWriteCount.incrementAndGet()
        _shutterRemote.value = on
        preferences.edit().putBoolean(SHUTTER_REMOTE, on).apply()
    }

    private val _recordingVoice = MutableStateFlow(preferences.getBoolean(RECORDING_VOICE, true))
    val recordingVoice: StateFlow<Boolean> = _recordingVoice
    fun setRecordingVoice(on: Boolean) {
        _recordingVoice.value = on
        preferences.edit().putBoolean(RECORDING_VOICE, on).apply()
    }

    private val _recordingTones = MutableStateFlow(preferences.getBoolean(RECORDING_TONES, true))
    val recordingTones: StateFlow<Boolean> = _recordingTones
    fun setRecordingTones(on: Boolean) {
        _recordingTones.value = on
        preferences.edit().putBoolean(RECORDING_TONES, on).apply()
    }

    private val _recordingVibration = MutableStateFlow(preferences.getBoolean(RECORDING_VIBRATION, true))
    val recordingVibration: StateFlow<Boolean> = _recordingVibration
    fun setRecordingVibration(on: Boolean) {
        _recordingVibration.value = on
        preferences.edit().putBoolean(RECORDING_VIBRATION, on).apply()
    }

    /** Chosen speech language code; null falls back to the account language, then the UI language. */
    private val _speechLanguage = MutableStateFlow(preferences.getString(SPEECH_LANGUAGE, null))
    val speechLanguage: StateFlow<String?> = _speechLanguage
    /**
     * A null choice removes the stored key rather than storing null, so the next construction
     * reads null and resolution falls back to the account language.
     */
    fun setSpeechLanguage(value: String?) {
        _speechLanguage.value = value
        preferences.edit().let { if (value == null) it.remove(SPEECH_LANGUAGE) else it.putString(SPEECH_LANGUAGE, value) }.apply()
    }

    /** Speech language derived from the account; used when no explicit choice is set. */
    private val _accountSpeechLanguage = MutableStateFlow(
        preferences.getString(ACCOUNT_SPEECH_LANGUAGE, null)
    )
    val accountSpeechLanguage: StateFlow<String?> = _accountSpeechLanguage
    fun setAccountSpeechLanguage(value: String?) {
        _accountSpeechLanguage.value = value
        preferences.edit().let {
            if (value == null) it.remove(ACCOUNT_SPEECH_LANGUAGE)
            else it.putString(ACCOUNT_SPEECH_LANGUAGE, value)
        }.apply()
    }

    /** The effective speech language code. */
    fun resolvedSpeechLanguage(): String = resolveSpeech(
        _speechLanguage.value,
        _accountSpeechLanguage.value,
        AppLanguage.lang
    )

    /**
     * Only language codes listed in Langs.CODES are read back, each from "voice." plus the code; a
     * stored voice for any other code is not loaded into the map.
     */
    private val _voices = MutableStateFlow(
        Langs.CODES.mapNotNull { language ->
            preferences.getString(VOICE_PREFIX + language, null)?.let { language to it }
        }.toMap()
    )
    val voices: StateFlow<Map<String, String>> = _voices
    fun setVoice(lang: String, name: String?) {
        // Builds a new map rather than mutating the current one, so the flow emits a distinct
        // value; null removes both the map entry and the stored key.
        _voices.value = if (name == null) _voices.value - lang else _voices.value + (lang to name)
        preferences.edit().let { if (name == null) it.remove(VOICE_PREFIX + lang) else it.putString(VOICE_PREFIX + lang, name) }.apply()
    }

    /** Player note overlay; on by default. */
    private val _playerOverlayNotes = MutableStateFlow(preferences.getBoolean(PLAYER_OVERLAY_NOTES, true))
    val playerOverlayNotes: StateFlow<Boolean> = _playerOverlayNotes
    fun setPlayerOverlayNotes(on: Boolean) {
        _playerOverlayNotes.value = on
        preferences.edit().putBoolean(PLAYER_OVERLAY_NOTES, on).apply()
    }

    private val _captionsOn = MutableStateFlow(preferences.getBoolean(CAPTIONS_ON, true))
    val captionsOn: StateFlow<Boolean> = _captionsOn
    fun setCaptionsOn(on: Boolean) {
        _captionsOn.value = on
        preferences.edit().putBoolean(CAPTIONS_ON, on).apply()
    }

    /** Caption on/off and mode for calls. */
    val callCaptionPrefs: CallCaptionPrefs = object : CallCaptionPrefs {
        // Call caption settings have no flow: each get reads preferences and each set queues a
        // write with apply().
        override var on: Boolean
            get() = preferences.getBoolean(CALL_CAPTIONS_ON, true)
            set(value) {
                preferences.edit().putBoolean(CALL_CAPTIONS_ON, value).apply()
            }

        // Resolution order: the stored mode string, if any, is returned as is. Otherwise the
        // legacy boolean decides: absent or true gives ORIGINAL's key and false gives
        // TRANSLATION's key. The setter stores any string without checking it.
        override var mode: String
            get() = preferences.getString(CALL_CAPTIONS_MODE, null)
                ?: if (!preferences.contains(CALL_CAPTIONS_ORIGINAL) ||
                    preferences.getBoolean(CALL_CAPTIONS_ORIGINAL, true)
                ) CaptionMode.ORIGINAL.key else CaptionMode.TRANSLATION.key
            set(value) {
                preferences.edit().putString(CALL_CAPTIONS_MODE, value).apply()
            }
    }

    /**
     * Captured before the init block below removes the legacy caption language, so both the
     * caption-language flow and that block see the original stored value.
     */
    private val legacyCaptionOriginal = preferences.getString(CAPTION_LANGUAGE, null) == CAPTIONS_ORIGINAL
    /**
     * A missing stored mode or one outside CAPTION_MODES reads as "original".
     */
    private val _captionMode = MutableStateFlow(
        preferences.getString(CAPTION_MODE, null)?.takeIf { it in CAPTION_MODES } ?: "original"
    )
    val captionMode: StateFlow<String> = _captionMode
    fun setCaptionMode(mode: String) {
        // An invalid mode is replaced by "original" before it is published and stored, so the flow
        // and the file always agree.
        val safe = mode.takeIf { it in CAPTION_MODES } ?: "original"
        _captionMode.value = safe
        preferences.edit().putString(CAPTION_MODE, safe).apply()
    }

    /**
     * A legacy "orig" value or a code outside CAPTION_MENU_CODES reads as null, which means no
     * caption language.
     */
    private val _captionLanguage = MutableStateFlow(
        preferences.getString(CAPTION_LANGUAGE, null)
            ?.takeIf { !legacyCaptionOriginal && it in CAPTION_MENU_CODES }
    )
    val captionLanguage: StateFlow<String?> = _captionLanguage
    fun setCaptionLanguage(language: String?) {
        // A code outside CAPTION_MENU_CODES becomes null, and null removes the stored key rather
        // than storing an empty value.
        val safe = language?.takeIf { it in CAPTION_MENU_CODES }
        _captionLanguage.value = safe
        preferences.edit().let { if (safe == null) it.remove(CAPTION_LANGUAGE) else it.putString(CAPTION_LANGUAGE, safe) }.apply()
    }
    /**
     * This block must come after the two caption fields above: they read CAPTION_LANGUAGE before
     * it is removed here.
     */
    init {
        // The legacy "orig" caption language becomes the original mode once; the language is cleared.
        if (legacyCaptionOriginal) {
            preferences.edit().putString(CAPTION_MODE, "original").remove(CAPTION_LANGUAGE).apply()
        }
    }

    private val _reviewGrid = MutableStateFlow(preferences.getBoolean(REVIEW_GRID, true))
    val reviewGrid: StateFlow<Boolean> = _reviewGrid
    fun setReviewGrid(grid: Boolean): Boolean {
        _reviewGrid.value = grid
        preferences.edit().putBoolean(REVIEW_GRID, grid).apply()
        return true
    }

    private val _guestMode = MutableStateFlow(preferences.getBoolean(GUEST_MODE, false))
    val guestMode: StateFlow<Boolean> = _guestMode
    fun setGuestMode(on: Boolean): Boolean {
        _guestMode.value = on
        preferences.edit().putBoolean(GUEST_MODE, on).apply()
        return true
    }

    /** The camera ids chosen last time. */
    private val _lastCameraIds = MutableStateFlow(
        preferences.getStringSet(LAST_CAMERA_IDS, emptySet())?.toSet().orEmpty()
    )
    val lastCameraIds: StateFlow<Set<String>> = _lastCameraIds
    fun setLastCameraIds(ids: Set<String>): Boolean {
        // The flow holds a read-only copy of the given set, while the same ids are written as a
        // string set.
        _lastCameraIds.value = ids.toSet()
        preferences.edit().putStringSet(LAST_CAMERA_IDS, ids).apply()
        return true
    }

    /** The mode chosen on the camera; null when none was chosen. */
    private val _recordMode = MutableStateFlow(preferences.getString(RECORD_MODE, null))
    val recordMode: StateFlow<String?> = _recordMode
    fun setRecordMode(value: String?): Boolean {
        _recordMode.value = value
        // Passing null to putString removes the key, which is how clearing the mode to null is
        // persisted.
        preferences.edit().putString(RECORD_MODE, value).apply()
        return true
    }

    /** "back" (default) or "front". */
    private val _cameraFacing = MutableStateFlow(preferences.getString(CAMERA_FACING, null) ?: "back")
    val cameraFacing: StateFlow<String> = _cameraFacing
    /**
     * Any string is accepted and stored without validation; readers get "back" only when nothing
     * is stored.
     */
    fun setCameraFacing(value: String): Boolean {
        _cameraFacing.value = value
        preferences.edit().putString(CAMERA_FACING, value).apply()
        return true
    }

    /** Grid overlay on the camera; off by default. */
    private val _cameraGrid = MutableStateFlow(preferences.getBoolean(CAMERA_GRID, false))
    val cameraGrid: StateFlow<Boolean> = _cameraGrid
    fun setCameraGrid(on: Boolean): Boolean {
        _cameraGrid.value = on
        preferences.edit().putBoolean(CAMERA_GRID, on).apply()
        return true
    }

    /** One-shot flag: cleared the first time it is consumed. */
    private val _landOnPeople = MutableStateFlow(preferences.getBoolean(LAND_ON_PEOPLE, true))
    val landOnPeople: StateFlow<Boolean> = _landOnPeople
    /**
     * Returns true only on the call that actually clears the flag; later calls return false and
     * write nothing. Only resetUserSettings turns it back on.
     */
    fun clearLandOnPeople(): Boolean {
        if (!_landOnPeople.value) return false
        _landOnPeople.value = false
        preferences.edit().putBoolean(LAND_ON_PEOPLE, false).apply()
        return true
    }

    /** Hold uploads to Wi-Fi or charging; off by default. */
    private val _uploadWifiOrCharging = MutableStateFlow(preferences.getBoolean(UPLOAD_WIFI_OR_CHARGING, false))
    val uploadWifiOrCharging: StateFlow<Boolean> = _uploadWifiOrCharging
    fun setUploadWifiOrCharging(on: Boolean): Boolean {
        _uploadWifiOrCharging.value = on
        preferences.edit().putBoolean(UPLOAD_WIFI_OR_CHARGING, on).apply()
        return true
    }

    /** Automatic download policy. */
    private val _autoDownload = MutableStateFlow(AutoDownload.of(preferences.getString(AUTO_DOWNLOAD, null)))
    val autoDownload: StateFlow<AutoDownload> = _autoDownload
    /**
     * Stores the policy's key; the value read back goes through AutoDownload.of, including when
     * nothing is stored.
     */
    fun setAutoDownload(policy: AutoDownload): Boolean {
        _autoDownload.value = policy
        preferences.edit().putString(AUTO_DOWNLOAD, policy.key).apply()
        return true
    }

    /**
     * The app-language preference: a language code, or null to follow the system.
     * A stored legacy "zh" reads as "zh-Hans".
     */
    private val _language = MutableStateFlow(
        preferences.getString(LANGUAGE, null)?.let { if (it == "zh") "zh-Hans" else it }
    )
    val language: StateFlow<String?> = _language
    /**
     * The value is always published to the flow and stored. The global language state is updated
     * only when the "pose.lang" system property is absent, and the platform is told only when
     * platform is true.
     */
    fun setLanguage(value: String?, platform: Boolean = true) {
        _language.value = value
        preferences.edit().let { if (value == null) it.remove(LANGUAGE) else it.putString(LANGUAGE, value) }.apply()
        // With the "pose.lang" override set, the stored choice changes but AppLanguage and the
        // platform language are left alone.
        if (System.getProperty("pose.lang") != null) return
        // Strings.table is called only for a non-null code that Langs.isLang accepts; null or an
        // unknown code skips it.
        if (value != null && Langs.isLang(value)) Strings.table(value)
        AppLanguage.choice = value
        if (platform) PlatformLanguage.publish(appContext, value, this)
    }

    /**
     * No flow backs this value. The getter reads preferences and the setter queues a write, where
     * null removes the key.
     */
    var platformLanguage: String?
        get() = preferences.getString(PLATFORM_LANGUAGE, null)
        set(value) {
            preferences.edit().putString(PLATFORM_LANGUAGE, value).apply()
        }

    /** The language derived from the account, kept apart from the explicit choice. */
    private val _accountLanguage = MutableStateFlow(preferences.getString(ACCOUNT_LANGUAGE, null))
    val accountLanguage: StateFlow<String?> = _accountLanguage
    /**
     * Seeds the global language holders from the stored values at construction, unless the
     * "pose.lang" override is set.
     */
    init {
        // A "pose.lang" system property overrides the stored languages.
        if (System.getProperty("pose.lang") == null) {
            AppLanguage.choice = _language.value
            AppLanguage.accountChoice = _accountLanguage.value
        }
    }

    /** Persists the account-derived language. */
    fun setAccountLanguage(value: String?) {
        _accountLanguage.value = value
        preferences.edit().let { transaction ->
            if (value == null) transaction.remove(ACCOUNT_LANGUAGE)
            else transaction.putString(ACCOUNT_LANGUAGE, value)
        }.apply()
        // The account language is always stored and published to the flow, but it reaches
        // AppLanguage only without the "pose.lang" override.
        if (System.getProperty("pose.lang") != null) return
        AppLanguage.accountChoice = value
    }

    init {
        // One-time removal of a stored light theme, so it no longer counts as a choice.
        if (!preferences.getBoolean(THEME_IMPLICIT_CLEARED, false)) {
            // The marker is written in the same edit as the removal, so the check runs once per
            // install. Only a stored value equal to AppTheme.LIGHT's key is removed; other themes
            // stay.
            val editor = preferences.edit().putBoolean(THEME_IMPLICIT_CLEARED, true)
            if (preferences.getString(APP_THEME, null) == AppTheme.LIGHT.key) editor.remove(APP_THEME)
            editor.apply()
        }
    }

    /**
     * The theme the user chose, or null when none; [appTheme] falls back to AppTheme.DEFAULT.
     */
    private val _themeChosen = MutableStateFlow(AppTheme.chosen(preferences.getString(APP_THEME, null)))
    val themeChosen: StateFlow<AppTheme?> = _themeChosen
    /**
     * The effective theme: the chosen one, or AppTheme.DEFAULT when none was chosen. It must be
     * initialised after the migration above so a removed light theme is not read as a choice.
     */
    private val _appTheme = MutableStateFlow(_themeChosen.value ?: AppTheme.DEFAULT)
    val appTheme: StateFlow<AppTheme> = _appTheme
    init {
        if (System.getProperty("pose.theme") == null) AppThemeState.choice = _appTheme.value
    }

    /**
     * Sets both the chosen and the effective flows, so themeChosen stops being null. The global
     * theme holder is updated only without the "pose.theme" override.
     */
    fun setAppTheme(value: AppTheme) {
        _themeChosen.value = value
        _appTheme.value = value
        preferences.edit().putString(APP_THEME, value.key).apply()
        if (System.getProperty("pose.theme") == null) AppThemeState.choice = value
    }

    /**
     * Clearing differs from choosing the default: themeChosen becomes null and the key is removed,
     * while appTheme shows AppTheme.DEFAULT.
     */
    fun clearAppTheme() {
        _themeChosen.value = null
        _appTheme.value = AppTheme.DEFAULT
        preferences.edit().remove(APP_THEME).apply()
        if (System.getProperty("pose.theme") == null) AppThemeState.choice = AppTheme.DEFAULT
    }

    /** Restores the user settings to their defaults; throws when the settings cannot be saved. */
    fun resetUserSettings() {
        // Each setter queues its own apply(), so every reset value reaches the flows at once.
        // Settings outside this list are left untouched, including the background camera, camera
        // switches, screen source and quality, delay view, translation flags, notification answer,
        // schedule template and the revocation journal.
        setKeepScreenOn(false)
        setRiderCountdownSeconds(RIDER_COUNTDOWN_DEFAULT)
        setRiderMaxDurationSeconds(RIDER_MAX_DURATION_DEFAULT)
        setLocalCountdownSeconds(0)
        setLocalMaxSeconds(0)
        setCustomCountdownSeconds(0)
        setCustomMaxSeconds(0)
        setRecordMode(null)
        setCameraGrid(false)
        setCameraFacing("back")
        setRecordKey(RecordKeyChoice.VOLUME_UP)
        setShutterRemote(false)
        setRecordingVoice(true)
        setRecordingTones(true)
        setRecordingVibration(true)
        // Iterates the keys of the current immutable map; setVoice replaces the flow's map rather
        // than mutating it, so removing each voice does not disturb the loop.
        voices.value.keys.forEach { language -> setVoice(language, null) }
        setSpeechLanguage(null)
        setAccountSpeechLanguage(null)
        setPlayerOverlayNotes(true)
        setCaptionsOn(true)
        setCaptionMode("original")
        setCaptionLanguage(null)
        setReviewGrid(true)
        setLastCameraIds(emptySet())
        setUploadWifiOrCharging(false)
        setAutoDownload(AutoDownload.ALWAYS)
        setLanguage(null)
        setAccountLanguage(null)
        clearAppTheme()
        setGuestMode(false)
        // These two flags are set directly because they have no plain setter. Listening disclosure
        // reads as true when its key is absent, so removing the key below stays consistent with
        // the flow.
        _landOnPeople.value = true
        _talkListenDisclosed.value = true
        preferences.edit()
            .putBoolean(LAND_ON_PEOPLE, true)
            .remove(TALK_LISTEN_DISCLOSED)
            .remove(TALK_LISTEN_OFF_BY_EXIT)
            .remove(TALK_NOTIFY_DISMISSED_GROUP)
            .remove(TALK_NOTIFY_DISMISSED_SEQ)
            .apply()
        // Runs after the edit above has removed TALK_LISTEN_OFF_BY_EXIT, so listening ends up on
        // with no pending exit flag.
        setTalkListen(true)
        setTalkNotify(true)
        setTalkMentionNotify(true)
        setTalkReadAloud(false)
        setTalkRoute(TalkRoutePreference.of(""))
        setTalkGain(1f)
        setTalkMuteWhileRecording(false)
        setTalkKey(TalkKeyChoice.of(null))
        setTalkTones(true)
        setTalkDenoise(false)
        // Earlier writes were queued with apply(). An empty editor is committed here and a false
        // result throws IllegalStateException with "settings not saved".
        check(preferences.edit().commit()) { "settings not saved" }
    }

    // Per-direction camera switches, both open by default.
    private fun readSwitches() = CameraSwitchState(
        allow = preferences.getBoolean(ALLOW_OTHERS_AS_CAMERA, true),
        allowSeq = preferences.getLong(ALLOW_SWITCH_SEQ, 0L),
        control = preferences.getBoolean(CONTROL_OTHER_CAMERAS, true),
        controlSeq = preferences.getLong(CONTROL_SWITCH_SEQ, 0L),
    )

    /**
     * Guards the switch state, the publication record and the revocation journal, so each
     * read-modify-commit on them is done by one thread at a time.
     */
    private val cameraLock = Any()
    /**
     * Each switch carries a sequence number that grows by one on every change to that switch; all
     * four values are read from preferences at construction, with both switches open by default.
     */
    private val _switches = MutableStateFlow(readSwitches())
    override val switches: StateFlow<CameraSwitchState> = _switches
    private val _allowOthersAsCamera = MutableStateFlow(_switches.value.allow)
    override val allowOthersAsCamera: StateFlow<Boolean> = _allowOthersAsCamera
    private val _controlOtherCameras = MutableStateFlow(_switches.value.control)
    override val controlOtherCameras: StateFlow<Boolean> = _controlOtherCameras
    /**
     * A copy-on-write list lets listeners be added or removed while commitSwitches is iterating
     * over it.
     */
    private val switchListeners = CopyOnWriteArrayList<(CameraSwitchState) -> Unit>()
    /**
     * The returned handle removes this listener when closed. Adding the same lambda twice
     * registers it twice, and one close removes one registration.
     */
    override fun observeSwitches(listener: (CameraSwitchState) -> Unit): AutoCloseable {
        switchListeners.add(listener)
        return AutoCloseable { switchListeners.remove(listener) }
    }

    /**
     * Commits all four keys first; only on success are the three flows and every listener updated,
     * so observers never see a state that failed to save.
     */
    private fun commitSwitches(next: CameraSwitchState): Boolean {
        val saved = preferences.edit()
            .putBoolean(ALLOW_OTHERS_AS_CAMERA, next.allow)
            .putLong(ALLOW_SWITCH_SEQ, next.allowSeq)
            .putBoolean(CONTROL_OTHER_CAMERAS, next.control)
            .putLong(CONTROL_SWITCH_SEQ, next.controlSeq)
            .commit()
        if (!saved) return false
        _switches.value = next
        _allowOthersAsCamera.value = next.allow
        _controlOtherCameras.value = next.control
        // Listeners run on the calling thread while cameraLock is held, because every caller of
        // this method holds it.
        switchListeners.forEach { it(next) }
        return true
    }

    /**
     * A no-op request returns true without writing. A change bumps only allowSeq, for example
     * allow true with seq 4 becomes false with seq 5, and the result is the commit outcome.
     */
    override fun setAllowOthersAsCamera(on: Boolean): Boolean = synchronized(cameraLock) {
        val current = _switches.value
        current.allow == on || commitSwitches(
            current.copy(allow = on, allowSeq = current.allowSeq + 1)
        )
    }

    /**
     * Same pattern for the control switch: unchanged returns true, and a change bumps controlSeq
     * by one and returns whether the commit succeeded.
     */
    override fun setControlOtherCameras(on: Boolean): Boolean = synchronized(cameraLock) {
        val current = _switches.value
        current.control == on || commitSwitches(
            current.copy(control = on, controlSeq = current.controlSeq + 1)
        )
    }

    /**
     * Rebuilds the single stored publication record; without a stored identity there is no record
     * and the result is null.
     */
    private fun storedPublication(): CameraPublication? {
        val identity = preferences.getString(CAMERA_PUB_IDENTITY, null) ?: return null
        // The acknowledged intent exists only when its revision key is present; its value defaults
        // to true if that key alone is missing.
        val acked = if (preferences.contains(CAMERA_PUB_ACK_REVISION)) {
            CameraPreferenceIntent(
                preferences.getBoolean(CAMERA_PUB_ACK_VALUE, true),
                preferences.getLong(CAMERA_PUB_ACK_REVISION, 0L),
            )
        } else {
            null
        }
        return CameraPublication(
            identity = identity,
            generation = preferences.getLong(CAMERA_PUB_GENERATION, 0L),
            intent = CameraPreferenceIntent(
                preferences.getBoolean(CAMERA_PUB_VALUE, true),
                preferences.getLong(CAMERA_PUB_REVISION, 0L),
            ),
            acked = acked,
            exhausted = preferences.getBoolean(CAMERA_PUB_EXHAUSTED, false),
        )
    }

    /**
     * Writes the whole record in one commit and returns the commit result. A null acknowledgement
     * removes both ack keys so a later read returns no ack.
     */
    private fun savePublication(p: CameraPublication): Boolean = preferences.edit()
        .putString(CAMERA_PUB_IDENTITY, p.identity)
        .putLong(CAMERA_PUB_GENERATION, p.generation)
        .putBoolean(CAMERA_PUB_EXHAUSTED, p.exhausted)
        .putBoolean(CAMERA_PUB_VALUE, p.intent.allow)
        .putLong(CAMERA_PUB_REVISION, p.intent.revision)
        .apply {
            // The apply block here is Kotlin's scope function on the editor, not
            // SharedPreferences' asynchronous apply(); the commit() below performs the write.
            val a = p.acked
            if (a == null) {
                remove(CAMERA_PUB_ACK_VALUE).remove(CAMERA_PUB_ACK_REVISION)
            } else {
                putBoolean(CAMERA_PUB_ACK_VALUE, a.allow)
                    .putLong(CAMERA_PUB_ACK_REVISION, a.revision)
            }
        }
        .commit()

    /**
     * A record counts as active only if both identity and generation match what is stored;
     * activating again raises the generation, so calls made with an older generation get null.
     */
    private fun active(identity: String, generation: Long): CameraPublication? =
        storedPublication()?.takeIf { it.identity == identity && it.generation == generation }

    /**
     * Looks up by identity alone, ignoring generation.
     */
    override fun cameraPublication(identity: String): CameraPublication? = synchronized(cameraLock) {
        storedPublication()?.takeIf { it.identity == identity }
    }

    /**
     * Each activation starts a new generation and returns it, or null if the commit fails.
     */
    override fun activateCameraPublication(identity: String): Long? = synchronized(cameraLock) {
        val old = storedPublication()
        val value = _switches.value.allow
        // The same identity keeps its intent, acknowledgement and exhausted flag and only raises
        // the generation. A different identity starts fresh from the current allow switch: allow
        // true begins at revision 0 and false at revision 1. For example, stored generation 4 for
        // "a" and activating "b" with allow false gives generation 5 and intent false at revision
        // 1.
        val next = if (old?.identity == identity) {
            old.copy(generation = old.generation + 1)
        } else {
            // New or different identity: seed the intent from the current switch.
            CameraPublication(
                identity = identity,
                generation = (old?.generation ?: 0L) + 1,
                intent = CameraPreferenceIntent(value, if (value) 0L else 1L),
                acked = null,
                exhausted = false,
            )
        }
        // The new record is returned only as its generation and only when savePublication
        // succeeded.
        next.takeIf { savePublication(it) }?.generation
    }

    /**
     * Brings the stored intent in line with the current allow switch for the active generation; a
     * non-matching identity or generation returns null.
     */
    override fun prepareCameraPublication(identity: String, generation: Long): CameraPublication? =
        synchronized(cameraLock) {
            val old = active(identity, generation) ?: return null
            val value = _switches.value.allow
            // An exhausted record, or one whose intent already matches the switch, is returned as
            // stored without any write.
            if (old.exhausted || old.intent.allow == value) return old
            // A change raises the revision by one, for example intent true at revision 3 becomes
            // false at revision 4 when the switch is now off. Once the revision has reached
            // MAX_SAFE_REVISION, the record is marked exhausted instead. The result is null if the
            // save fails.
            val next = if (old.intent.revision >= MAX_SAFE_REVISION) {
                old.copy(exhausted = true)
            } else {
                old.copy(intent = CameraPreferenceIntent(value, old.intent.revision + 1))
            }
            next.takeIf { savePublication(it) }
        }

    /**
     * Raises the local revision above a revision reported back, for the active generation only.
     */
    override fun raiseCameraPublication(
        identity: String,
        generation: Long,
        serverRevision: Long,
    ): CameraPublication? = synchronized(cameraLock) {
        val old = active(identity, generation) ?: return null
        // A reported revision at or above MAX_SAFE_REVISION marks the record exhausted instead of
        // computing a new revision.
        val next = if (serverRevision >= MAX_SAFE_REVISION) {
            old.copy(exhausted = true)
        } else {
            // The new revision is the larger of the stored revision and the reported revision plus
            // one, so local 2 and reported 7 give 8, while local 9 and reported 7 keep 9. The
            // value is taken from the current switch.
            old.copy(
                intent = CameraPreferenceIntent(
                    _switches.value.allow,
                    maxOf(old.intent.revision, serverRevision + 1),
                ),
            )
        }
        next.takeIf { savePublication(it) }
    }

    /**
     * Records an acknowledgement only when it matches both the stored intent and the current allow
     * switch; otherwise it returns false and writes nothing.
     */
    override fun ackCameraPublication(
        identity: String,
        generation: Long,
        intent: CameraPreferenceIntent,
    ): Boolean = synchronized(cameraLock) {
        val old = active(identity, generation) ?: return false
        // The checks short-circuit, so savePublication runs only after both equality tests pass,
        // and its commit result becomes the return value.
        old.intent == intent &&
            _switches.value.allow == intent.allow &&
            savePublication(old.copy(acked = intent))
    }

    /**
     * True only when the stored record has this identity and exactly this generation.
     */
    override fun cameraPublicationActive(identity: String, generation: Long): Boolean =
        synchronized(cameraLock) { active(identity, generation) != null }

    /**
     * One key per owner and group, built as the prefix, the owner, a bar and the group;
     * revocationJournal relies on this layout to find an owner's keys.
     */
    private fun journalKey(owner: String, group: String) =
        CAMERA_REVOCATION_PREFIX + owner + "|" + group

    /**
     * The incarnation is the text before the first colon; a token without a colon is its own
     * incarnation, so the inherited marker counts as incarnation "inherited".
     */
    private fun incarnationOf(token: String) = token.substringBefore(':')

    /** Keeps the latest token of [incarnation], preceded by an inherited marker when tokens
     *  of other incarnations were dropped. */
    private fun compacted(tokens: List<String>, incarnation: String): List<String> {
        // For example, tokens a:1, b:2, b:3 with incarnation b give inherited, b:3, because a:1
        // was dropped. An existing inherited marker is also dropped and re-added, so it is never
        // doubled. An empty list stays empty.
        val superseded = tokens.filter { incarnationOf(it) == incarnation }
        return (if (tokens.size > superseded.size) listOf(INHERITED_REVOCATION) else emptyList()) +
            superseded.takeLast(1)
    }

    /**
     * For each group, the stored journal collapses to at most an inherited marker followed by the
     * new entry, all in one commit whose result is returned.
     */
    override fun journalRevocations(
        owner: String,
        groups: Set<String>,
        entry: String,
    ): Boolean = synchronized(cameraLock) {
        val incarnation = incarnationOf(entry)
        val e = preferences.edit()
        groups.forEach { group ->
            val key = journalKey(owner, group)
            // A missing key yields an empty list, which compacts to nothing, so the group's
            // journal becomes just the entry.
            val old = preferences.getString(key, null)?.split(',').orEmpty()
            // Only the marker survives compaction here; the new entry replaces any
            // same-incarnation token. For example, stored a:1, b:2 with entry b:5 becomes
            // inherited, b:5, while stored b:2 alone becomes b:5.
            val superseded = compacted(old, incarnation).filter { it == INHERITED_REVOCATION }
            e.putString(key, (superseded + entry).joinToString(","))
        }
        // With an empty group set, nothing is staged and the empty commit's result is returned.
        e.commit()
    }

    /** Compacts every group's journal for [incarnation], saves the changed groups and
     *  returns the compacted map. */
    override fun compactRevocations(
        owner: String,
        incarnation: String,
    ): Map<String, String> = synchronized(cameraLock) {
        // Reads the journal under the same lock, which is reentrant for this thread.
        val old = revocationJournal(owner)
        val canonical = old.mapValues { (_, stored) ->
            compacted(stored.split(','), incarnation).joinToString(",")
        }
        // Only groups whose compacted string differs from what is stored are written, and nothing
        // is committed when none differ.
        val changed = canonical.filterKeys { old[it] != canonical[it] }
        if (changed.isNotEmpty()) {
            preferences.edit().also { e ->
                changed.forEach { (group, value) -> e.putString(journalKey(owner, group), value) }
            }.commit()
        }
        // The compacted map is returned whether or not anything was written.
        canonical
    }

    /**
     * Drops the inherited marker from each listed group's journal; groups with no stored journal
     * are skipped.
     */
    override fun clearInherited(owner: String, groups: Set<String>): Boolean = synchronized(cameraLock) {
        var changed = false
        val e = preferences.edit()
        groups.forEach { group ->
            val key = journalKey(owner, group)
            val old = preferences.getString(key, null)?.split(',') ?: return@forEach
            if (INHERITED_REVOCATION in old) {
                // Removing an element from a Kotlin list drops its first occurrence. A journal
                // left empty has its key removed rather than stored as an empty string.
                val next = old - INHERITED_REVOCATION
                if (next.isEmpty()) e.remove(key) else e.putString(key, next.joinToString(","))
                changed = true
            }
        }
        // Returns true when nothing needed changing; otherwise the result of committing every
        // staged change.
        !changed || e.commit()
    }

    /**
     * Returns group to stored string for one owner; values that are not strings are skipped.
     */
    override fun revocationJournal(owner: String): Map<String, String> = synchronized(cameraLock) {
        // Building the key with an empty group gives the owner's key prefix, so every key for this
        // owner starts with it.
        val prefix = journalKey(owner, "")
        preferences.all.asSequence()
            .filter { (k, _) -> k.startsWith(prefix) }
            .mapNotNull { (k, v) -> (v as? String)?.let { k.removePrefix(prefix) to it } }
            .toMap()
    }

    /**
     * Removes delivered tokens in a compare-and-remove step: a group is touched only if its stored
     * string still equals the one that was sent.
     */
    override fun clearRevocations(
        owner: String,
        entries: Map<String, String>,
        remove: (String) -> Boolean,
    ): Boolean = synchronized(cameraLock) {
        var changed = false
        val e = preferences.edit()
        entries.forEach { (serial, sent) ->
            val key = journalKey(owner, serial)
            // If the journal changed since it was sent, for example a newer entry was journaled,
            // the group is left as stored.
            if (preferences.getString(key, null) != sent) return@forEach
            // Tokens matching remove are dropped. For example, sent inherited, b:5 with remove
            // matching b:5 leaves inherited; if nothing is left, the key is removed.
            val left = sent.split(',').filterNot(remove)
            if (left.isEmpty()) e.remove(key) else e.putString(key, left.joinToString(","))
            changed = true
        }
        !changed || e.commit()
    }

    /** Listening is on by default; until the default-on migration has run, or after an
     *  off written through [setTalkListenConfirmed], it reads as on and is stored on once. */
    private val _talkListen = MutableStateFlow(
        preferences.getBoolean(TALK_LISTEN, true) ||
            preferences.getBoolean(TALK_LISTEN_OFF_BY_EXIT, false) ||
            !preferences.getBoolean(TALK_LISTEN_DEFAULT_ON_2026_10_20, false)
    )
    val talkListen: StateFlow<Boolean> = _talkListen
    /**
     * Runs once when the default-on marker is missing, and again after any confirmed off:
     * listening is stored on, the exit flag is removed and the marker is set. So an off written by
     * setTalkListenConfirmed(false) reads as on at the next construction.
     */
    init {
        if (preferences.getBoolean(TALK_LISTEN_OFF_BY_EXIT, false) ||
            !preferences.getBoolean(TALK_LISTEN_DEFAULT_ON_2026_10_20, false)) {
            preferences.edit()
                .putBoolean(TALK_LISTEN, true)
                .remove(TALK_LISTEN_OFF_BY_EXIT)
                .putBoolean(TALK_LISTEN_DEFAULT_ON_2026_10_20, true)
                .apply()
        }
    }
    /**
     * This plain setter does not touch TALK_LISTEN_OFF_BY_EXIT, so an off set here survives the
     * next construction once the default-on marker exists.
     */
    fun setTalkListen(on: Boolean) {
        _talkListen.value = on
        preferences.edit().putBoolean(TALK_LISTEN, on).apply()
    }

    /** Sets listening and commits it on the IO dispatcher; returns whether the write was saved. */
    suspend fun setTalkListenConfirmed(on: Boolean): Boolean = withContext(Dispatchers.IO) {
        // The flow changes before the commit. The exit flag is written as the opposite of on, so a
        // confirmed off is undone at the next construction.
        _talkListen.value = on
        preferences.edit()
            .putBoolean(TALK_LISTEN, on)
            .putBoolean(TALK_LISTEN_OFF_BY_EXIT, !on)
            .commit()
    }

    /**
     * Reads as disclosed when nothing is stored; only setTalkListenDisclosed writes it, and
     * resetUserSettings removes the key.
     */
    private val _talkListenDisclosed = MutableStateFlow(preferences.getBoolean(TALK_LISTEN_DISCLOSED, true))
    val talkListenDisclosed: StateFlow<Boolean> = _talkListenDisclosed
    fun setTalkListenDisclosed() {
        _talkListenDisclosed.value = true
        preferences.edit().putBoolean(TALK_LISTEN_DISCLOSED, true).apply()
    }

    private val _talkNotify = MutableStateFlow(preferences.getBoolean(TALK_NOTIFY, true))
    val talkNotify: StateFlow<Boolean> = _talkNotify
    fun setTalkNotify(on: Boolean) {
        _talkNotify.value = on
        preferences.edit().putBoolean(TALK_NOTIFY, on).apply()
    }
    private val _notificationAnswered = MutableStateFlow(
        preferences.getBoolean(NOTIFICATION_ANSWERED, false)
    )
    val notificationAnswered: StateFlow<Boolean> = _notificationAnswered
    /**
     * The answer flag only ever becomes true, and no method shown clears it.
     */
    fun setNotificationAnswered() {
        _notificationAnswered.value = true
        preferences.edit().putBoolean(NOTIFICATION_ANSWERED, true).apply()
    }
    private val _talkMentionNotify = MutableStateFlow(preferences.getBoolean(TALK_MENTION_NOTIFY, true))
    val talkMentionNotify: StateFlow<Boolean> = _talkMentionNotify
    fun setTalkMentionNotify(on: Boolean) {
        _talkMentionNotify.value = on
        preferences.edit().putBoolean(TALK_MENTION_NOTIFY, on).apply()
    }

    private val _talkReadAloud = MutableStateFlow(preferences.getBoolean(TALK_READ_ALOUD, false))
    val talkReadAloud: StateFlow<Boolean> = _talkReadAloud
    fun setTalkReadAloud(on: Boolean) {
        _talkReadAloud.value = on
        preferences.edit().putBoolean(TALK_READ_ALOUD, on).apply()
    }

    /** The schedule template used last. */
    private val _scheduleLastTemplate = MutableStateFlow(preferences.getString(SCHEDULE_LAST_TEMPLATE, null))
    val scheduleLastTemplate: StateFlow<String?> = _scheduleLastTemplate
    fun setScheduleLastTemplate(id: String?) {
        _scheduleLastTemplate.value = id
        preferences.edit().putString(SCHEDULE_LAST_TEMPLATE, id).apply()
    }

    private val _talkRoute = MutableStateFlow(
        TalkRoutePreference.of(preferences.getString(TALK_ROUTE, null).orEmpty())
    )
    val talkRoute: StateFlow<TalkRoutePreference> = _talkRoute
    fun setTalkRoute(value: TalkRoutePreference) {
        _talkRoute.value = value
        // Stored by the enum's name and read back through TalkRoutePreference.of, where a missing
        // value is passed as an empty string.
        preferences.edit().putString(TALK_ROUTE, value.name).apply()
    }

    /** Talk gain in 0..1, default 1. */
    private val _talkGain = MutableStateFlow(preferences.getFloat(TALK_GAIN, 1f))
    val talkGain: StateFlow<Float> = _talkGain
    fun setTalkGain(value: Float) {
        // Clamped into 0..1 before it is published and stored, so 1.5 becomes 1 and -0.2 becomes
        // 0. A value already stored is read back without clamping.
        _talkGain.value = value.coerceIn(0f, 1f)
        preferences.edit().putFloat(TALK_GAIN, _talkGain.value).apply()
    }

    private val _talkMuteWhileRecording = MutableStateFlow(
        preferences.getBoolean(TALK_MUTE_WHILE_RECORDING, false)
    )
    val talkMuteWhileRecording: StateFlow<Boolean> = _talkMuteWhileRecording
    fun setTalkMuteWhileRecording(on: Boolean) {
        _talkMuteWhileRecording.value = on
        preferences.edit().putBoolean(TALK_MUTE_WHILE_RECORDING, on).apply()
    }

    /**
     * The key choice is read back through TalkKeyChoice.of, which also handles a missing value.
     */
    private val _talkKey = MutableStateFlow(TalkKeyChoice.of(preferences.getString(TALK_KEY, null)))
    internal val talkKey: StateFlow<TalkKeyChoice> = _talkKey
    internal fun setTalkKey(value: TalkKeyChoice) {
        _talkKey.value = value
        preferences.edit().putString(TALK_KEY, value.key).apply()
    }

    private val _talkTones = MutableStateFlow(preferences.getBoolean(TALK_TONES, true))
    val talkTones: StateFlow<Boolean> = _talkTones
    fun setTalkTones(on: Boolean) {
        _talkTones.value = on
        preferences.edit().putBoolean(TALK_TONES, on).apply()
    }

    /**
     * Seeds the global VoiceDenoise switch from the stored setting as soon as the flow is created.
     */
    private val _talkDenoise = MutableStateFlow(storedDenoise(preferences).also { VoiceDenoise.enabled = it })
    val talkDenoise: StateFlow<Boolean> = _talkDenoise
    fun setTalkDenoise(on: Boolean) {
        _talkDenoise.value = on
        VoiceDenoise.enabled = on
        // Marks the choice as explicit, so storedDenoise stops forcing on. Even resetUserSettings'
        // off call is therefore permanent.
        preferences.edit().putBoolean(TALK_DENOISE, on).putBoolean(TALK_DENOISE_EXPLICIT, true).apply()
    }

    private val _talkTranslate = MutableStateFlow(preferences.getBoolean(TALK_TRANSLATE, false))
    val talkTranslate: StateFlow<Boolean> = _talkTranslate
    fun setTalkTranslate(on: Boolean) {
        _talkTranslate.value = on
        preferences.edit().putBoolean(TALK_TRANSLATE, on).apply()
    }

    private val _voiceoverTranslate = MutableStateFlow(preferences.getBoolean(VOICEOVER_TRANSLATE, false))
    val voiceoverTranslate: StateFlow<Boolean> = _voiceoverTranslate
    fun setVoiceoverTranslate(on: Boolean) {
        _voiceoverTranslate.value = on
        preferences.edit().putBoolean(VOICEOVER_TRANSLATE, on).apply()
    }

    /** Dismissal is paired with its group and sequence; a group switch cannot suppress another
     *  group's talk. A missing or different current group means zero suppressed unread. */
    fun talkNotifyDismissedSeq(group: String?): Long =
        if (group != null && preferences.getString(TALK_NOTIFY_DISMISSED_GROUP, null) == group) {
            // The dismissed sequence counts only for the group it was stored with. For example,
            // stored group g at 42 gives 42 for g, 0 for h and 0 for null.
            preferences.getLong(TALK_NOTIFY_DISMISSED_SEQ, 0L)
        } else 0L
    /**
     * Group and sequence are written in one edit so they always refer to the same group.
     */
    fun setTalkNotifyDismissed(group: String, seq: Long) {
        preferences.edit()
            .putString(TALK_NOTIFY_DISMISSED_GROUP, group)
            .putLong(TALK_NOTIFY_DISMISSED_SEQ, seq).apply()
    }

    companion object {
        const val ALLOW_OTHERS_AS_CAMERA = "allowOthersAsCamera"
        const val ALLOW_SWITCH_SEQ = "allowOthersAsCameraSeq"
        const val CONTROL_OTHER_CAMERAS = "controlOtherCameras"
        const val CONTROL_SWITCH_SEQ = "controlOtherCamerasSeq"
        const val TALK_NOTIFY = "talkNotify"
        const val NOTIFICATION_ANSWERED = "notificationPermissionAnswered"
        const val TALK_MENTION_NOTIFY = "talkMentionNotify"
        const val TALK_READ_ALOUD = "talkReadAloud"
        const val SCHEDULE_LAST_TEMPLATE = "scheduleLastTemplate"
        const val TALK_ROUTE = "talkRoute"
        const val TALK_GAIN = "talkGain"
        const val TALK_MUTE_WHILE_RECORDING = "talkMuteWhileRecording"
        const val TALK_KEY = "talkKey"
        const val TALK_TONES = "talkTones"
        const val TALK_DENOISE = "denoise"
        const val TALK_DENOISE_EXPLICIT = "denoiseExplicit"
        const val TALK_TRANSLATE = "talkTranslate"
        const val VOICEOVER_TRANSLATE = "voiceoverTranslate"
        const val TRANSLATION_DEFAULT = "translationDefault"
        const val TRANSLATION_DEFAULT_VERSION = "off-v1"
        const val TALK_NOTIFY_DISMISSED_GROUP = "talkNotifyDismissedGroup"
        const val TALK_NOTIFY_DISMISSED_SEQ = "talkNotifyDismissedSeq"
        const val FILE = "app-settings"
        const val BACKGROUND_CAMERA = "backgroundCameraEnabled"
        const val BACKGROUND_DEFAULT_APPLIED = "backgroundCameraDefaultApplied"
        const val BACKGROUND_DEFAULT_NOTE = "backgroundCameraDefaultNote"   // the default-on note is due
        const val BACKGROUND_DISCLOSED = "backgroundCameraDisclosed"
        const val TALK_LISTEN = "talkListen"
        const val TALK_LISTEN_DEFAULT_ON_2026_10_20 = "talkListenDefaultOn2026_10_20"
        /** Written with a confirmed listening change (true when turned off); cleared by the
         *  startup migration, which turns listening back on. */
        const val TALK_LISTEN_OFF_BY_EXIT = "talkListenOffByExit"
        const val TALK_LISTEN_DISCLOSED = "talkListenDisclosed"
        const val SCREEN_QUALITY = "screenQualityV2"
        const val KEEP_SCREEN_ON = "keepScreenOn"
        const val RIDER_COUNTDOWN = "riderCountdownSeconds"
        /**
         * The default the read falls back to and the value resetUserSettings restores; the setter
         * clamps into RIDER_COUNTDOWN_SECONDS.
         */
        const val RIDER_COUNTDOWN_DEFAULT = 5
        val RIDER_COUNTDOWN_CHOICES = listOf(3, 5, 10, 20)
        val RIDER_COUNTDOWN_SECONDS = 3..600
        const val RIDER_MAX_DURATION = "riderMaxDurationSeconds"
        const val RIDER_MAX_DURATION_DEFAULT = 60
        val RIDER_MAX_DURATION_CHOICES = listOf(30, 60, 90, 120)
        const val LOCAL_COUNTDOWN = "localCountdownSeconds"
        const val LOCAL_MAX = "localMaxSeconds"
        const val CUSTOM_COUNTDOWN = "customCountdownSeconds"
        const val CUSTOM_MAX = "customMaxSeconds"
        val LOCAL_COUNTDOWN_CHOICES = listOf(0, 3, 5, 10, 20)
        val LOCAL_MAX_CHOICES = listOf(0, 60, 90, 120)
        // Ranges shared with the core interval model.
        val LOCAL_COUNTDOWN_RANGE = ShortCountdown.RANGE
        val LOCAL_PLAN_SECONDS = RunPlan.MAX_DURATION_RANGE
        val RIDER_PLAN_SECONDS = RunPlan.CROSS_DEVICE_DURATION_RANGE
        /**
         * Zero is accepted alongside the plan range, and resetUserSettings relies on 0 to clear
         * both maximums.
         */
        fun localMaxValid(seconds: Int) = seconds == 0 || seconds in LOCAL_PLAN_SECONDS
        const val RECORD_KEY = "recordKey"
        const val VOLUME_UP_RECORDING = "volumeUpRecording"
        const val SHUTTER_REMOTE = "shutterRemote"
        const val RECORDING_VOICE = "recordingVoice"
        const val RECORDING_TONES = "recordingTones"
        const val RECORDING_VIBRATION = "recordingVibration"
        const val SPEECH_LANGUAGE = "speechLanguage"
        const val ACCOUNT_SPEECH_LANGUAGE = "accountSpeechLanguage"
        /**
         * Voice keys are this prefix plus a language code, one key per language.
         */
        const val VOICE_PREFIX = "voice."
        const val PLAYER_OVERLAY_NOTES = "player_overlay_notes"
        const val CAPTIONS_ON = "captionsOn"
        const val CALL_CAPTIONS_ON = "callCaptionsOn"
        const val CALL_CAPTIONS_MODE = "callCaptionsMode"
        const val CALL_CAPTIONS_ORIGINAL = "callCaptionsOriginal"
        const val CAPTION_MODE = "captionMode"
        const val CAPTION_LANGUAGE = "captionLanguage"
        const val CAPTIONS_ORIGINAL = "orig"  // legacy caption-language value meaning the original
        const val REVIEW_GRID = "reviewGrid"
        const val GUEST_MODE = "guestMode"
        const val LAST_CAMERA_IDS = "lastCameraIds"
        const val RECORD_MODE = "recordMode"
        const val CAMERA_FACING = "cameraFacing"
        const val CAMERA_GRID = "cameraGrid"
        const val LAND_ON_PEOPLE = "landOnPeople"
        const val CAMERA_PUB_IDENTITY = "cameraPubIdentity"
        const val CAMERA_PUB_GENERATION = "cameraPubGeneration"
        const val CAMERA_PUB_REVISION = "cameraPubRevision"
        const val CAMERA_PUB_VALUE = "cameraPubValue"
        const val CAMERA_PUB_ACK_REVISION = "cameraPubAckRevision"
        const val CAMERA_PUB_ACK_VALUE = "cameraPubAckValue"
        const val CAMERA_PUB_EXHAUSTED = "cameraPubExhausted"
        /**
         * Journal keys are this prefix, the owner, a bar and the group.
         */
        const val CAMERA_REVOCATION_PREFIX = "cameraRevocation|"
        /**
         * Marks that tokens from other incarnations were compacted away; compacted places it first
         * and clearInherited removes it.
         */
        const val INHERITED_REVOCATION = "inherited"
        /**
         * A revision at or above this value stops further bumps by marking the publication
         * exhausted.
         */
        const val MAX_SAFE_REVISION = 9007199254740991L
        const val UPLOAD_WIFI_OR_CHARGING = "uploadWifiOrCharging"
        const val AUTO_DOWNLOAD = "autoDownload"
        const val LANGUAGE = "language"    // the app-language preference; null = system
        const val ACCOUNT_LANGUAGE = "accountLanguage"
        const val APP_THEME = "appTheme"
        // Marker that the one-time removal of a stored light theme has run.
        const val THEME_IMPLICIT_CLEARED = "appThemeImplicitCleared"
        const val PLATFORM_LANGUAGE = "platformLanguage"
        /**
         * Stored as a speech choice to always follow the UI language, skipping the account
         * language.
         */
        const val FOLLOW_UI = "ui"

        /** An explicit valid choice wins, then a valid account language, then the UI language;
         *  FOLLOW_UI always means the UI language. */
        fun resolveSpeech(
            choice: String?,
            account: String?,
            ui: String,
        ): String = when {
            // FOLLOW_UI is checked first. For example, choice null, account "xx" rejected by
            // Langs.isLang and ui "en" resolves to "en"; a valid choice returns that choice
            // without consulting the account language.
            choice == FOLLOW_UI -> ui
            choice != null && Langs.isLang(choice) -> choice
            else -> account?.takeIf(Langs::isLang) ?: ui
        }

        /** Denoise stays on until the user sets it explicitly. */
        fun storedDenoise(preferences: SharedPreferences): Boolean =
            !preferences.getBoolean(TALK_DENOISE_EXPLICIT, false) ||
                preferences.getBoolean(TALK_DENOISE, true)

        /** Turns translation off once when captions, talk and voiceover were all translating;
         *  the version key keeps it from running again. */
        internal fun applyTranslationDefault(preferences: SharedPreferences) {
            // The version marker ends the migration after its first run, whichever branch it took.
            if (preferences.getString(TRANSLATION_DEFAULT, null) == TRANSLATION_DEFAULT_VERSION) {
                return
            }
            // A valid stored mode is used as is. Without one, the legacy "orig" language counts as
            // original and anything else counts as translated.
            val storedMode = preferences.getString(CAPTION_MODE, null)
                ?.takeIf { it in CAPTION_MODES }
            val mode = storedMode ?: if (
                preferences.getString(CAPTION_LANGUAGE, null) == CAPTIONS_ORIGINAL
            ) "original" else "translated"
            // getBoolean throws when the key holds another type; that case, like a missing key,
            // counts as translating.
            val talkTranslate = runCatching {
                preferences.getBoolean(TALK_TRANSLATE, true)
            }.getOrDefault(true)
            val voiceoverTranslate = runCatching {
                preferences.getBoolean(VOICEOVER_TRANSLATE, true)
            }.getOrDefault(true)
            val editor = preferences.edit()
            // Only when all three were translating are the caption mode set to original and both
            // translate flags turned off; otherwise every value is left as stored.
            if (
                mode == "translated" &&
                talkTranslate &&
                voiceoverTranslate
            ) {
                editor.putString(CAPTION_MODE, "original")
                    .putBoolean(TALK_TRANSLATE, false)
                    .putBoolean(VOICEOVER_TRANSLATE, false)
            }
            // The marker is written even when nothing changed, in the same apply() as any reset
            // values.
            editor.putString(TRANSLATION_DEFAULT, TRANSLATION_DEFAULT_VERSION).apply()
        }
    }
}
