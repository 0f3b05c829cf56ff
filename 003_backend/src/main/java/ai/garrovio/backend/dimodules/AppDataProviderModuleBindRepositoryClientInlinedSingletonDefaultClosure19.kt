/*
 * Captures FlowGraphManagerClient as a runtime type token by subclassing Kodein's TypeReference,
 * with two visibility checks suppressed.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.dataflow.datamanagers.flowgraph.FlowGraphManagerClient

import org.kodein.type.TypeReference

class AppDataProviderModuleBindRepositoryClientInlinedSingletonDefaultClosure19 :
    TypeReference<FlowGraphManagerClient>()
