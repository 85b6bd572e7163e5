package video.pose.core.projection

/** Adds two values, clamping to [Long.MAX_VALUE] instead of overflowing. */
internal fun saturatingAdd(a: Long, b: Long): Long =
    if (Long.MAX_VALUE - a < b) Long.MAX_VALUE else a + b
