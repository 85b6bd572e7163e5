/*
 * Drives the camera half of WifiAwareLink against Robolectric's Wi-Fi Aware shadow, with the
 * feature, the permission and canned attach and publish sessions already in place. refresh is then
 * called twice, first with the link wanted and then unwanted, and the status flow is read straight
 * after each call, so the assertions rely on refresh having updated the status by the time it
 * returns. The camera side handed in does nothing: it advertises three fixed bytes, declines every
 * connect and ignores streams.
 */
package video.pose.app.nearby.aware

import android.app.Application
import android.net.wifi.aware.WifiAwareManager
import android.os.Binder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWifiAwareManager
import video.pose.core.nearby.AwareDiscovery
import video.pose.core.transfer.ByteStream

/** The camera half of the Aware link on Robolectric's Wi-Fi Aware. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WifiAwareLinkTest {
    @Test fun aWantedCameraSideAttachesPublishesAndListensAndAnUnwantedOneIsTornDown() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // The feature and the permission are both set up front, so the only thing that differs
        // between the two refreshes is the wanted flag.
        shadowOf(app.packageManager).setSystemFeature("android.hardware.wifi.aware", true)
        shadowOf(app).grantPermissions(WifiAwareLink.permission())
        val manager = app.getSystemService(WifiAwareManager::class.java)
        Shadow.extract<ShadowWifiAwareManager>(manager).apply {
            setAvailable(true)
            setSessionDetached(true)
            // The shadow hands these prepared objects back when the link attaches and publishes,
            // so no real radio or callback timing is involved.
            setWifiAwareSession(ShadowWifiAwareManager.newWifiAwareSession(manager, Binder(), 1))
            setDiscoverySessionToPublish(ShadowWifiAwareManager.newPublishDiscoverySession(manager, 1, 1))
        }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // The link reads this through the lambda on each refresh, so changing the local variable
        // is enough to switch it off.
        var wanted = true
        val link = WifiAwareLink(app, scope, { "camera1" }, AwareDiscovery.SERVICE_NAME, { wanted })
        link.camera = object : WifiAwareLink.CameraSide {
            override suspend fun advert() = byteArrayOf(1, 2, 3)
            override suspend fun answerConnect(message: ByteArray, port: Int): WifiAwareLink.ConnectAnswer? = null
            override fun onStream(stream: ByteStream) = Unit
        }

        link.refresh("test")
        val up = link.status.value
        assertTrue(up.available)
        assertTrue(up.publishing)
        assertFalse(up.subscribed)
        // A port above zero shows a listening port was assigned while publishing.
        assertTrue(up.serverPort > 0)

        wanted = false
        link.refresh("test")
        val down = link.status.value
        // Once unwanted, the status must report idle, with availability and publishing both
        // cleared and the port back to 0.
        assertEquals(WifiAwareLink.REASON_IDLE, down.reason)
        assertFalse(down.available || down.publishing)
        assertEquals(0, down.serverPort)
        link.close()
        scope.cancel()
        // The shadow's state is static, so it is reset here to keep these prepared sessions out of
        // other tests.
        ShadowWifiAwareManager.reset()
    }
}
