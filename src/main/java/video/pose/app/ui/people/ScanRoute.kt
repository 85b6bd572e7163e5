package video.pose.app.ui.people

/** Where a scanned code takes the scanner. Tokens never show up in [toString]. */
sealed interface ScanRoute {
    /**
     * toString hides the token so logging a route never prints it; data-class equality still
     * compares the token.
     */
    data class JoinV2(val channel: String, val token: String, val name: String) : ScanRoute {
        override fun toString(): String = "JoinV2(channel=$channel, name=$name, token=<redacted>)"
    }

    data class Link(val token: String) : ScanRoute {
        override fun toString(): String = "Link(token=<redacted>)"
    }

    data object Unrecognized : ScanRoute
}
