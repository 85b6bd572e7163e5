/*
 * Runs five worker coroutines beside a frame-reading loop on the calling coroutine. The loop
 * handles frames until the connection stops being alive, and then the workers are cancelled.
 */
package video.pose.app.chat

import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

/** Runs the connection's workers and handles incoming frames while the connection is alive. */
internal suspend fun ChatNearby.superviseConnection(connection: ChatNearby.Connection) {
    supervisorScope {
        val jobs = listOf(
            launch { contained(connection,"pingA"){ pingLoop(connection) } },
            launch { contained(connection,"pingB"){ pingWatchdog(connection) } },
            launch { contained(connection,"pingC"){ peerPingWatchdog(connection) } },
            launch { contained(connection,"pf"){ prefetch(connection) } },
            launch { contained(connection, "media") { mediaLoop(connection) } },
        )
        try {
            while (connection.alive) handle(connection, readFrame(connection))
        } finally {
            // supervisorScope waits for every child to finish, so cancelling the workers here is
            // what lets the scope return.
            jobs.forEach { it.cancel() }
        }
    }
}
