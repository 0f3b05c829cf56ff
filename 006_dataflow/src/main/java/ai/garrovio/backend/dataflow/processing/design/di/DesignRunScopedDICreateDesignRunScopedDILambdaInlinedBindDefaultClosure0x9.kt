/*
 * Captures NodeProcessingStorage as a Kodein TypeReference subclass, giving the binding container
 * an exact runtime type token for that class.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.backend.dataflow.processing.design.processing.NodeProcessingStorage
import org.kodein.type.TypeReference

class DesignRunScopedDICreateDesignRunScopedDILambdaInlinedBindDefaultClosure0x9 : TypeReference<NodeProcessingStorage>()
