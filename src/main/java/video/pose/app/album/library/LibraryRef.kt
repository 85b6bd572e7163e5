package video.pose.app.album.library

import video.pose.app.album.demos.DemoIds

/** The tagged-ref grammar: `demo:`, `cmp:` and `run:`. Unknown tags or ids parse to `null`. */
sealed interface LibraryRef {
    /** The canonical string form. */
    val text: String

    /**
     * Only parse checks the id; constructing Demo directly accepts any string.
     */
    data class Demo(val id: String) : LibraryRef {
        override val text: String get() = "demo:$id"
    }

    data class Comparison(val id: String) : LibraryRef {
        override val text: String get() = "cmp:$id"
    }

    data class Run(val rider: String, val sessionId: String, val runId: String) : LibraryRef {
        override val text: String get() = "run:$rider/$sessionId/$runId"
    }

    companion object {
        /**
         * The prefixes are disjoint, so their order does not matter; matching is case-sensitive.
         */
        fun parse(text: String): LibraryRef? = when {
            text.startsWith("demo:") -> text.removePrefix("demo:")
                .takeIf(DemoIds::demo)?.let(LibraryRef::Demo)

            // Comparison ids must pass the same DemoIds.demo check as demo ids.
            text.startsWith("cmp:") -> text.removePrefix("cmp:")
                .takeIf(DemoIds::demo)?.let(LibraryRef::Comparison)

            text.startsWith("run:") -> {
                val rest = text.removePrefix("run:")
                // The rider and run id never contain '/', and the session id takes everything in
                // between. `run:a/b/c/d` gives session `b/c`, and `run:a//d` gives an empty
                // session.
                val first = rest.indexOf('/')
                val last = rest.lastIndexOf('/')
                // `<rider>/<session_id>/<run_id>`: a non-empty rider before the first separator, a
                // non-empty run id after a distinct last separator.
                if (first <= 0 || last <= first || last == rest.length - 1) null
                else LibraryRef.Run(
                    rider = rest.substring(0, first),
                    sessionId = rest.substring(first + 1, last),
                    runId = rest.substring(last + 1),
                )
            }

            else -> null
        }
    }
}
