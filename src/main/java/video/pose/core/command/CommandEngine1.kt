package video.pose.core.command

/** The default recognizer: decodes no command ids from any prompt. */
internal val recognizeNothing: suspend (String) -> Set<String> = { emptySet() }
