@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.backend.connectors.provider.ConnectorProvider
import org.kodein.type.TypeReference

/** Captures the generic type [ConnectorProvider] for an instance lookup. */
class JobRunScopedDICreateJobRunScopedDIInvokeInlinedInstanceDefaultClosure1x16x3 : TypeReference<ConnectorProvider>()
