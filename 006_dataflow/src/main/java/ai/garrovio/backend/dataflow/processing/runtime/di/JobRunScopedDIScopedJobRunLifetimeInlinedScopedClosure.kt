/*
 * Subclassing Kodein's TypeReference keeps ScopeContext<JobRunId>, with its type argument,
 * readable at runtime for DI lookups.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.JobRunId

import org.kodein.type.TypeReference

class JobRunScopedDIScopedJobRunLifetimeInlinedScopedClosure: TypeReference<ScopeContext<JobRunId>>()
