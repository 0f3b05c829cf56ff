package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.backend.dataflow.datamanagers.flow.FlowManager
import ai.garrovio.backend.dataflow.processing.design.core.DesignRunStateController
import ai.garrovio.backend.dataflow.processing.design.processing.DataSourceNodeProcessing
import ai.garrovio.backend.dataflow.processing.design.processing.DraftNodeProcessor
import ai.garrovio.backend.dataflow.processing.design.processing.NodesRecalculationProcessor
import ai.garrovio.backend.dataflow.processing.design.query.DesignNodeQueryManager
import ai.garrovio.backend.dataflow.processing.design.query.DesignRunQueryManager
import ai.garrovio.backend.dataflow.processing.design.states.NodeStatesSubscriptionManager
import ai.garrovio.backend.dataflow.processing.design.table.DesignTableLoader
import ai.garrovio.core.api.database.SuspendDatabaseMetaFetcher
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.FlowId

import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.type.GenericJVMTypeTokenDelegate
import org.kodein.type.JVMTypeToken
import org.kodein.type.typeToken

// Builds the query manager of a design run from the flow-scoped container.
internal object DesignRunScopedDICreateDesignRunScopedDIClosure1x6 :
    (NoArgBindingDI<ScopeContext<FlowId>>) -> DesignRunQueryManager {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(singleton: NoArgBindingDI<ScopeContext<FlowId>>): DesignRunQueryManager =
        DesignRunQueryManager(
            singleton.directDI.Instance(
                tag = null,
                type = GenericJVMTypeTokenDelegate(
                    typeToken(DesignRunStateControllerTypeRef().superType) as JVMTypeToken<DesignRunStateController>,
                    DesignRunStateController::class.java
                )
            ),
            singleton.directDI.Instance(
                tag = null,
                type = GenericJVMTypeTokenDelegate(
                    typeToken(DataSourceNodeProcessingTypeRef().superType) as JVMTypeToken<DataSourceNodeProcessing>,
                    DataSourceNodeProcessing::class.java
                )
            ),
            singleton.directDI.Instance(
                tag = null,
                type = GenericJVMTypeTokenDelegate(
                    typeToken(NodeStatesSubscriptionManagerTypeRef().superType) as JVMTypeToken<NodeStatesSubscriptionManager>,
                    NodeStatesSubscriptionManager::class.java
                )
            ),
            singleton.directDI.Instance(
                tag = null,
                type = GenericJVMTypeTokenDelegate(
                    typeToken(DesignTableLoaderTypeRef().superType) as JVMTypeToken<DesignTableLoader>,
                    DesignTableLoader::class.java
                )
            ),
            singleton.directDI.Instance(
                tag = null,
                type = GenericJVMTypeTokenDelegate(
                    typeToken(DraftNodeProcessorTypeRef().superType) as JVMTypeToken<DraftNodeProcessor>,
                    DraftNodeProcessor::class.java
                )
            ),
            singleton.directDI.Instance(
                tag = null,
                type = GenericJVMTypeTokenDelegate(
                    typeToken(FlowManagerTypeRef().superType) as JVMTypeToken<FlowManager>,
                    FlowManager::class.java
                )
            ),
            singleton.directDI.Instance(
                tag = null,
                type = GenericJVMTypeTokenDelegate(
                    typeToken(NodesRecalculationProcessorTypeRef().superType) as JVMTypeToken<NodesRecalculationProcessor>,
                    NodesRecalculationProcessor::class.java
                )
            ),
            singleton.directDI.Instance(
                tag = null,
                type = GenericJVMTypeTokenDelegate(
                    typeToken(DesignNodeQueryManagerTypeRef().superType) as JVMTypeToken<DesignNodeQueryManager>,
                    DesignNodeQueryManager::class.java
                )
            ),
            singleton.directDI.Instance(
                tag = null,
                type = GenericJVMTypeTokenDelegate(
                    typeToken(SuspendDatabaseMetaFetcherTypeRef().superType) as JVMTypeToken<SuspendDatabaseMetaFetcher>,
                    SuspendDatabaseMetaFetcher::class.java
                )
            )
        )
}
