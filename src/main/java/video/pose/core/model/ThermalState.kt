/*
 * Five thermal levels whose ordinals rise from NOMINAL (0) to CRITICAL (4).
 */
package video.pose.core.model

enum class ThermalState { NOMINAL, FAIR, SERIOUS, SEVERE, CRITICAL }
