/*
 * Captures ScopeContext<FlowId> with its type argument as a TypeReference, so flow-id scopes stay
 * distinct from ScopeContext of other types.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.FlowId
import org.kodein.type.TypeReference

class DesignRunScopedDICreateDesignRunScopedDILambdaInlinedScopedClosure0x5 : TypeReference<ScopeContext<FlowId>>()
