/*
 * Creates a job run's dependency container lazily through DI.lazy with silent overrides allowed,
 * handing the parent DI, Copy.NonCached, the job-run scope, the logger and the flow services to a
 * closure object. scopedJobRunLifetime binds singletons per job run, keyed by the scope context's
 * id: a LifetimeDefinition, a Lifetime and a CoroutineScope built on the bound Lifetime, so
 * resolving the scope also resolves that Lifetime.
 */
package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.backend.dataflow.datamanagers.flow.FlowManager
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepository
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.tools.coroutines.buildAppSupervisorCoroutineScope
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.lifetime.LifetimeDefinition
import ai.garrovio.tools.lifetime.LifetimeScope
import ai.garrovio.tools.logging.SentryReporter
import ai.garrovio.types.graph.settings.flow.FlowSettingsManager
import ai.garrovio.types.identifiers.JobRunId
import io.github.oshai.kotlinlogging.KLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.plus
import org.kodein.di.Copy
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.scoped
import org.kodein.di.singleton

fun createJobRunScopedDI(
    di: DI,
    jobRunScope: LifetimeScope<JobRunId>,
    flowSettingsManager: FlowSettingsManager,
    flowManager: FlowManager,
    jobRunsRepository: JobRunsRepository,
    getJobRunDescriptor: suspend (JobRunId) -> JobRunDescriptor,
    logger: KLogger
): DI =
    DI.lazy(
        true,
        JobRunScopedDICreateJobRunScopedDIInlinedSubDIDefaultClosure(
            di,
            Copy.NonCached,
            jobRunScope,
            logger,
            flowManager,
            jobRunsRepository,
            flowSettingsManager,
            getJobRunDescriptor
        )
    )

internal fun DI.MainBuilder.scopedJobRunLifetime(jobRunScope: LifetimeScope<JobRunId>, logger: KLogger) {
    // Each job run id gets one definition, nested under that run's definition in jobRunScope and
    // reused for later lookups in the same scope.
    bind<LifetimeDefinition>() with scoped(jobRunScope).singleton {
        jobRunScope.getLifetimeDefinition(context.id).createNested()
    }

    // This comes from its own createNested call, so it is a separate object from the bound
    // LifetimeDefinition.
    bind<Lifetime>() with scoped(jobRunScope).singleton {
        jobRunScope.getLifetimeDefinition(context.id).createNested()
    }

    // Coroutine scope tied to a nested lifetime of the job run; logs when the scope is closed
    bind<CoroutineScope>() with scoped(jobRunScope).singleton {
        // A further nested lifetime gives this coroutine scope a lifetime of its own, made from
        // the bound Lifetime.
        val lifetime = instance<Lifetime>().createNested()
        lifetime.onTerminationIfAlive {
            logger.info { "Close JobRunScope(FlowId(id=" + context.id + "))" }
        }
        // Adding the Sentry element with plus yields a scope whose coroutines carry it; the scope
        // name matches the close log text.
        buildAppSupervisorCoroutineScope(
            "JobRunScope(FlowId(id=" + context.id + "))",
            logger,
            lifetime,
            APP_DISPATCHERS_DELAYED_RESULT_TASK
        ) + SentryReporter.coroutineContextElement()
    }
}
