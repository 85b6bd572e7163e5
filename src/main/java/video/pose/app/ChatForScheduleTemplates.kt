/*
 * Returns a supplier bound to this graph that yields its scheduleTemplates repository each time it
 * is called.
 */
package video.pose.app

import video.pose.app.chat.ScheduleTemplateRepository

internal fun chatForScheduleTemplates(graph: AppGraph): () -> ScheduleTemplateRepository = graph::scheduleTemplates
