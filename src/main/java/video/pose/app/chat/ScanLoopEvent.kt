package video.pose.app.chat

/** Maps a received signal to scan event code 1. */
internal val scanEvent: suspend (Unit) -> Int = { 1 }
