/*
 * Records LocalJobRunExecutor as a Kodein TypeReference, so lookups can match it by its exact type
 * at runtime.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.backend.dataflow.processing.runtime.LocalJobRunExecutor
import org.kodein.type.TypeReference

class JobRunScopedDICreateJobRunScopedDILambdaInlinedBindDefaultClosure0x4 : TypeReference<LocalJobRunExecutor>()
