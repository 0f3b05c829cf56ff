/*
 * Declares a Kodein TypeReference that captures Json as its type argument, for typed DI lookups.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.runtime.di

import kotlinx.serialization.json.Json

import org.kodein.type.TypeReference

class JobRunScopedDICreateJobRunScopedDIInvokeInlinedInstanceDefaultClosure1x3x10 : TypeReference<Json>()
