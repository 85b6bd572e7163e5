package video.pose.app

import video.pose.app.speech.SpeechPrincipal

/** Reference to the graph's shared video principal. */
internal fun AppGraph.sharedVideoPrincipalOf(): () -> SpeechPrincipal? = ::sharedVideoPrincipal
