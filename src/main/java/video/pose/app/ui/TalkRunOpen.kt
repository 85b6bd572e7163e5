package video.pose.app.ui

import video.pose.app.chat.TalkRunOpenRequest
import video.pose.app.ui.talk.TalkRunOpener

// Opens the requested run in the request's channel.
suspend fun talkRunOpen(opener: TalkRunOpener, request: TalkRunOpenRequest) {
    val run = request.run
    val channel = request.channel
    // The run and the channel both come from the one request.
    opener.open(run, channel)
}
