/*
 * Names the two pairing roles, each of which maps to the other.
 */
package video.pose.core.pairing

enum class PairingV2Role {
    RIDER,
    CAMERA;

    fun opposite(): PairingV2Role =
        when (this) {
            RIDER -> CAMERA
            CAMERA -> RIDER
        }

    companion object {
        /**
         * Case-sensitive match on the enum name; any unknown string yields null.
         */
        fun fromWire(value: String): PairingV2Role? = entries.firstOrNull { it.name == value }
    }
}
