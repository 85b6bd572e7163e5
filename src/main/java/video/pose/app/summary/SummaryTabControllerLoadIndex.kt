/*
 * Loads a group's day list and today's info for the summary tab, then picks the day to show and
 * starts its query. After each network await the generation is checked, so a newer load started
 * meanwhile wins and stale results are dropped. With keepDay only the list fields are replaced.
 * Otherwise the state is rebuilt, the enabled result goes to onEnabled, and a failure is marked
 * with indexFailed.
 */
package video.pose.app.summary

import kotlinx.coroutines.flow.update

internal suspend fun SummaryTabController.loadIndex(keepDay: Boolean, group: String, at: Long, wanted: SummaryWanted?) {
  // A keepDay refresh leaves any earlier indexFailed flag as it is.
  if (!keepDay) _state.update { it.copy(indexFailed = false) }
  val listFetch = remote.list(group, language(), before = null, limit = 20, timeZone = zone().id)
  // 応答が届くまでに世代が変わっていたら、古い結果として捨てる。
  if (at != generation) return
  val listAnswer = (listFetch as? DaySummariesFetch.Answer)?.answer
  var tz = listAnswer?.homeZone ?: _state.value.homeZone
  val today = today(tz)
  // keepDay では一覧だけを差し替え、表示中の日には触れない。
  if (keepDay) {
    listAnswer?.let {
      _state.update { s ->
        s.copy(
            homeZone = tz,
            items = it.items,
            next = it.next)
      }
    }
    return
  }
  // days stays null when the list fetch failed, so the load ends as disabled if that fetch was
  // Unconfigured, and as indexFailed otherwise.
  var days = listAnswer?.let { remote.days(group, listOf(today), timeZone = zone().id) }
  if (at != generation) return
  val serverToday = (days as? DaySummariesFetch.Answer)?.answer?.today
  // サーバの今日が端末の今日と違えば、サーバの今日で取り直す。
  if (serverToday != null && serverToday != today) {
    days = remote.days(group, listOf(serverToday), timeZone = zone().id)
    if (at != generation) return
  }
  val info = (days as? DaySummariesFetch.Answer)?.answer
  val unconfigured =
      listFetch is DaySummariesFetch.Unconfigured || days is DaySummariesFetch.Unconfigured
  // Unconfigured from either fetch, or enabled false in either answer, disables the tab even when
  // the other fetch failed.
  if (unconfigured || listAnswer?.enabled == false || info?.enabled == false) {
    onEnabled(false)
    _state.update { it.copy(indexLoaded = true, enabled = false) }
    return
  }
  if (listAnswer == null || info == null) {
    _state.update { it.copy(indexFailed = true) }
    return
  }
  onEnabled(true)
  listAnswer.items.firstOrNull()?.let { onNewest(group, it.updatedAt) }
  val todayInfo = info.days.firstOrNull()
  // The day info's zone replaces the home zone only when zoneOrNull accepts it; today above was
  // computed before this replacement.
  info.timeZone?.let { sourceTz -> zoneOrNull(sourceTz)?.let { tz = it } }
  indexDay = today
  val day = info.today ?: today
  val base =
      _state.value.copy(homeZone = tz, today = day, items = listAnswer.items, todayInfo = todayInfo, day = null)
  // 指定の日が解決できなければ、要約を作れる未作成の今日、なければ最新の日へ着地する。
  val landing =
      wanted?.let { base.resolve(it) }
          ?: base.dayAt(day).takeIf { todayInfo?.content == DayContent.ENOUGH && !todayInfo.made }
          ?: base.latest
  _state.update {
    it.copy(
        homeZone = tz,
        today = day,
        indexLoaded = true,
        indexFailed = false,
        enabled = true,
        items = listAnswer.items,
        next = listAnswer.next,
        todayInfo = todayInfo,
        auto = info.auto,
        owner = info.owner,
        nextAutoAt = info.nextAutoAt,
        picked = listOfNotNull(landing),
        day = landing,
        answer = null,
        queryFailed = false)
  }
  // With no resolvable day, picked is empty, day is null and no query runs.
  if (landing != null) query()
}
