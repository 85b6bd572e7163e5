package video.pose.core.media

/**
 * The timing policy versions a part capture can be run under.
 */
public object TimingPolicy {
    /** No timing policy. */
    public const val NONE: Int = 0

    /** Realtime bracketing, first version. */
    public const val REALTIME_BRACKETED_V1: Int = 1

    /** Realtime bracketing, second version. */
    public const val REALTIME_BRACKETED_V2: Int = 2

    /** Policies this client supports. */
    public val SUPPORTED: Set<Int> = setOf(REALTIME_BRACKETED_V1, REALTIME_BRACKETED_V2)

    /**
     * NONE is not in SUPPORTED, so isSupported(NONE) is false, as it is for any unknown version.
     */
    public fun isSupported(version: Int): Boolean = version in SUPPORTED
}
