/*
 * Three keep options, each paired with the lowercase token it is written as.
 */
package video.pose.app.lab.aware

enum class Keep(val wire: String) { NONE("none"), ATTACH("attach"), DISCOVERY("discovery") }
