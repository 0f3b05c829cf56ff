package ai.garrovio.backend.dimodules

import ai.garrovio.backend.dataflow.datamanagers.flowgraph.FlowGraphManagerClient

import org.kodein.type.TypeReference

class AppDataProviderModuleBindRepositoryClientInlinedSingletonDefaultClosure19 :
    TypeReference<FlowGraphManagerClient>()
