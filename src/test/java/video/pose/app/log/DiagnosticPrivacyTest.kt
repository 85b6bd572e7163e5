/*
 * Checks the three filters that shape a diagnostic report. DiagnosticPolicy.data turns a LogEvent
 * into the fields sent: device and run ids become stable hashed references, and only some details
 * survive. DiagnosticPolicy.report and include decide whether an event goes out at all.
 * SentryPrivacy.scrub strips a Sentry event of its user, message, exception text, frame paths and
 * breadcrumbs outside pose.domain.
 */
package video.pose.app.log

import io.sentry.Breadcrumb
import io.sentry.SentryEvent
import io.sentry.protocol.Message
import io.sentry.protocol.SentryException
import io.sentry.protocol.SentryStackFrame
import io.sentry.protocol.SentryStackTrace
import io.sentry.protocol.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import video.pose.core.log.EventType
import video.pose.core.log.LogEvent

/** What leaves the phone in a diagnostic report: hashed ids, fixed vocabularies, scrubbed events. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DiagnosticPrivacyTest {
    @Test fun eventDataHashesIdsAndKeepsOnlyCountersAndListedCodes() {
        val event = LogEvent(
            at = 42, type = EventType.RESOURCE_WARNING, deviceId = "phone-1", runId = "run-7",
            details = mapOf(
                "count" to "3", "size" to "12.5", "reason" to "network-changed", "phase" to "my secret phase",
                "note" to "free text", "warnings" to "Device hot (SEVERE), Device hot (LIGHT)",
            ),
        )
        // Of six details, count and reason are kept, while size, phase and note are dropped.
        // warnings becomes a thermal field. The ids turn into device_ref and run_ref, and at turns
        // into event_time_ms.
        val data = DiagnosticPolicy.data(event)
        assertEquals(setOf("device_ref", "run_ref", "event_time_ms", "count", "reason", "thermal"), data.keys)
        // The reference is 24 characters here, and neither raw id appears anywhere in the values.
        assertEquals(24, data.getValue("device_ref").length)
        assertFalse(data.values.any { "phone-1" in it || "run-7" in it })
        // Changing only the time leaves device_ref the same, so the reference does not depend on
        // when the event happened.
        assertEquals(DiagnosticPolicy.data(event.copy(at = 43))["device_ref"], data["device_ref"])
        // From the two warnings, SEVERE and LIGHT, thermal holds SEVERE.
        assertEquals("SEVERE", data["thermal"])
    }

    @Test fun onlyFailuresAndListedReasonsAreReported() {
        fun event(type: EventType, vararg details: Pair<String, String>) = LogEvent(0, type, "d", details = mapOf(*details))
        // A command timeout needs no details to be reported. AUTH_FAILED depends on its reason:
        // bad-mac goes out, expired does not. MEDIA_RECONCILED needs an action such as lost.
        assertTrue(DiagnosticPolicy.report(event(EventType.COMMAND_TIMEOUT)))
        assertTrue(DiagnosticPolicy.report(event(EventType.AUTH_FAILED, "reason" to "bad-mac")))
        assertFalse(DiagnosticPolicy.report(event(EventType.AUTH_FAILED, "reason" to "expired")))
        assertTrue(DiagnosticPolicy.report(event(EventType.MEDIA_RECONCILED, "action" to "lost")))
        assertFalse(DiagnosticPolicy.report(event(EventType.MEDIA_RECONCILED)))
        // include is checked apart from report, and a CHUNK_COMPLETE event is left out.
        assertFalse(DiagnosticPolicy.include(event(EventType.CHUNK_COMPLETE)))
    }

    @Test fun scrubDropsUserTextPathsAndForeignBreadcrumbs() {
        // The event carries a user, a logger, a message with a path, exception text, a frame path
        // and two breadcrumbs, so each removal below is checked.
        val event = SentryEvent().apply {
            user = User().apply { id = "u1" }
            logger = "other"
            message = Message().apply { formatted = "hello /sdcard/me.mp4" }
            exceptions = listOf(SentryException().apply {
                value = "token=abc"
                stacktrace = SentryStackTrace(listOf(SentryStackFrame().apply { absPath = "/data/x.kt" }))
            })
            addBreadcrumb(Breadcrumb().apply { category = "pose.domain" })
            addBreadcrumb(Breadcrumb().apply { category = "ui.click" })
        }
        val scrubbed = SentryPrivacy.scrub(event)
        assertNull(scrubbed.user)
        assertNull(scrubbed.message)
        val exception = scrubbed.exceptions!!.single()
        // The exception itself stays, but its value, here token=abc, becomes a fixed notice.
        assertEquals("[message omitted for privacy]", exception.value)
        // The frame stays, with only its absPath cleared.
        assertNull(exception.stacktrace!!.frames!!.single().absPath)
        // The pose.domain breadcrumb is kept and the ui.click one is dropped.
        assertEquals(listOf("pose.domain"), scrubbed.breadcrumbs!!.map { it.category })
    }
}
