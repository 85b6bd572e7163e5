/*
 * An NSD registration listener tied to a LanLink. Success is logged through the link's trace sink
 * tagged with why. A failure is handed to a coroutine on the link's scope, and unregistration
 * callbacks are ignored.
 */
package video.pose.app.nearby.lan

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import kotlinx.coroutines.launch

/** Listens for the LAN service registration; [why] only goes into the log line. */
class LanRegistrationListener(
	private val link: LanLink,
	private val why: String,
) : NsdManager.RegistrationListener {
	override fun onServiceRegistered(info: NsdServiceInfo) {
		link.report("event=lan registered name=${info.serviceName} why=$why")
	}

	override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
		// The coroutine is launched instead of run inline, so the callback returns at once. It
		// passes along the error code and this listener instance.
		link.scope.launch { RegistrationFailedReport(link, errorCode, this@LanRegistrationListener).run() }
	}

	override fun onServiceUnregistered(info: NsdServiceInfo) {}
	override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
}
