/*
 * Gives GraphDeclaration a Kodein TypeReference, read through its generic superclass to identify
 * the requested binding.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.graph.declarations.GraphDeclaration

import org.kodein.type.TypeReference

class JobRunScopedDICreateJobRunScopedDIInvokeInlinedInstanceDefaultClosure1x21x5 : TypeReference<GraphDeclaration>()
