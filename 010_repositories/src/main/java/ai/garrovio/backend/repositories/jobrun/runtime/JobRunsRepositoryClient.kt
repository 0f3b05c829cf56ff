package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.tools.coroutines.buildAppDefaultCoroutineScope
import io.ktor.client.HttpClient
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineScope

class JobRunsRepositoryClient(client: HttpClient
) : IdRepositoryClient<JobRunInfo>(client, typeOf<JobRunInfo>()), JobRunsRepository {

    // Scope for the work that finishes job run states
    private val jobRunFinishCoroutineContext: CoroutineScope = buildAppDefaultCoroutineScope(
        "finishStates",
        Client.logger,
        dispatcher = APP_DISPATCHERS_DELAYED_RESULT_TASK
    )

}
