package video.pose.core.interval

class CameraCoordinator(
  internal val time: CameraTimeSource, private val mapper: IntervalTimeMapper,
  internal val journal: CameraJournal,
) {
  internal val firstAccepted = mutableListOf<BeginInterval>()

  suspend fun reconcileTime() = serialized {
    ensureSettings()
    reconcileTimeLocked(time.now())
  }

  suspend fun retryPendingTime() = reconcileTime()

  /**
   * Reruns begin commands that wait on time, re-maps accepted intervals onto the
   * current boot, resolves pending early-end boundaries and then advances.
   */
  internal suspend fun reconcileTimeLocked(instant: CameraInstant) {
    (journal.read(CameraJournalScope.PENDING_TIME).let { snapshot ->
      snapshot.commands.values.mapNotNull { it.command as? BeginInterval }
        .filter { snapshot.commands[it.key]?.result?.disposition == CommandDisposition.PENDING_TIME }
        .forEach { command ->
          val scope = CameraJournalScope(command.plan.key, command.key)
          if (
            journal.update(scope) { current ->
              val result = current.commands[command.key] ?: return@update current to false
              if (result.result.disposition != CommandDisposition.PENDING_TIME) {
                return@update current to false
              }
              // The true flag adds the command to firstAccepted only when this retry produced
              // ACCEPTED.
              val (next, response) = begin(current, command, instant)
              next.copy(
                commands = next.commands +
                  (command.key to result.copy(result = response)),
              ) to (response.disposition == CommandDisposition.ACCEPTED)
            }
          ) firstAccepted += command
        }
    })
    journal.read(CameraJournalScope.ACTIVE).intervals.values
      .filter { interval ->
        interval.status == IntervalStatus.ACCEPTED && interval.mappedBootId != instant.bootId
      }
      .forEach { active ->
        val scope = CameraJournalScope(active.key)
        journal.update(scope) { current ->
          val interval = current.intervals[active.key] ?: return@update current to Unit
          if (interval.status != IntervalStatus.ACCEPTED || interval.mappedBootId == instant.bootId) {
            return@update current to Unit
          }
          val start = mapper.map(
            interval.plan.riderDeviceId,
            interval.plan.plannedStart,
            instant.bootId,
          )
          val end = mapper.map(
            interval.plan.riderDeviceId,
            interval.plan.plannedEnd,
            instant.bootId,
          )
          if (start == null || end == null) {
            // Already marked as pending, so the revision is not bumped again on every retry.
            if (interval.timeMappingPending) return@update current to Unit
            val revision = current.state.revision + 1
            return@update current.withInterval(
              interval.copy(
                timeMappingPending = true,
                revision = revision,
              ),
              revision,
            ) to Unit
          }
          val earlyEnd = interval.plan.earlyEnd?.let {
            mapper.map(interval.plan.riderDeviceId, it, instant.bootId)
          }
          // An early end that cannot yet be mapped leaves the interval on its old boot, so the
          // next reconcile tries again.
          if (interval.plan.earlyEnd != null && earlyEnd == null) return@update current to Unit
          val previous = if (
            interval.mappedBootId != null && interval.plannedStartMs != null &&
            interval.plannedEndMs != null && interval.desiredEndMs != null &&
            interval.boundaryUncertaintyMs != null
          ) {
            CameraWindow(
              interval.mappedBootId,
              interval.plannedStartMs,
              interval.plannedEndMs,
              interval.desiredEndMs,
              interval.boundaryUncertaintyMs,
            )
          } else null
          // Only the last two earlier windows are kept. For example, with three windows two remain
          // and coverageOverflow becomes true, and it stays true after that.
          val windows = interval.priorMappedWindows + listOfNotNull(previous)
          val revision = current.state.revision + 1
          val next = interval.copy(
            mappedBootId = instant.bootId,
            plannedStartMs = start.elapsedMs,
            plannedEndMs = end.elapsedMs,
            desiredEndMs = minOf(end.elapsedMs, earlyEnd?.elapsedMs ?: end.elapsedMs),
            boundaryUncertaintyMs = maxOf(
              start.uncertaintyMs,
              end.uncertaintyMs,
              earlyEnd?.uncertaintyMs ?: 0L,
            ),
            timeMappingPending = false,
            startUndecided = interval.hasMissingStart || startUndecided(interval),
            priorMappedWindows = windows.takeLast(2),
            coverageOverflow = interval.coverageOverflow || windows.size > 2,
            revision = revision,
          )
          current.withInterval(next, revision) to Unit
        }
      }
    journal.read(CameraJournalScope.PENDING_BOUNDARIES).intervals.values
      .filter { interval -> interval.boundaryPending && interval.plan.earlyEnd != null }
      .forEach { active ->
        journal.update(CameraJournalScope(active.key)) { current ->
          val interval = current.intervals[active.key] ?: return@update current to Unit
          if (!interval.boundaryPending || interval.plan.earlyEnd == null) {
            return@update current to Unit
          }
          // Maps onto the interval's own boot when it has one, so it matches its stored elapsed
          // times.
          val boot = interval.mappedBootId ?: instant.bootId
          val mapped = mapper.map(interval.plan.riderDeviceId, interval.plan.earlyEnd, boot)
            ?: return@update current to Unit
          val revision = current.state.revision + 1
          current.withInterval(
            interval.copy(
              desiredEndMs = minOf(
                mapped.elapsedMs,
                interval.plannedEndMs ?: mapped.elapsedMs,
                interval.desiredEndMs ?: mapped.elapsedMs,
              ),
              boundaryUncertaintyMs = maxOf(
                interval.boundaryUncertaintyMs ?: 0L,
                mapped.uncertaintyMs,
              ),
              boundaryPending = false,
              revision = revision,
            ),
            revision,
          ) to Unit
        }
      }
    // Runs after all three passes, so it sees their updates.
    advance(instant)
  }

}
