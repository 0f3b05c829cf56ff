package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.identifiers.FlowId

class JobRunsRepositoryClient : IdRepositoryClient(), JobRunsRepository
{
	override suspend fun getFlowJobRuns(flowId: FlowId?): List<JobRunDescriptor> {
		val path = flowId?.let { "getFlowJobRuns/${flowId.id}" } ?: "getFlowJobRuns"
		return try {
			callGetList<JobRunDescriptor>(path)
		} catch (e: EmptyResponseException) {
			// An empty response means there are no job runs.
			emptyList()
		}
	}

}
