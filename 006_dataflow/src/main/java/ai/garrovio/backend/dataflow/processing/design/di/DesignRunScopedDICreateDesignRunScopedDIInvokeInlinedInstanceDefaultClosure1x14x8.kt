/*
 * Records kotlinx Json as a Kodein TypeReference, whose subclass keeps its type argument at
 * runtime.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.design.di

import kotlinx.serialization.json.Json
import org.kodein.type.TypeReference

class DesignRunScopedDICreateDesignRunScopedDIInvokeInlinedInstanceDefaultClosure1x14x8 :
    TypeReference<Json>()
