package video.pose.app.captions

import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import video.pose.app.camera.AppSettings
import video.pose.app.ui.AppTheme
import video.pose.core.i18n.Langs

/**
 * 표시 설정([DisplayPrefs])을 계정과 동기화한다.
 *
 * 로컬 변경은 [pauseMs] 동안 모은 뒤 바뀐 필드만 pending(설치 로컬 prefs)에 쌓아 서버에 쓰고,
 * 계정이 잡히면 서버 값을 읽어 적용한다. 테마는 themeOwner 로 어느 계정의 것인지 기록한다.
 */
class DisplayPrefsSync(
    private val app: AppSettings,
    private val remote: DisplayPrefsRemote,
    private val store: SharedPreferences,
    private val scope: CoroutineScope,
    // 로컬 변경을 모으는 디바운스 시간.
    private val pauseMs: Long = WRITE_PAUSE_MS,
) {
    // reconcile·flush·pull 이 서로 겹치지 않게 직렬화한다.
    private val turn = Mutex()
    private var account: String? = null
    private var pause: Job? = null
    /**
     * Starting from the current values means the first collected emission produces no patch unless
     * something has already changed.
     */
    private var last: DisplayPrefs = local()
    private var serverHasTheme = true // 서버가 theme 을 모르면 flush 가 theme 을 싣지 않는다

    init {
        scope.launch {
            // 동기화 대상 설정 중 하나라도 바뀌면 디바운스 뒤 정산한다.
            combine(
                listOf<kotlinx.coroutines.flow.Flow<Any?>>(
                    app.captionLanguage, app.captionsOn, app.captionMode,
                    app.talkTranslate, app.voiceoverTranslate,
                    app.language, app.speechLanguage, app.themeChosen,
                )
            ) { }
                .collect {
                    // Each change cancels the waiting job, so a burst of changes 100 ms apart is
                    // written once, 800 ms after the last one.
                    pause?.cancel()
                    pause = scope.launch {
                        delay(pauseMs)
                        turn.withLock { reconcile(); flush() }
                    }
                }
        }
    }

    fun account(id: String?) {
        // The same id is a no-op, so calling this again with the current account does not pull.
        if (id == account) return
        account = id
        // 저장된 pending 이 다른 계정의 것이면 버린다. 같은 계정으로 다시 들어오면 그대로 둔다.
        if (store.getString(KEY_ACCOUNT, null) != id) store.edit().remove(KEY_PENDING).apply()
        last = local()
        if (id != null) pull()
    }

    // 잠금 아래에서 서버 값을 당겨 온다.
    fun pull(): Job = scope.launch { turn.withLock { pullNow() } }

    private suspend fun pullNow() {
        val target = account ?: return
        // The waiting debounce is cancelled because reconcile and flush run here under the same
        // lock.
        pause?.cancel()
        // 밀린 로컬 변경을 먼저 서버에 쓴다.
        reconcile(); flush()
        val answer = remote.readDisplay() ?: return // 실패면 이번 회차는 건너뛴다
        if (account != target) return // 읽는 사이 계정이 바뀌었으면 버린다
        serverHasTheme = answer.themeKnown
        // 다른 계정이 고른 테마가 남아 있으면 지운다. 이 기기가 보낼 theme 이 pending 에 있으면 둔다.
        if (store.getString(KEY_THEME_OWNER, null) != null && store.getString(KEY_THEME_OWNER, null) != target
            && !pending().containsKey("theme") && app.themeChosen.value != null
        ) {
            app.clearAppTheme(); last = local()
        }
        // A zero updatedAt with an unrecorded account means the whole local state is pushed. With
        // a null base every field goes in except a null uiLang, speechLang or theme.
        if (answer.updatedAt == 0L && store.getString(KEY_ACCOUNT, null) != target) {
            // 서버에 값이 없고 이 기기가 처음 보는 계정이다 — 로컬 전체를 pending 에 넣고 곧바로 쓴다.
            store.edit().putString(KEY_ACCOUNT, target).putString(KEY_THEME_OWNER, target)
                .putString(KEY_PENDING, encode(patchOf(local(), null))).apply()
            flush()
            return
        }
        // 아직 못 보낸 변경이 있으면 서버 값을 적용하지 않는다.
        if (pending().isNotEmpty()) return
        val mine: AppTheme? = app.themeChosen.value
        if (answer.themeKnown && answer.prefs.theme == null && mine != null) {
            // 서버에 theme 이 비어 있는데 로컬에 고른 테마가 있으면 그것을 서버에 쓴다.
            store.edit().putString(KEY_ACCOUNT, target).putString(KEY_THEME_OWNER, target)
                .putString(KEY_PENDING, encode(mapOf("theme" to mine.accountKey))).apply()
            flush()
            // flush suspends, so the account can change before the server values are applied.
            if (account != target) return // 쓰는 사이 계정이 바뀌었으면 적용하지 않는다
            apply(answer.prefs)
            return
        }
        // 서버가 테마를 쥐고 있으면 그 소유권을 이 계정으로 기록한다.
        val editor = store.edit().putString(KEY_ACCOUNT, target)
        // The owner is recorded only when the server holds a theme. A null server theme leaves any
        // earlier owner in place.
        if (answer.prefs.theme != null) editor.putString(KEY_THEME_OWNER, target)
        editor.apply()
        apply(answer.prefs)
    }

    // 직전 이후의 표시 변화를 patch 로 뽑아 pending 에 접는다.
    private fun reconcile() {
        val now = local()
        val diff = patchOf(now, last)
        last = now
        if (diff.containsKey("theme")) {
            // 테마를 바꾼 계정을 기록한다(계정이 없으면 지운다).
            store.edit().apply { if (account != null) putString(KEY_THEME_OWNER, account!!) else remove(KEY_THEME_OWNER) }.apply()
        }
        // The theme owner is updated even with no account, but changes are not queued then. last
        // has already moved, so those changes are not queued later either.
        if (account == null || diff.isEmpty()) return // 계정이 없으면 정산할 곳이 없다
        store.edit().putString(KEY_PENDING, encode(pending() + diff)).apply()
    }

    // pending 을 서버에 쓴다. 응답이 오면 보낸 값과 같은 필드만 pending 에서 뺀다 — 쓰는 사이 생긴 새 변화는 남긴다.
    private suspend fun flush() {
        if (account == null) return
        var patch = pending()
        // The theme stays in pending while it is left out of the write, and it is sent once a pull
        // reports the server knows it.
        if (!serverHasTheme) patch = patch - "theme"
        if (patch.isEmpty()) return
        remote.writeDisplay(patch) ?: return
        // Drops only fields whose pending value still equals what was sent, so a field changed
        // again during the write stays pending. containsKey is needed because a null pending value
        // for an unsent field (such as a theme stripped below) would otherwise match patch[f] ==
        // null and be dropped.
        val kept = pending().filterNot { (f, v) -> patch[f] == v && patch.containsKey(f) }
        store.edit().putString(KEY_PENDING, encode(kept)).apply()
    }

    private fun apply(d: DisplayPrefs) {
        if (app.captionLanguage.value != d.translationLang) app.setCaptionLanguage(d.translationLang)
        if (app.captionsOn.value != d.captions) app.setCaptionsOn(d.captions)
        if (app.captionMode.value != d.captionMode) app.setCaptionMode(d.captionMode)
        if (app.talkTranslate.value != d.talkTranslate) app.setTalkTranslate(d.talkTranslate)
        if (app.voiceoverTranslate.value != d.voiceoverTranslate) app.setVoiceoverTranslate(d.voiceoverTranslate)
        // 계정 언어를 맞추고, 앱 언어가 지정돼 있으면 계정 코드로 맞춘다.
        if (app.accountLanguage.value != d.uiLang) app.setAccountLanguage(d.uiLang)
        val ui = app.language.value
        // The app language is replaced only when its current value passes Langs.isLang. Other
        // values are left as they are.
        if (d.uiLang != null && ui != null && Langs.isLang(ui) && ui != d.uiLang) app.setLanguage(d.uiLang)
        // 음성 인식 언어도 표시 언어와 같은 방식으로 맞춘다.
        if (app.accountSpeechLanguage.value != d.speechLang) app.setAccountSpeechLanguage(d.speechLang)
        val speech = app.speechLanguage.value
        if (d.speechLang != null && speech != null && Langs.isLang(speech) && speech != d.speechLang) {
            app.setSpeechLanguage(d.speechLang)
        }
        // 알 수 없는 theme 이나 null 이면 적용할 것이 없다.
        AppTheme.ofAccount(d.theme)?.let { if (app.themeChosen.value?.accountKey != it.accountKey) app.setAppTheme(it) }
        // Without this rebase, the setters above would trigger the debounce, and reconcile would
        // report the applied values as local changes.
        last = local() // 적용한 값은 이미 서버에 있다 — 디바운스 뒤 다시 쓰지 않게 base 를 맞춘다
    }

    private fun local() = DisplayPrefs(
        translationLang = app.captionLanguage.value,
        captions = app.captionsOn.value,
        captionMode = app.captionMode.value,
        talkTranslate = app.talkTranslate.value,
        voiceoverTranslate = app.voiceoverTranslate.value,
        uiLang = app.language.value?.takeIf { Langs.isLang(it) },
        speechLang = app.speechLanguage.value?.takeIf { Langs.isLang(it) },
        theme = app.themeChosen.value?.accountKey,
    )

    /**
     * A corrupt or unparsable pending string reads as empty, which drops every queued change.
     */
    private fun pending(): Map<String, Any?> = decode(store.getString(KEY_PENDING, null))

    companion object {
        const val FILE = "pose-display-sync"
        const val WRITE_PAUSE_MS = 800L
        private const val KEY_ACCOUNT = "account"
        private const val KEY_THEME_OWNER = "themeOwner"
        private const val KEY_PENDING = "pending"

        /**
         * now 에서 before 와 다른 필드만 뽑는다(before null = 처음 → 전부).
         * theme/uiLang/speechLang 은 now 가 null 이면 싣지 않는다.
         */
        internal fun patchOf(now: DisplayPrefs, before: DisplayPrefs?): Map<String, Any?> = buildMap {
            if (before == null || now.translationLang != before.translationLang) put("translationLang", now.translationLang)
            if (before == null || now.captions != before.captions) put("captions", now.captions)
            if (before == null || now.captionMode != before.captionMode) put("captionMode", now.captionMode)
            if (before == null || now.talkTranslate != before.talkTranslate) put("talkTranslate", now.talkTranslate)
            if (before == null || now.voiceoverTranslate != before.voiceoverTranslate) put("voiceoverTranslate", now.voiceoverTranslate)
            // A null uiLang is never queued, so clearing it is not sent. A null before counts as
            // different for any non-null value.
            if (now.uiLang != null && now.uiLang != before?.uiLang) put("uiLang", now.uiLang)
            if (now.speechLang != null && now.speechLang != before?.speechLang) put("speechLang", now.speechLang)
            if (now.theme != null && now.theme != before?.theme) put("theme", now.theme)
        }

        private fun encode(patch: Map<String, Any?>): String = MediaPrefsWire.encodeDisplayPatch(patch)

        private fun decode(text: String?): Map<String, Any?> {
            if (text == null) return emptyMap()
            return runCatching {
                val obj = Json.parseToJsonElement(text) as? JsonObject
                    ?: return@runCatching emptyMap()
                // Only known display keys survive decoding. Any other key in the stored JSON is
                // ignored.
                MediaPrefsWire.DISPLAY_KEYS.mapNotNull { f ->
                    val v = obj[f] ?: return@mapNotNull null
                    f to when (v) {
                        is JsonNull -> null
                        is JsonPrimitive ->
                            if (v.isString) v.content else v.booleanOrNull
                                ?: return@runCatching emptyMap<String, Any?>() // string|boolean 외엔 깨짐 → 통째 폐기
                        else -> return@runCatching emptyMap<String, Any?>()
                    }
                }.toMap()
            }.getOrDefault(emptyMap())
        }
    }
}
