package video.pose.core.replication

/**
 * Records how an update arrived, carried to authorizers inside StateDelivery.
 */
enum class StateRoute { IN_PROCESS, BLE, WIFI_AWARE, RTM, BACKEND_SNAPSHOT }
