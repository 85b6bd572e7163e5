package video.pose.app.chat

/**
 * 聊天 LAN 拨号规则：决定"我现在该主动拨谁"。
 *
 * 职责：把一组已发现的候选节点折叠成"唯一的拨号目标"或 null：
 *   1. 过滤自身 + 已有同等或更优连接 + 已在拨号中的候选；
 *   2. 过滤 dialable（方向性：selfId < peerId 才拨，GATEWAY 来源例外）；
 *   3. 按优先级排序（NSD > GATEWAY > PEERS > AWARE > BLE）+ 次级键稳定化；
 *   4. 取首个。
 *
 * 本规则**不做物理连接** —— 只产出"调用方应该拨谁"的决定。纯函数，不持状态。
 */
object ChatLanDialRule {

    /** 候选来源。 */
    enum class Source { NSD, PEERS, GATEWAY, AWARE, BLE }

    /** 一个候选节点。 */
    data class Candidate(
        val deviceId: String,
        val endpoint: ChatEndpoint,
        val source: Source,
    )

    /** 拨号决定。 */
    data class Dial(val deviceId: String, val endpoint: ChatEndpoint, val source: Source)

    /**
     * 从候选中选"唯一应发起出站连接"的成员。null 表示此轮无需拨号。
     *
     * @param selfId 本机 deviceId；比较偏序决定方向（selfId < peerId 才拨），防两端同拨。
     * @param candidates 当前全部候选。
     * @param connectedLan 当前已建立 LAN 连接的 deviceId 集合。
     * @param connectedBle 当前已建立 BLE 连接的 deviceId 集合。
     * @param dialing 当前正在拨号的 deviceId 集合；其中的设备不会重复拨。
     * @param connectedAware 当前已建立 Aware 连接的 deviceId 集合。
     */
    fun nextDial(
        selfId: String,
        candidates: List<Candidate>,
        connectedLan: Set<String> = emptySet(),
        connectedBle: Set<String> = emptySet(),
        dialing: Set<String> = emptySet(),
        connectedAware: Set<String> = emptySet(),
    ): Dial? {
        /**
         * An empty candidate list, or one where every candidate is filtered out, yields null. The
         * sort sees only candidates that pass all three filters, so a higher-priority source
         * removed earlier never hides a dialable one.
         */
        return candidates
            .asSequence()
            // 自身 / 已在拨号 —— 此两条全量过滤，跳过全部后续优先级判定
            .filter { it.deviceId != selfId && it.deviceId !in dialing }
            // 优先级门：已经以同等或更优（rank 不大于候选）carrier 连上的设备不再拨；只以更差 carrier 连着的仍可拨
            .filter { c ->
                val held = mapOf(
                    ChatCarrier.LAN to connectedLan,
                    ChatCarrier.AWARE to connectedAware,
                    ChatCarrier.BLE to connectedBle,
                )
                // This compares against the candidate endpoint's carrier, not its source. A device
                // held on a carrier of equal or lower rank is skipped; a device held only on
                // higher-rank carriers stays dialable. Example: held on ranks 1 and 3, a rank-2
                // candidate is skipped because of the rank-1 hold.
                held.none { (carrier, ids) ->
                    carrier.rank <= c.endpoint.carrier.rank && c.deviceId in ids
                }
            }
            // 两端互拨兜底：方向守卫，低 id 拨高 id；Gateway 例外
            .filter { dialable(selfId, it) }
            .sortedWith(
                compareBy(
                    // 主键：NSD > Gateway > Peers > Aware > BLE
                    { source ->
                        when (source.source) {
                            // Ties on source fall through to deviceId, then host/address, then
                            // port, so the choice does not depend on candidate list order.
                            Source.NSD -> 0
                            Source.GATEWAY -> 1
                            Source.PEERS -> 2
                            Source.AWARE -> 3
                            Source.BLE -> 4
                        } },
                    // 次键：同优先级下按 deviceId 稳字典序（字符串 compareTo 不需 locale）
                    { it.deviceId },
                    // 三键：endpoint 的 host / address / deviceId
                    { c ->
                        when (val e = c.endpoint) {
                            is ChatEndpoint.Lan -> e.host
                            is ChatEndpoint.Ble -> e.address
                            is ChatEndpoint.Aware -> e.deviceId
                        } },
                    // 四键：端口（Ble 为 psm，Aware 为 0）
                    { c ->
                        when (val e = c.endpoint) {
                            is ChatEndpoint.Lan -> e.port
                            is ChatEndpoint.Ble -> e.psm
                            is ChatEndpoint.Aware -> 0
                        } },
                ),
            )
            .map { Dial(it.deviceId, it.endpoint, it.source) }
            .firstOrNull()
    }

    /**
     * 方向守卫：GATEWAY 来源的候选总是可拨；其余只有 selfId < deviceId 时才拨，
     * 防同一对 peer 同时互拨。
     */
    private fun dialable(selfId: String, c: Candidate): Boolean = when (c.source) {
        // GATEWAY candidates pass whatever the id order, so the side with the larger id may dial
        // them too.
        Source.GATEWAY -> true
        else -> selfId < c.deviceId
    }

    /**
     * 连接是否应该保留（true）/ 关闭（false）。
     * 入站时保留 peerId < selfId 的，出站时保留 selfId < peerId 的。
     */
    fun keepConnection(selfId: String, peerId: String, inbound: Boolean): Boolean =
        if (inbound) peerId < selfId else selfId < peerId

    /**
     * incoming 是否应取代 existing：incoming 的 rank 严格小于 existing 时为 true（rank 越小越优），
     * 持平或更差时为 false。
     */
    fun supersedes(incoming: ChatCarrier, existing: ChatCarrier): Boolean =
        incoming.rank < existing.rank
}
