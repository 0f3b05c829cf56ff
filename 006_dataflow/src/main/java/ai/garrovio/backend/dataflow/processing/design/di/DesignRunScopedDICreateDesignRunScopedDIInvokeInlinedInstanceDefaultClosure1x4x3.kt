/*
 * Subclassing TypeReference<GraphManager> keeps the GraphManager type argument readable at runtime
 * for Kodein type lookups.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.graph.GraphManager
import org.kodein.type.TypeReference

class DesignRunScopedDICreateDesignRunScopedDIInvokeInlinedInstanceDefaultClosure1x4x3 : TypeReference<GraphManager>()
