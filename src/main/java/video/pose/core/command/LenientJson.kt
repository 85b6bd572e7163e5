package video.pose.core.command

import kotlinx.serialization.json.Json

/** The default recognizer: decodes no command ids from any prompt. */
internal val recognizeNothing: suspend (String) -> Set<String> = { emptySet() }

/** Json for hints and backend bodies: unknown keys skipped, lenient input accepted. */
internal val lenientJson = Json { ignoreUnknownKeys = true; isLenient = true }
