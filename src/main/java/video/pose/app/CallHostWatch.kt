package video.pose.app

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import video.pose.app.calls.DefaultCallHost

// Forwards each change of the host's audio ownership to the graph's collector.
internal suspend fun watchCallHost(host: DefaultCallHost, graph: AppGraph): Unit =
    host.state.map { it.ownsAudio }.distinctUntilChanged().collect(CallHostCollector(graph))
