package video.pose.app.media

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowActivity
import video.pose.app.AppRun
import video.pose.app.DirectoryOpenShadow
import video.pose.app.PoseApp

/**
 * Screen recording's consent as the started app asks it: ScreenConsent's request launches the system's
 * MediaProjection consent from MainActivity, and the user's answer comes back as the consent the screen engine arms with.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class ScreenConsentTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    private val PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test fun theConsentAskedFromMainActivityComesBackAsTheProjectionGrant() {
        val activity = run.launch()
        val consent = CoroutineScope(Dispatchers.Main).async { ScreenConsent.request() }
        // The launch's own permission requests come first; the consent is the activity started after them.
        var asked: ShadowActivity.IntentForResult? = null
        run.until { asked = shadowOf(activity).nextStartedActivityForResult?.takeIf { it.intent.action != PERMISSIONS }; asked != null }
        assertEquals(activity.getSystemService(MediaProjectionManager::class.java)!!
            .createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay()).component, asked!!.intent.component)
        val grant = Intent().putExtra("projection", "granted")
        shadowOf(activity).receiveResult(asked!!.intent, Activity.RESULT_OK, grant)
        run.until { consent.isCompleted }
        assertEquals("granted", consent.getCompleted()?.getStringExtra("projection"))
    }
}
