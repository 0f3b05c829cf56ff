/*
 * Subclasses Kodein's TypeReference so that JobRunInstance is captured as a type token for lookups
 * in a DI container.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.runtime

import org.kodein.type.TypeReference

class JobRunsProviderGetExistingJobRunInstanceInlinedInstanceDefaultClosure : TypeReference<JobRunInstance>()
