/*
 * Mutates a Sentry event in place and returns the same object with identifying data removed. It
 * clears the user, request, server name and device identity, and replaces exception messages with
 * a fixed text. It drops file paths and local variables from frames, keeps the message only for
 * the "pose.diagnostics" logger and keeps only "pose.domain" breadcrumbs.
 */
package video.pose.app.log

import io.sentry.SentryEvent

object SentryPrivacy {
    fun scrub(event: SentryEvent): SentryEvent {
        event.user = null
        event.request = null
        event.serverName = null

        event.contexts.device?.apply {
            name = null
            id = null
        }

        event.exceptions.orEmpty().forEach { sentryException ->
            sentryException.value = "[message omitted for privacy]"
            sentryException.stacktrace?.frames?.forEach { frame ->
                frame.absPath = null
                frame.vars = null
            }
        }
        event.threads.orEmpty().forEach { thread ->
            thread.name = null
            thread.stacktrace?.frames?.forEach { frame ->
                frame.absPath = null
                frame.vars = null
            }
        }

        if (event.logger != "pose.diagnostics") event.message = null

        event.extras = null
        event.breadcrumbs = event.breadcrumbs?.filter { it.category == "pose.domain" }
        return event
    }
}
