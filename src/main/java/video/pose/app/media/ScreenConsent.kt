/*
 * Process-wide broker between suspending callers and the host that can show the screen-capture
 * consent sheet and the runtime-permission dialog. A host binds with a token, and only results
 * carrying the current owner's token are accepted. Unbinding, a rebind by another token or
 * cancel() completes any waiting request as denied: a null Intent for consent, an empty map for
 * permissions. Only one request of each kind can wait at a time; others return the denial value at
 * once.
 */
package video.pose.app.media

import android.content.Intent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred

object ScreenConsent {
    private var launch: (() -> Unit)? = null
    private var pending: CompletableDeferred<Intent?>? = null
    private var outstanding = false
    /** Token of the host that currently owns the consent picker. */
    private var owner: Any? = null

    fun bind(token: Any, picker: () -> Unit) {
        // A new owner first unbinds the previous one, so that host's waiting callers resume as
        // denied.
        if (owner !== token) owner?.let { unbind(it) }
        owner = token
        launch = picker
    }

    fun unbind(token: Any) {
        if (owner !== token) return
        owner = null
        launch = null
        outstanding = false
        pending?.complete(null)
        pending = null
        permissions?.complete(emptyMap())
        permissions = null
        permissionPicker = null
    }

    /**
     * A result from a host that no longer owns the broker is ignored.
     */
    fun result(token: Any, data: Intent?) {
        if (owner !== token) return
        outstanding = false
        pending?.complete(data)
        pending = null
    }

    /** Runtime-permission picker supplied by the bound host. */
    private var permissionPicker: ((Array<String>) -> Unit)? = null
    private var permissions: CompletableDeferred<Map<String, Boolean>>? = null

    /**
     * This sets no owner; permissionResult still needs the token given to bind.
     */
    fun bindPermissions(picker: (Array<String>) -> Unit) { permissionPicker = picker }

    fun permissionResult(token: Any, result: Map<String, Boolean>) {
        if (owner !== token) return
        permissions?.complete(result)
        permissions = null
    }

    suspend fun requestPermissions(missing: Array<String>): Map<String, Boolean> {
        if (missing.isEmpty()) return emptyMap()
        val picker = permissionPicker ?: return emptyMap()
        // A concurrent second request returns an empty map immediately instead of queuing.
        if (permissions != null) return emptyMap()
        val deferred = CompletableDeferred<Map<String, Boolean>>()
        permissions = deferred
        try {
            picker(missing)
            return deferred.await()
        } finally {
            // The identity check keeps this from clearing a newer request installed after cancel
            // or unbind.
            if (permissions === deferred) permissions = null
        }
    }

    /** Completes any waiting consent or permission request as denied. */
    fun cancel() {
        pending?.complete(null)
        pending = null
        permissions?.complete(emptyMap())
        permissions = null
    }

    suspend fun request(): Intent? {
        val picker = launch ?: return null
        /** Only one consent sheet may be outstanding; other requests get null. */
        if (pending != null || outstanding) return null
        val deferred = CompletableDeferred<Intent?>()
        pending = deferred
        try {
            outstanding = true
            picker()
            return deferred.await()
        } catch (cancelled: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a null result.
            throw cancelled
        } catch (_: Exception) {
            // A picker that throws clears the flag so a later request can try again.
            outstanding = false
            return null
        } finally {
            if (pending === deferred) pending = null
        }
    }
}
