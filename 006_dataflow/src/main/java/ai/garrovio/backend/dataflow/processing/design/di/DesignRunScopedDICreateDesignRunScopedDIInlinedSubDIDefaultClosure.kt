/*
 * Configures the dependency container for one design run, as a function object that a container
 * builder calls with its MainBuilder. The order of steps matters. First the parent container's
 * bindings are pulled in. Then the run lifetime is set up, and fourteen component types are bound,
 * each through a separate creator object. Finally a module for design-time external calls is
 * imported, built from the same scope. Every binding shares designRunScope, so all per-run objects
 * are tied to the same scope.
 */
package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.backend.dataflow.processing.design.compilation.DesignRunCompilationManager
import ai.garrovio.backend.dataflow.processing.design.core.DesignRunInstance
import ai.garrovio.backend.dataflow.processing.design.core.DesignRunStateController
import ai.garrovio.backend.dataflow.processing.design.core.DesignRunSubscriptionManager
import ai.garrovio.backend.dataflow.processing.design.external.externalCallsDesignTimeExecutorModule
import ai.garrovio.backend.dataflow.processing.design.processing.DataSourceNodeProcessing
import ai.garrovio.backend.dataflow.processing.design.processing.DraftNodeProcessor
import ai.garrovio.backend.dataflow.processing.design.processing.NodeProcessingStorage
import ai.garrovio.backend.dataflow.processing.design.processing.NodesRecalculationProcessor
import ai.garrovio.backend.dataflow.processing.design.query.DesignNodeQueryManager
import ai.garrovio.backend.dataflow.processing.design.query.DesignRunQueryManager
import ai.garrovio.backend.dataflow.processing.design.states.NodeStatesSubscriptionManager
import ai.garrovio.backend.dataflow.processing.design.table.DesignTableLoader
import ai.garrovio.backend.dataflow.processing.design.update.DesignRunUpdateManager
import ai.garrovio.tools.lifetime.LifetimeScope
import ai.garrovio.types.identifiers.FlowId

import io.github.oshai.kotlinlogging.KLogger

import org.kodein.di.Copy
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.scoped
import org.kodein.di.singleton

/**
 * Builds the design-run sub-DI: extends the parent container and binds the
 * per-run components as singletons scoped to the design run's lifetime.
 */
class DesignRunScopedDICreateDesignRunScopedDIInlinedSubDIDefaultClosure(
    private val parentDI: DI,
    private val copy: Copy,
    private val designRunScope: LifetimeScope<FlowId>,
    private val logger: KLogger,
) : (DI.MainBuilder) -> Unit {
    /**
     * Runs once per builder it is applied to, so each call produces a separate set of bindings
     * that all point at the same designRunScope instance held by this object.
     */
    override fun invoke(builder: DI.MainBuilder) {
        with(builder) {
            // Extending comes first so that the creators bound below can resolve anything the
            // parent container already provides. The copy argument decides which parent bindings
            // are re-created in this container rather than shared with the parent.
            extend(parentDI, copy = copy)

            // Called with the same scope and logger before any scoped binding is declared. This
            // keeps the helper's setup in place before the bindings that use the scope.
            scopedDesignRunLifetime(designRunScope, logger)

            // With scoped(...).singleton, Kodein creates the object lazily on first retrieval. It
            // then reuses that object for the same scope context, giving one instance per run
            // context rather than one per container. Binding FlowId here lets any creator in this
            // container retrieve it by type.
            bind<FlowId>() with scoped(designRunScope).singleton(
                creator = DesignRunScopedDICreateDesignRunScopedDIClosure1x1
            )

            bind<DesignRunStateController>() with scoped(designRunScope).singleton(
                creator = DesignRunScopedDICreateDesignRunScopedDIClosure1x2
            )

            bind<DesignRunSubscriptionManager>() with scoped(designRunScope).singleton(
                creator = DesignRunScopedDICreateDesignRunScopedDIClosure1x3
            )

            bind<DesignRunCompilationManager>() with scoped(designRunScope).singleton(
                creator = DesignRunScopedDICreateDesignRunScopedDIClosure1x4
            )

            bind<DesignRunUpdateManager>() with scoped(designRunScope).singleton(
                creator = DesignRunScopedDICreateDesignRunScopedDIClosure1x5
            )

            bind<DesignRunQueryManager>() with scoped(designRunScope).singleton(
                creator = DesignRunScopedDICreateDesignRunScopedDIClosure1x6
            )

            // This binding is declared alongside the components it may depend on. Because creation
            // is lazy, the order of bind calls does not decide construction order; retrieval does.
            bind<DesignRunInstance>() with scoped(designRunScope).singleton(
                creator = DesignRunScopedDICreateDesignRunScopedDIClosure1x7
            )

            bind<DataSourceNodeProcessing>() with scoped(designRunScope).singleton(
                creator = DesignRunScopedDICreateDesignRunScopedDIClosure1x8
            )

            bind<NodeProcessingStorage>() with scoped(designRunScope).singleton(
                creator = DesignRunScopedDICreateDesignRunScopedDIClosure1x9
            )

            bind<NodeStatesSubscriptionManager>() with scoped(designRunScope).singleton(
                creator = DesignRunScopedDICreateDesignRunScopedDIClosure1x10
            )

            bind<NodesRecalculationProcessor>() with scoped(designRunScope).singleton(
                creator = DesignRunScopedDICreateDesignRunScopedDIClosure1x11
            )

            bind<DesignTableLoader>() with scoped(designRunScope).singleton(
                creator = DesignRunScopedDICreateDesignRunScopedDIClosure1x12
            )

            bind<DraftNodeProcessor>() with scoped(designRunScope).singleton(
                creator = DesignRunScopedDICreateDesignRunScopedDIClosure1x13
            )

            // After this last binding the external-calls module is imported with designRunScope.
            // Its bindings are then added to this container and built from the same scope as the
            // ones above.
            bind<DesignNodeQueryManager>() with scoped(designRunScope).singleton(
                creator = DesignRunScopedDICreateDesignRunScopedDIClosure1x14
            )

            import(externalCallsDesignTimeExecutorModule(designRunScope))
        }
    }
}
