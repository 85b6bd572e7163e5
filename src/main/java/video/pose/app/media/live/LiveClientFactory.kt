/*
 * Creates a LiveClient for a given live protocol.
 */
package video.pose.app.media.live

import video.pose.core.media.LiveProtocol

interface LiveClientFactory {
    fun create(protocol: LiveProtocol): LiveClient
}
