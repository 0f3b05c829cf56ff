/*
 * Names EnrichmentCompiler as a Kodein TypeReference, whose superclass type argument identifies
 * the binding to resolve.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.enrichment.EnrichmentCompiler

import org.kodein.type.TypeReference

class JobRunScopedDICreateJobRunScopedDIInvokeInlinedInstanceDefaultClosure1x21x4 : TypeReference<EnrichmentCompiler>()
