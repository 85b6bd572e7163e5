package video.pose.app.media.originals

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.channelFlow

/**
 * Settings-dependent gate for transferring ORIGINALS. "On" is the settings switch; when it is on,
 * a transfer needs a **connected** network that is **unmetered**, or the device must be
 * **charging**. Offline (nothing joined) is denied whenever the switch is on. Pure functions;
 * [conditionsNow], [unmeteredNow] and [conditions] are the only platform touch.
 */
object TransferPolicy {
    /**
     * With the switch off every call returns true, even offline; with it on, a connected unmetered
     * network or charging is enough, and nothing joined always gives false.
     */
    fun uploadAllowed(on: Boolean, now: TransferConditions): Boolean {
        if (!on) return true
        if (!now.connected) return false      // Offline: originals never move while the switch is on
        return now.unmetered || now.charging
    }

    /**
     * Is an on-device ORIGINALS CONVERSION permitted right now? Conversion is local work, so
     * nothing-joined is fine (unlike [uploadAllowed]). When the switch is on, a metered, not-charging
     * condition defers it.
     *
     * [startNow] is the per-start acknowledgement that lets the conversion start anyway.
     */
    fun conversionAllowed(on: Boolean, now: TransferConditions, startNow: Boolean = false): Boolean {
        if (!on) return true
        // The connected flag is not consulted here; with nothing joined unmetered is false, so the
        // result then rests on charging or startNow.
        return now.unmetered || now.charging || startNow  // metered gated unless charging or acknowledged
    }

    /**
     * Current conditions from [ConnectivityManager] + the charging broadcast. Every platform read is
     * guarded; connected/unmetered are read from the SAME [Network] so a handoff mid-read can't tear them.
     */
    fun conditionsNow(context: Context): TransferConditions {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // The network is read once and passed to unmetered(), so both flags describe it; a
        // throwing read gives null, meaning not connected and metered.
        val network = runCatching { cm?.activeNetwork }.getOrNull()
        return TransferConditions(
            connected = network != null,
            unmetered = unmetered(cm, network),
            charging = pluggedIn(context),
        )
    }

    /**
     * Is the ACTIVE network unmetered RIGHT NOW? True only when the active network reports
     * `NET_CAPABILITY_NOT_METERED`; false when nothing is joined or the read fails.
     */
    fun unmeteredNow(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val network = runCatching { cm?.activeNetwork }.getOrNull()
        return unmetered(cm, network)
    }

    /** Is the battery plugged (charging or full)? Guarded: the sticky broadcast can be null. */
    private fun pluggedIn(context: Context): Boolean = runCatching {
        // A null receiver only fetches the sticky battery intent and registers nothing, so there
        // is nothing to unregister. Any nonzero EXTRA_PLUGGED value counts as plugged; 0 or a
        // missing intent means on battery.
        val battery = context.registerReceiver(
            null, IntentFilter(Intent.ACTION_BATTERY_CHANGED),
        )
        (battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
    }.getOrDefault(false)

    /**
     * The unmetered flag of a specific [network], guarded so a capability read can't throw.
     * Conservative: any failure ⇒ assume metered.
     */
    private fun unmetered(cm: ConnectivityManager?, network: Network?): Boolean {
        // No network is treated as metered, matching the offline case in uploadAllowed.
        network ?: return false
        return runCatching {
            cm?.getNetworkCapabilities(network)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true
        }.getOrDefault(false) // conservative: assume metered if the capability can't be read
    }

    /**
     * The live [TransferConditions] stream — an initial snapshot, then one de-duplicated
     * [TransferConditions] per real change (connectivity OR charging). Backed by a default-network
     * [ConnectivityManager.NetworkCallback] merged with an `ACTION_POWER_CONNECTED/DISCONNECTED`
     * receiver, folded through [reduceConditions]. Both are released when collection ends.
     */
    fun conditions(context: Context): Flow<TransferConditions> =
        reduceConditions(snapshot = { conditionsNow(context) }) { send ->
            // Each registration is guarded so a platform failure can't escape the observer.
            val cm = context.getSystemService(ConnectivityManager::class.java)
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) =
                    send(ConditionEvent.Network(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)))
                override fun onLost(network: Network) = send(ConditionEvent.NetworkLost)
            }
            // When cm is null or registration throws, nothing is registered and only the snapshot
            // and plug events feed the flow.
            val cbOk = cm != null && runCatching { cm.registerDefaultNetworkCallback(callback) }.isSuccess

            // Any action other than POWER_CONNECTED, including a null intent, is sent as
            // unplugged.
            val plug = object : BroadcastReceiver() {
                override fun onReceive(c: Context?, i: Intent?) =
                    send(ConditionEvent.Plug(i?.action == Intent.ACTION_POWER_CONNECTED))
            }
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_POWER_CONNECTED)
                addAction(Intent.ACTION_POWER_DISCONNECTED)
            }
            val plugOk = runCatching {
                ContextCompat.registerReceiver(context, plug, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            }.isSuccess

            // Closed from the finally block in reduceConditions when collection ends.
            AutoCloseable {
                // Only undo what was registered; runCatching absorbs any teardown failure.
                if (cbOk) runCatching { cm?.unregisterNetworkCallback(callback) }
                if (plugOk) runCatching { context.unregisterReceiver(plug) }
            }
        }
}

internal fun reduceConditions(
    snapshot: () -> TransferConditions,
    register: (send: (ConditionEvent) -> Unit) -> AutoCloseable,
): Flow<TransferConditions> = channelFlow {
    // An unconflated inbox decouples the synchronous register callbacks (connectivity / plug
    // receivers) from collection, so a registration burst can't block a Binder / main-loop thread.
    val inbox: Channel<ConditionEvent> = Channel(Channel.UNLIMITED)
    // Registration happens before the snapshot is taken, so a change that arrives while the
    // snapshot is being read is queued and applied afterwards.
    val resource = register { inbox.trySend(it) }  // trySend on UNLIMITED never drops
    try {
        var state = snapshot()
        // Initial coherent read — emit immediately.
        send(state)
        for (event in inbox) {
            val next = event.applyTo(state)
            // Events that leave the state equal to the last emitted value are dropped, so
            // collectors see only real changes.
            if (next != state) {
                state = next
                send(state)
            }
        }
    } finally {
        // Release the registrations; a failing close must not mask the flow's own outcome.
        runCatching { resource.close() }
        inbox.close()
    }
}
