package ai.garrovio.backend.repositories.flowjob

import ai.garrovio.backend.repositories.IdRepositoryClient
import io.ktor.client.HttpClient
import kotlin.reflect.typeOf

class FlowJobsRepositoryClient(
    client: HttpClient
) : FlowJobsRepository, IdRepositoryClient(client, typeOf<FlowJobInfo>())
