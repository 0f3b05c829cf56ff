@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.backend.dataflow.datasource.FileContentRegistry
import org.kodein.type.TypeReference

/** Captures the generic type [FileContentRegistry] for an instance lookup. */
class JobRunScopedDICreateJobRunScopedDIInvokeInlinedInstanceDefaultClosure1x16x5 : TypeReference<FileContentRegistry>()
