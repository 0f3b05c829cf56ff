@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.backend.dataflow.processing.runtime.JobRunTableManager
import org.kodein.type.TypeReference

/** Captures the generic type [JobRunTableManager] for an instance lookup. */
class JobRunScopedDICreateJobRunScopedDIInvokeInlinedInstanceDefaultClosure1x16x4 : TypeReference<JobRunTableManager>()
