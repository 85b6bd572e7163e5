package video.pose.app.chat

/**
 * Groups read positions by the message row each reader's position has
 * reached: a device that has read through seq N is listed under the newest
 * own row with seq <= N. Devices without a read position, or whose position
 * precedes every own row, are skipped; `self` is excluded.
 */
fun readersByRow(
    ownSeqs: List<Pair<String, Long>>,
    positions: Map<String, TalkReadPosition>,
    self: String,
): Map<String, List<String>> = buildMap<String, MutableList<String>> {
    for ((device, pos) in positions) {
        if (device == self) continue
        // A device with no read position appears under no row.
        val through = pos.through ?: continue
        // Order of ownSeqs doesn't matter because the max is taken. Example: own seqs 3, 7, 12 and
        // through 10 put the device under seq 7; through 2 matches no row and skips it.
        val row = ownSeqs.asSequence()
            .filter { it.second <= through }
            .maxByOrNull { it.second } ?: continue
        // Each device is added under exactly one row.
        getOrPut(row.first) { mutableListOf() }.add(device)
    }
}

/** Devices whose delivered/through boundary has reached `seq`. */
fun deliveredTo(seq: Long, positions: Map<String, TalkReadPosition>, self: String): List<String> =
    positions.filterKeys { it != self }
        .filterValues { maxOf(it.delivered, it.through ?: 0L) >= seq }
        .keys.toList()

/** Devices whose read position has reached `seq`. */
fun readBy(seq: Long, positions: Map<String, TalkReadPosition>, self: String): List<String> =
    positions.filterKeys { it != self }
        .filterValues { (it.through ?: 0L) >= seq }
        .keys.toList()
