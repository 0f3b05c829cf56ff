package ai.garrovio.backend.dataflow.processing.runtime.states

import ai.garrovio.types.graph.run.api.JobRunProgressStateInfo

import kotlinx.coroutines.flow.FlowCollector

// Re-emits each state and keeps collecting only while the job run is in progress
internal class JobRunStatesManagerSubscribeStateChangeClosure: suspend (FlowCollector<JobRunProgressStateInfo>, JobRunProgressStateInfo) -> Boolean {
    override suspend fun invoke(collector: FlowCollector<JobRunProgressStateInfo>, it: JobRunProgressStateInfo): Boolean {
        collector.emit(it)
        return it.isInProgress
    }
}
