package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.backend.dataflow.datamanagers.flow.FlowManager
import ai.garrovio.backend.dataflow.processing.design.core.DesignRunStateController
import ai.garrovio.backend.dataflow.processing.design.processing.DraftNodeProcessor
import ai.garrovio.backend.dataflow.processing.design.processing.NodesRecalculationProcessor
import ai.garrovio.backend.dataflow.processing.design.states.NodeStatesSubscriptionManager
import ai.garrovio.backend.dataflow.processing.design.table.DesignTableLoader
import ai.garrovio.backend.dataflow.processing.design.update.DesignRunUpdateManager
import ai.garrovio.graph.GraphManager
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.FlowId

import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.type.GenericJVMTypeTokenDelegate
import org.kodein.type.JVMTypeToken
import org.kodein.type.typeToken

// Builds the update manager of a design run from the flow-scoped container.
internal object DesignRunScopedDICreateDesignRunScopedDIClosure1x5 :
    (NoArgBindingDI<ScopeContext<FlowId>>) -> DesignRunUpdateManager {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(singleton: NoArgBindingDI<ScopeContext<FlowId>>): DesignRunUpdateManager =
        DesignRunUpdateManager(
            singleton.directDI.Instance(
                tag = null,
                type = GenericJVMTypeTokenDelegate(
                    typeToken(DesignRunScopedDICreateDesignRunScopedDIInvokeInlinedInstanceDefaultClosure1x5x1().superType) as JVMTypeToken<DesignRunStateController>,
                    DesignRunStateController::class.java
                )
            ),
            singleton.directDI.Instance(
                tag = null,
                type = GenericJVMTypeTokenDelegate(
                    typeToken(DesignRunScopedDICreateDesignRunScopedDIInvokeInlinedInstanceDefaultClosure1x5x2().superType) as JVMTypeToken<FlowManager>,
                    FlowManager::class.java
                )
            ),
            singleton.directDI.Instance(
                tag = null,
                type = GenericJVMTypeTokenDelegate(
                    typeToken(DesignRunScopedDICreateDesignRunScopedDIInvokeInlinedInstanceDefaultClosure1x5x3().superType) as JVMTypeToken<GraphManager>,
                    GraphManager::class.java
                )
            ),
            singleton.directDI.Instance(
                tag = null,
                type = GenericJVMTypeTokenDelegate(
                    typeToken(DesignRunScopedDICreateDesignRunScopedDIInvokeInlinedInstanceDefaultClosure1x5x4().superType) as JVMTypeToken<DesignTableLoader>,
                    DesignTableLoader::class.java
                )
            ),
            singleton.directDI.Instance(
                tag = null,
                type = GenericJVMTypeTokenDelegate(
                    typeToken(DesignRunScopedDICreateDesignRunScopedDIInvokeInlinedInstanceDefaultClosure1x5x5().superType) as JVMTypeToken<NodeStatesSubscriptionManager>,
                    NodeStatesSubscriptionManager::class.java
                )
            ),
            singleton.directDI.Instance(
                tag = null,
                type = GenericJVMTypeTokenDelegate(
                    typeToken(DesignRunScopedDICreateDesignRunScopedDIInvokeInlinedInstanceDefaultClosure1x5x6().superType) as JVMTypeToken<NodesRecalculationProcessor>,
                    NodesRecalculationProcessor::class.java
                )
            ),
            singleton.directDI.Instance(
                tag = null,
                type = GenericJVMTypeTokenDelegate(
                    typeToken(DesignRunScopedDICreateDesignRunScopedDIInvokeInlinedInstanceDefaultClosure1x5x7().superType) as JVMTypeToken<DraftNodeProcessor>,
                    DraftNodeProcessor::class.java
                )
            ),
            DesignRunScopedDICreateDesignRunScopedDIClosure1x5x1(singleton)
        )
}
