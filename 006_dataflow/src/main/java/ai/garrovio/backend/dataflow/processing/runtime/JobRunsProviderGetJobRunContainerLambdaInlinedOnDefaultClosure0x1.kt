/*
 * Captures ScopeContext<JobRunId> as a type token, so that the generic argument survives erasure
 * when Kodein resolves a binding by type.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.JobRunId

import org.kodein.type.TypeReference

class JobRunsProviderGetJobRunContainerLambdaInlinedOnDefaultClosure0x1 : TypeReference<ScopeContext<JobRunId>>()
