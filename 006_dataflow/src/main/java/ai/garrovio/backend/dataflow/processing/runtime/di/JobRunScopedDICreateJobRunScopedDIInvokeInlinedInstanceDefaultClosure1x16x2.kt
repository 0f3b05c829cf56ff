@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.api.types.JobRunDescriptor
import org.kodein.type.TypeReference

/** Captures the generic type [JobRunDescriptor] for an instance lookup. */
class JobRunScopedDICreateJobRunScopedDIInvokeInlinedInstanceDefaultClosure1x16x2 : TypeReference<JobRunDescriptor>()
