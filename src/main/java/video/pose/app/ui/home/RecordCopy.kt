/*
 * Pure functions that turn HomeState into pieces of the record entry. chooseAction picks the
 * collapsed chooser row, and chooseLabel turns that choice into text. cameraOnly and
 * localCameraSentence read the state directly.
 */
package video.pose.app.ui.home

import video.pose.app.ui.t

/**
 * 一键录制入口的纯映射：从 state 推出标签与动作。
 */

/**
 * 选择器收拢行的动作：
 * - 有阻断标题、有按钮动作或已有选中相机 → null;
 * - 唯一的非浏览器相机是本机且可用 → [ChooseAction.UseSelf];
 * - 上次用过的非浏览器相机里有可用的 → [ChooseAction.UseLast](附不在线名单与已不在列表的数量);
 * - 其余 → null。
 */
internal fun chooseAction(state: HomeState, lastIds: Set<String>): ChooseAction? {
    if (state.headline is Face.Blocked || state.button != RecordAction.NONE) return null
    if (state.phones.any { it.selected }) return null
    // The self shortcut needs exactly one non-browser camera. With two or more, singleOrNull
    // yields null and the last-used path runs instead.
    val self = state.phones.filter { !it.browser }.singleOrNull()?.takeIf { it.link == Link.SELF && it.available }
    if (self != null) return ChooseAction.UseSelf(self.id)
    // Only cameras still listed whose ids are in lastIds count here, and browser entries are left
    // out.
    val last = state.phones.filter { it.id in lastIds && !it.browser }
    val usable = last.filter { it.available }
    if (usable.isEmpty()) return null
    // Example: lastIds {a,b,c}, with a available and b offline in the list, gives UseLast({a},
    // [a], [b], 1), because c is no longer listed.
    return ChooseAction.UseLast(
        usable.map { it.id }.toSet(),
        usable.map { it.name },
        last.filter { !it.available }.map { it.name },
        (lastIds - state.phones.map { it.id }.toSet()).size,
    )
}

/** 选择器收拢行(`UseSelf`/`UseLast`)的标签文案:前缀(本机/上次相机)+ 名单,再附不在线名单与已不在列表的数量。 */
internal fun chooseLabel(a: ChooseAction): String = when (a) {
    is ChooseAction.UseSelf -> t("Record with this phone", "用本机录制")
    is ChooseAction.UseLast -> t("Use last cameras: ", "用上次的相机：") + a.names.joinToString(" + ") +
        (a.offline.takeIf { it.isNotEmpty() }?.let { t(" ({a} not available)", "（{a} 不在线）", "a" to it.joinToString(" + ")) }.orEmpty()) +
        (a.missing.takeIf { it > 0 }?.let { t(" ({a} more no longer listed)", "（另有 {a} 台已不在列表）", "a" to it) }.orEmpty())
}

/**
 * 仅用本机录制:本机相机存在、没有选中的相机、无按钮动作且不在等待。
 */
internal fun cameraOnly(state: HomeState): Boolean =
    state.local != null && state.phones.none { it.selected } && state.button == RecordAction.NONE && !state.canStopWaiting

/** 本机相机状态对应的句子;无本机相机时为 null。 */
internal fun localCameraSentence(local: Face.ThisCamera?): String? = when (local?.state) {
    null -> null
    Face.Local.RECORDING -> t("This phone is recording", "本机正在录制")
    Face.Local.STARTING -> t("This phone is starting", "本机即将录制")
    Face.Local.STOPPING -> t("This phone is stopping", "本机正在停止")
    // All remaining states, including FAILED and ON, share the unconfirmed wording.
    Face.Local.FAILED, Face.Local.RECOVERING, Face.Local.ON, Face.Local.UNKNOWN -> t("This phone's camera is unconfirmed", "本机相机状态未确认")
}
