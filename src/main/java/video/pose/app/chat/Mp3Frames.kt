package video.pose.app.chat

// Frame reader seam for the MP3 decoder; the platform implementation is MediaExtractorMp3Frames.
interface Mp3Frames { fun track(): ClipTrack?; fun readSample(maxBytes: Int): ClipSample?; fun release() }
