/*
 * Covers IntervalTimeMapper and PreviewLease. The mapper turns an instant on another device's boot
 * clock into the camera's boot clock using a stored TrustedTimeMapping. It answers null when the
 * mapping is missing, belongs to another camera boot, or leaves too much uncertainty. The lease
 * checks cover when a preview lease is due and where its end is placed.
 */
package video.pose.core.interval

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import video.pose.core.media.ReceiverCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class IntervalTimeAndLeaseTest {
    /**
     * The rider instant sits at 10000 ms on rider-boot, with 200 ms of its own uncertainty.
     */
    private val rider = TimeAnchor("rider-boot", elapsedMs = 10_000, wallEpochMs = 1_700_000_000_000, uncertaintyMs = 200)

    private fun mapper(mapping: TrustedTimeMapping?) = IntervalTimeMapper(
        "camera",
        object : TrustedTimeMappingStore {
            // Answers the same mapping, or null, whatever ids are asked for.
            override fun find(sourceDeviceId: String, sourceBootId: String, cameraBootId: String) = mapping
        },
    )

    @Test
    fun aRiderInstantMapsIntoTheCameraBootOnlyWithinTheUncertaintyBudget() {
        val measured = TrustedTimeMapping("rider", "rider-boot", "cam-boot", cameraMinusSourceMs = 5_000, uncertaintyMs = 300,
            measuredAtCameraElapsedMs = 15_000)
        // 10000 + 5000 = 15000 on cam-boot. The mapping was measured at 15000, so drift adds
        // nothing, and the uncertainty is 200 + 300 = 500.
        assertEquals(MappedInstant("cam-boot", 15_000, 500), mapper(measured).map("rider", rider, "cam-boot"))
        // Drift at 100 ppm over 50 s adds 5 ms; 4_800 of mapping uncertainty then overflows the 5 s budget.
        assertNull(mapper(measured.copy(uncertaintyMs = 4_800, measuredAtCameraElapsedMs = 65_000)).map("rider", rider, "cam-boot"))
        // A mapping the store answers for another camera boot is refused, and with none stored nothing maps.
        assertNull(mapper(measured.copy(cameraBootId = "old-boot")).map("rider", rider, "cam-boot"))
        assertNull(mapper(null).map("rider", rider, "cam-boot"))
    }

    @Test
    fun aPreviewLeaseIsDueUntilItsExclusiveExpiryOnItsOwnBootAndEndsInsideItsWindow() {
        // The lease is opened at 1000 and expires at 31000, both on the boot named boot.
        val lease = PreviewLease(
            PreviewKey("s1", "p1"), "camera", "rider", ReceiverCapabilities(1, emptyList(), true, "0".repeat(64)),
            "wire", "c1", "boot", openedElapsedMs = 1_000, expiresElapsedMs = 31_000, stopRevisionSeen = 0,
        )
        // 30999 is still due, and 31000 is not, so expiry is exclusive.
        assertTrue(lease.due(CameraInstant("boot", 30_999)))
        assertFalse(lease.due(CameraInstant("boot", 31_000)))
        // An instant on another boot is never due, whatever its value.
        assertFalse(lease.due(CameraInstant("other", 2_000)))
        // Ending at 90000 on the same boot is clamped to the expiry, 31000.
        val ended = lease.end(PreviewLeaseState.STOPPED, CameraInstant("boot", 90_000), "pairing_ended")
        assertEquals(31_000L, ended.endedElapsedMs)
        assertFalse(ended.needsCapture)
        // An end on another boot cannot be compared, so endedElapsedMs falls back to
        // openedElapsedMs, 1000.
        assertEquals(1_000L, lease.end(PreviewLeaseState.STOPPED, CameraInstant("other", 90_000)).endedElapsedMs)
    }
}
