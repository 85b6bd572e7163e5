package video.pose.app.nearby.ble

/** The PHY the session reports, as labels for the transmit and receive side. */
data class ReportedPhy(val tx: String, val rx: String) {
    companion object {
        /**
         * Each side's PHY value is labelled on its own.
         */
        fun of(txPhy: Int, rxPhy: Int): ReportedPhy = ReportedPhy(PhyLabels.bit(txPhy), PhyLabels.bit(rxPhy))
    }
}
