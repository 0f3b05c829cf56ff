/*
 * Captures ConnectorProvider as a Kodein type token, so instance lookups can match that exact
 * type.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.backend.connectors.provider.ConnectorProvider

import org.kodein.type.TypeReference

class JobRunScopedDICreateJobRunScopedDIInvokeInlinedInstanceDefaultClosure1x4x13 : TypeReference<ConnectorProvider>()
