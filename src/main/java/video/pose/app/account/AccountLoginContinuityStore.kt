/*
 * Keeps pending login continuations in SharedPreferences as JSON strings, one for each source
 * principal, under a key built from the device id, account id and binding version. begin creates
 * or reuses the entry for a source, retainReceipt attaches a continuity receipt to that same
 * entry, and settle deletes it once it matches the caller's copy, so calls are expected in the
 * order begin, optionally retainReceipt, then settle. Every public method is synchronized on the
 * store, and each write uses commit, so callers learn whether the write was persisted. The last
 * authenticated principal is kept under its own key, which the login. prefix scans do not match.
 */
package video.pose.app.account

import android.content.SharedPreferences
import org.json.JSONObject
import java.util.UUID

// 持久化挂起的登录延续，按设备、账户和绑定版本分键保存。
internal class AccountLoginContinuityStore(
    private val preferences: SharedPreferences,
    private val processToken: String = UUID.randomUUID().toString(),
) {
    /**
     * When the source already has an entry with the same target and method, that entry is
     * returned, so a retried begin keeps its original requestId and epoch. It returns null when
     * the stored entry has a different target or method, or when the commit fails.
     */
    @Synchronized fun begin(source: AccountServerPrincipal, epoch: Long, target: LoginTarget, method: String): PendingAccountLogin? {
        // Each method accepts only certain target kinds: register needs a username and google
        // needs the server-resolved target, and any other method string fails the require.
        require(when (method) {
            "password" -> target.kind == "email" || target.kind == "username"
            "register" -> target.kind == "username"
            "code" -> target.kind == "email"
            "recovery" -> target.kind == "email" || target.kind == "username"
            GOOGLE -> target == LoginTarget.SERVER_RESOLVED
            else -> false
        })
        // Only the server kind may carry an empty value.
        require(target.kind == "server" || target.value.isNotEmpty())
        val existing = load(source)
        if (existing != null && (existing.target != target || existing.method != method)) return null
        val pending = existing ?: PendingAccountLogin(
            UUID.randomUUID().toString(), source, epoch, target,
            method,
            processToken = processToken,
        )
        return if (write(pending)) pending else null
    }

    @Synchronized fun load(source: AccountServerPrincipal): PendingAccountLogin? =
        preferences.getString(key(source), null)?.decode()

    /**
     * Scans every preference for keys with this device's prefix, and drops any value that is not a
     * string or fails to decode.
     */
    @Synchronized fun pending(deviceId: String): List<PendingAccountLogin> =
        preferences.all.mapNotNull { (key, value) ->
            if (!key.startsWith("login.$deviceId.")) null else (value as? String)?.decode()
        }

    @Synchronized fun retainReceipt(intent: PendingAccountLogin, receipt: AccountContinuityReceipt): PendingAccountLogin? {
        // The receipt must match the intent's device, source account and binding version, and it
        // must move to a different account with a higher version, for example from version 3 to
        // version 4 or above.
        require(receipt.receiptId.isNotBlank() && receipt.deviceId == intent.source.deviceId &&
            receipt.fromAccountId == intent.source.accountId &&
            receipt.fromBindingVersion == intent.source.bindingVersion &&
            receipt.toAccountId != receipt.fromAccountId && receipt.toBindingVersion > receipt.fromBindingVersion)
        val existing = load(intent.source) ?: return null
        // 已保存的记录须属于同一请求；已有不同回执时拒绝覆盖。
        if (existing.requestId != intent.requestId || existing.target != intent.target || existing.method != intent.method ||
            existing.receipt != null && existing.receipt != receipt
        ) return null
        val next = existing.copy(receipt = receipt)
        return if (write(next)) next else null
    }

    @Synchronized fun settle(intent: PendingAccountLogin): Boolean {
        // The entry is removed only when the stored copy equals the caller's copy. If the removal
        // commit fails, the intent is written back and false is returned.
        if (load(intent.source) != intent) return false
        if (preferences.edit().remove(key(intent.source)).commit()) return true
        write(intent)
        return false
    }

    /**
     * Returns true when any login. entry decodes; undecodable leftovers do not count.
     */
    @Synchronized fun hasPending(): Boolean = preferences.all.any { (key, value) ->
        key.startsWith("login.") && (value as? String)?.decode() != null
    }

    @Synchronized fun rememberPrincipal(principal: AccountServerPrincipal): Boolean =
        preferences.edit().putString("authenticatedPrincipal", JSONObject()
            .put("deviceId", principal.deviceId).put("accountId", principal.accountId)
            .put("bindingVersion", principal.bindingVersion).toString()).commit()

    /**
     * Returns null when nothing is stored or when the JSON lacks a field.
     */
    @Synchronized fun principal(): AccountServerPrincipal? =
        preferences.getString("authenticatedPrincipal", null)?.let {
            runCatching {
                val value = JSONObject(it)
                AccountServerPrincipal(
                    value.getString("deviceId"),
                    value.getString("accountId"),
                    value.getLong("bindingVersion"),
                )
            }.getOrNull()
        }

    /**
     * For device d1, account a and version 3, this yields login.d1.a.3.
     */
    private fun key(source: AccountServerPrincipal): String =
        "login.${source.deviceId}.${source.accountId}.${source.bindingVersion}"

    private fun write(intent: PendingAccountLogin): Boolean {
        val value = JSONObject()
            .put("requestId", intent.requestId)
            .put("deviceId", intent.source.deviceId)
            .put("fromAccountId", intent.source.accountId)
            .put("fromBindingVersion", intent.source.bindingVersion)
            .put("fromIdentityEpoch", intent.fromIdentityEpoch)
            .put("target", intent.target.value)
            .put("targetKind", intent.target.kind)
            .put("method", intent.method)
            .put("processToken", intent.processToken)
        intent.receipt?.let {
            value.put("receipt", JSONObject()
                .put("receiptId", it.receiptId).put("deviceId", it.deviceId)
                .put("fromAccountId", it.fromAccountId).put("toAccountId", it.toAccountId)
                .put("fromBindingVersion", it.fromBindingVersion)
                .put("toBindingVersion", it.toBindingVersion))
        }
        // commit writes synchronously, and its result becomes the caller's success flag.
        return preferences.edit().putString(key(intent.source), value.toString()).commit()
    }

    /**
     * Bad JSON or any missing field makes the whole decode return null through runCatching.
     */
    private fun String.decode(): PendingAccountLogin? = runCatching {
        val value = JSONObject(this)
        val receipt = if (value.has("receipt")) {
            value.getJSONObject("receipt").let {
                AccountContinuityReceipt(
                    it.getString("receiptId"), it.getString("deviceId"),
                    it.getString("fromAccountId"), it.getString("toAccountId"),
                    it.getLong("fromBindingVersion"), it.getLong("toBindingVersion"),
                )
            }
        } else null
        val method = value.getString("method")
        val target = if (value.has("targetKind")) {
            LoginTarget(value.getString("targetKind"), value.getString("target"))
        } else if (method == GOOGLE) {
            // 无 targetKind 的旧记录：Google 登录的目标由服务器解析，其余按邮箱处理。
            LoginTarget.SERVER_RESOLVED
        } else {
            // Legacy non-Google entries keep the value under targetEmail.
            LoginTarget("email", value.getString("targetEmail"))
        }
        // A stored kind outside these three makes the entry unreadable.
        require(target.kind in setOf("email", "username", "server"))
        // Entries without a processToken decode with the token legacy.
        PendingAccountLogin(
            value.getString("requestId"),
            AccountServerPrincipal(
                value.getString("deviceId"),
                value.getString("fromAccountId"),
                value.getLong("fromBindingVersion"),
            ),
            value.getLong("fromIdentityEpoch"), target,
            method, receipt, value.optString("processToken", "legacy"),
        )
    }.getOrNull()

    companion object {
        const val GOOGLE = "google"
    }
}
