package video.pose.app.ui

import video.pose.app.AppGraph
import video.pose.app.ui.people.PersonRow

/** Anyone in the list other than yourself clears the land-on-people setting. */
internal suspend fun clearLandOnPeopleIfOthers(people: List<PersonRow>, graph: AppGraph) {
    // An empty list, or only yourself, keeps the setting.
    if (people.any { !it.self }) graph.appSettings.clearLandOnPeople()
}
