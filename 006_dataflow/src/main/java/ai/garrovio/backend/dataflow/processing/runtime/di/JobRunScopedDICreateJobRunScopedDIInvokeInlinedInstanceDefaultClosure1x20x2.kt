/*
 * Concrete type token that holds JobRunId as a generic type for Kodein lookups.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.types.identifiers.JobRunId

import org.kodein.type.TypeReference

class JobRunScopedDICreateJobRunScopedDIInvokeInlinedInstanceDefaultClosure1x20x2 : TypeReference<JobRunId>()
