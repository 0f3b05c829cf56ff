/*
 * Gives Kodein a concrete TypeReference for GraphCompiler, so the container keeps its full type
 * when resolving it.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.graph.GraphCompiler

import org.kodein.type.TypeReference

class JobRunScopedDICreateJobRunScopedDIInvokeInlinedInstanceDefaultClosure1x5x12 : TypeReference<GraphCompiler>()
