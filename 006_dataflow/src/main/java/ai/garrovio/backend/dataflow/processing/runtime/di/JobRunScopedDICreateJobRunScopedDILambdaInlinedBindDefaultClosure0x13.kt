/*
 * Captures JobRunDescriptor as a Kodein TypeReference so its full type stays readable at runtime.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.api.types.JobRunDescriptor
import org.kodein.type.TypeReference

class JobRunScopedDICreateJobRunScopedDILambdaInlinedBindDefaultClosure0x13 : TypeReference<JobRunDescriptor>()
