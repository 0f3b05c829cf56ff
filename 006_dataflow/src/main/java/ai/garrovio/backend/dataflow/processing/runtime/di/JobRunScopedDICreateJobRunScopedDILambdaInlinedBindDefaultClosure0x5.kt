/*
 * Holds JobRunInstance as a Kodein TypeReference so that its type argument survives erasure at
 * runtime.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.backend.dataflow.processing.runtime.JobRunInstance
import org.kodein.type.TypeReference

class JobRunScopedDICreateJobRunScopedDILambdaInlinedBindDefaultClosure0x5 : TypeReference<JobRunInstance>()
