package video.pose.app.nearby.ble

/** Identity-compared marker for one cleanup-owned resource. */
class ApplicationCleanupToken
