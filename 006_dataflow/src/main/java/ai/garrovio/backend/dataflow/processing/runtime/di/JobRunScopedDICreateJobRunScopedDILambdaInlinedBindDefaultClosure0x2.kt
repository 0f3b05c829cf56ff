/*
 * Gives Kodein a TypeReference for JobRunCompiler, whose superclass signature keeps the type
 * argument at runtime.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.backend.dataflow.processing.runtime.JobRunCompiler
import org.kodein.type.TypeReference

class JobRunScopedDICreateJobRunScopedDILambdaInlinedBindDefaultClosure0x2 : TypeReference<JobRunCompiler>()
