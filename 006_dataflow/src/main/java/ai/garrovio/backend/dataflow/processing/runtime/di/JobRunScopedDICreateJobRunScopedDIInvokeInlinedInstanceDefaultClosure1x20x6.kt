/*
 * Concrete type token that holds ExternalNodeClient as a generic type, so Kodein can key a lookup
 * on it.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.api.clients.external.ExternalNodeClient

import org.kodein.type.TypeReference

class JobRunScopedDICreateJobRunScopedDIInvokeInlinedInstanceDefaultClosure1x20x6 : TypeReference<ExternalNodeClient>()
