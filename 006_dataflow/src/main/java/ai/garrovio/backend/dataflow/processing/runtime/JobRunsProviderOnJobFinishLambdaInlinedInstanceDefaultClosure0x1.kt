/*
 * Captures Lifetime as a Kodein TypeReference type token, for resolving a Lifetime instance from a
 * DI container.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.tools.lifetime.Lifetime

import org.kodein.type.TypeReference

class JobRunsProviderOnJobFinishLambdaInlinedInstanceDefaultClosure0x1 : TypeReference<Lifetime>()
