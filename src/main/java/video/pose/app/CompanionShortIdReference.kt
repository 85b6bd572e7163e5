package video.pose.app

// Bound reference to [AppGraph.Companion.shortId].
fun companionShortIdReference(companion: AppGraph.Companion): (String) -> String = companion::shortId
