/*
 * Supplies a Kodein TypeReference for GraphManager, keeping its full generic type for runtime
 * binding lookups.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.graph.GraphManager

import org.kodein.type.TypeReference

class JobRunScopedDICreateJobRunScopedDIInvokeInlinedInstanceDefaultClosure1x21x1 : TypeReference<GraphManager>()
