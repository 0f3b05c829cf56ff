/*
 * Captures ConnectorProvider as a Kodein TypeReference, whose subclassing keeps the full generic
 * type available at runtime for binding lookups.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.backend.connectors.provider.ConnectorProvider
import org.kodein.type.TypeReference

public class DesignRunScopedDICreateDesignRunScopedDIInvokeInlinedInstanceDefaultClosure1x8x7 : TypeReference<ConnectorProvider>()
