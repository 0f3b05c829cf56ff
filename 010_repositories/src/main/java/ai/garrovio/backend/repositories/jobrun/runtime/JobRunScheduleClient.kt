/*
 * Calls a job run scheduling service over HTTP: it asks how long to wait for the next run, claims
 * a deferred run, and posts a run's new state.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.common.http.Client
import ai.garrovio.sentinel.services.sync.isAgent
import ai.garrovio.types.graph.run.api.JobRunState
import ai.garrovio.types.identifiers.JobRunId
import io.ktor.client.HttpClient
import kotlin.reflect.typeOf

class JobRunScheduleClient(
        client: HttpClient
): Client(client, typeOf<JobRunInfo>())
{
    init
    {
        // Runs once for every client built, before any request.
        isAgent().set(true)
    }

    suspend fun getNextJobRunTimeToWaitSeconds(): JobRunScheduleNext? =
            this.callNullableGetOrThrow("getNextJobRunTimeToWaitSeconds")

    suspend fun captureDeferredJobRun(): JobRunInfo? =
            this.callPutOrNull("captureDeferredJobRun")

    suspend fun newState(
            jobRunId: JobRunId,
            newState: JobRunState)
    {
        // The run's id goes in the path and the new state is the request body.
        return this.callPostOrThrow("newState/${jobRunId.id}", newState)
    }

}
