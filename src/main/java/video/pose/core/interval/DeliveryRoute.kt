/*
 * Transports a delivery can take, from in-process to BLE, Wi-Fi Aware or internet.
 */
package video.pose.core.interval

enum class DeliveryRoute { IN_PROCESS, BLE, WIFI_AWARE, INTERNET }
