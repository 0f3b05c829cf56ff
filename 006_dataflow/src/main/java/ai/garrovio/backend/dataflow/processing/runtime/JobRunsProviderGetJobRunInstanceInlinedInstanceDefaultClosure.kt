package ai.garrovio.backend.dataflow.processing.runtime

import org.kodein.type.TypeReference

class JobRunsProviderGetJobRunInstanceInlinedInstanceDefaultClosure : TypeReference<JobRunInstance>()
