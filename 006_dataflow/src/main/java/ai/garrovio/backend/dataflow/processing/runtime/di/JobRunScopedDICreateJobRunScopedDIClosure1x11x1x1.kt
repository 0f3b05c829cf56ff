/*
 * Assembles one job run's FlowSettings from services held by the instance. The stored settings are
 * read by the descriptor's id and the flow's name is fetched by its flowId. The updated settings
 * then go to flowSettingsManager.withExactFlowSettings, whose return value is the result. The
 * CoroutineScope argument is not used.
 */
package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.backend.dataflow.datamanagers.flow.FlowManager
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepository
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.graph.settings.flow.FlowSettingsManager
import kotlinx.coroutines.CoroutineScope

// Loads the stored settings of the job run and sets the flow's name in its common settings
class JobRunScopedDICreateJobRunScopedDIClosure1x11x1x1(
    private val jobRunsRepository: JobRunsRepository,
    private val jobRunDescriptor: JobRunDescriptor,
    private val flowManager: FlowManager,
    private val flowSettingsManager: FlowSettingsManager
) : suspend (CoroutineScope) -> FlowSettings {
    override suspend fun invoke(scope: CoroutineScope): FlowSettings {
        // The cast throws ClassCastException when the stored settings are not ExactFlowSettings.
        val flowSettingsLoaded =
            jobRunsRepository.getFlowSettingsByJobRunId(jobRunDescriptor.id) as ExactFlowSettings
        val flowId = jobRunDescriptor.flowId
        val flowName = flowManager.getFlowName(flowId)
        // The fetched name enters the common settings through copy and withCommonSettings, and the
        // settings are passed on with the same flowId used for the name lookup.
        return flowSettingsManager.withExactFlowSettings(
            flowId,
            flowSettingsLoaded.withCommonSettings(
                flowSettingsLoaded.commonSettings.copy(flowName)
            )
        )
    }
}
