/*
 * Builds the per-design-run dependency graph: createDesignRunScopedDI returns a lazily built DI
 * from the parent DI, the design-run scope and a logger. scopedDesignRunLifetime binds one
 * Lifetime and one CoroutineScope per FlowId scope context, and the CoroutineScope is built on top
 * of that Lifetime.
 */
package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.backend.dataflow.processing.design.states.NodeStatesSubscriptionManager
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.tools.coroutines.buildAppSupervisorCoroutineScope
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.lifetime.LifetimeScope
import ai.garrovio.tools.logging.SentryReporter
import ai.garrovio.types.identifiers.FlowId

import io.github.oshai.kotlinlogging.KLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.plus

import org.kodein.di.Copy
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.scoped
import org.kodein.di.singleton
import org.kodein.di.subDI

/** Builds a DI scoped to a specific design run, using [designRunScope]. */
fun createDesignRunScopedDI(
    di: DI,
    designRunScope: LifetimeScope<FlowId>,
    logger: KLogger,
): DI = DI.lazy(
    true,
    DesignRunScopedDICreateDesignRunScopedDIInlinedSubDIDefaultClosure(di, Copy.NonCached, designRunScope, logger),
)

/**
 * Registers the design-run bindings on a DI builder; both are scoped to designRunScope.
 */
internal fun DI.MainBuilder.scopedDesignRunLifetime(
    designRunScope: LifetimeScope<FlowId>,
    logger: KLogger,
) {
    bind<Lifetime>() with scoped(designRunScope).singleton {
        // Nests under the lifetime definition registered for this FlowId in designRunScope.
        designRunScope.getLifetimeDefinition(context.id).createNested()
    }

    bind<CoroutineScope>() with scoped(designRunScope).singleton {
        // Resolves the Lifetime binding above for the same FlowId, so that binding must be
        // present.
        instance<Lifetime>()
            .createNested()
            .apply {
                // Logs once when the coroutine scope's lifetime ends, for example "Close
                // DesignRunScope(FlowId(id=42))" for id 42.
                onTerminationIfAlive {
                    logger.info { "Close DesignRunScope(FlowId(id=${context.id}))" }
                }
            }
            .let { lifetime ->
                buildAppSupervisorCoroutineScope(
                    name = "DesignRunScope(FlowId(id=${context.id}))",
                    logger = logger,
                    lifetime = lifetime,
                    APP_DISPATCHERS_DELAYED_RESULT_TASK,
                ) + SentryReporter.coroutineContextElement()
            }
    }
}
