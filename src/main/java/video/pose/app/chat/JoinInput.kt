package video.pose.app.chat

/**
 * Something the user pasted to join a group: a join link, a raw access token with its channel
 * and name, a short code, or a shared video target.
 */
sealed interface JoinInput {
    /** A shared join link. */
    data class Link(val token: String) : JoinInput {
        /**
         * Overridden so the token never reaches logs; the generated data-class toString would
         * print it in full.
         */
        override fun toString(): String = "Link(token=<redacted>)"
    }

    /** A short join code the user speaks or types. */
    data class Code(val digits: String) : JoinInput

    /** A raw access token, together with the channel and name it belongs to. */
    data class Token(
        val channel: String,
        val token: String,
        val name: String,
    ) : JoinInput {
        /**
         * Channel and name stay readable for debugging, but the token is masked.
         */
        override fun toString(): String = "Token(channel=$channel, name=$name, token=<redacted>)"
    }

    /** A shared file target. */
    data class Video(
        val target: ShareTarget,
        /** Optional fallback text; redacted in [toString]. */
        val fallback: String? = null,
    ) : JoinInput {
        /**
         * Prints "<redacted>" when a fallback exists and "null" when it doesn't, so logs show
         * presence without content.
         */
        override fun toString(): String = "Video(kind=${target.kind}, fallback=${fallback?.let { "<redacted>" }})"
    }
}
