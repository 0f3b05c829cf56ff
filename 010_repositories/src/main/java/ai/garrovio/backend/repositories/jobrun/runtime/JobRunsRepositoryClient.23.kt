package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.tools.coroutines.buildAppDefaultCoroutineScope
import ai.garrovio.types.identifiers.JobRunId
import kotlinx.coroutines.launch

internal class JobRunsRepositoryClient :
    IdRepositoryClient<JobRunId, JobRunInfo>(),
    JobRunsRepository {
    override fun JobRunId.toStr() = id.toString()

    private val jobRunFinishCoroutineContext =
        buildAppDefaultCoroutineScope(
            name = "finishStates",
            dispatcher = APP_DISPATCHERS_DELAYED_RESULT_TASK,
            logger = logger,
        )

    // Fire-and-forget: the request runs in the background and failures are only logged.
    override suspend fun finishStates() {
        jobRunFinishCoroutineContext.launch {
            post<Unit>(path = "finishStates")
                .onFailure {
                    logger.warn(it) { "Can't finish states" }
                }
        }
    }
}
