/*
 * Holds a fixed set of short snake_case reason codes; every value is distinct, so a reason string
 * maps back to exactly one constant name.
 */
package video.pose.app.backup

/**
 * Each code is a const val, so its literal is inlined wherever it is used; changing a value
 * requires recompiling callers before comparisons match again.
 */
public object BackupReason {
    public const val INVALID_FORMAT: String = "invalid_format"
    public const val UNSUPPORTED_VERSION: String = "unsupported_version"
    public const val MALFORMED: String = "malformed"
    public const val DUPLICATE_ENTRY: String = "duplicate_entry"
    public const val UNKNOWN_ENTRY: String = "unknown_entry"
    public const val PATH_REFUSED: String = "path_refused"
    public const val LIMIT_EXCEEDED: String = "limit_exceeded"
    public const val CHECKSUM_MISMATCH: String = "checksum_mismatch"
    public const val CONTENT_UNAVAILABLE: String = "content_unavailable"
    public const val CONFLICT: String = "conflict"
    public const val TOKEN_STALE: String = "token_stale"
    public const val CANCELLED: String = "cancelled"
    public const val NO_SPACE: String = "no_space"
    public const val SOURCE_UNREADABLE: String = "source_unreadable"
    public const val SNAPSHOT_FAILED: String = "snapshot_failed"
    public const val CAPTURE_PRIORITY: String = "capture_priority"
}
