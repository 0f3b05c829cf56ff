/*
 * Registers the data-flow services with Kodein as singletons, each built once when first
 * requested. Constructor arguments are resolved by type through instance(), and path values are
 * resolved by tag. dataFlowModule holds the managers, the run providers and a saved-settings
 * lookup, and it imports exportImportModule, so importing dataFlowModule brings in both.
 */
package ai.garrovio.backend.dimodules

import ai.garrovio.backend.dataflow.datamanagers.FlowJobManager
import ai.garrovio.backend.dataflow.datamanagers.ReportsManager
import ai.garrovio.backend.dataflow.datamanagers.flow.FlowManager
import ai.garrovio.backend.dataflow.datasource.DataExtractor
import ai.garrovio.backend.dataflow.datasource.DataImporter
import ai.garrovio.backend.dataflow.processing.design.core.DesignRunManager
import ai.garrovio.backend.dataflow.processing.design.core.DesignRunProvider
import ai.garrovio.backend.dataflow.processing.design.update.DesignRunGraphNodeUpdater
import ai.garrovio.backend.dataflow.processing.runtime.JobRunsProvider
import ai.garrovio.backend.export.FlowDbtExporter
import ai.garrovio.backend.export.FlowExporter
import ai.garrovio.backend.export.FlowImporter
import ai.garrovio.backend.export.GithubExporter
import ai.garrovio.backend.export.ProjectSerializer
import ai.garrovio.backend.utils.FunctionsLoader
import ai.garrovio.backend.repositories.flow.FlowsRepository
import ai.garrovio.graph.dimodules.SAVED_FLOW_SETTINGS
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.identifiers.FlowId
import kotlinx.coroutines.runBlocking
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.provider
import org.kodein.di.singleton

/**
 * Export and import services. The path arguments of FlowExporter and FlowImporter are picked by
 * tag, so resolution fails unless the container also has a binding with that tag.
 */
val exportImportModule = DI.Module("exportImport") {
    bind<FlowExporter>() with singleton {
        FlowExporter(
            instance(),
            instance(),
            instance(),
            instance("outputPath"),
            instance(),
            instance(),
            instance()
        )
    }

    bind<FlowDbtExporter>() with singleton {
        FlowDbtExporter(
            instance(),
            instance(),
            instance(),
            instance(),
            instance(),
            instance(),
            instance(),
            instance(),
            instance(),
            instance(),
            instance(),
            instance(),
            instance()
        )
    }

    bind<GithubExporter>() with singleton {
        GithubExporter()
    }

    // The exportPath and outputPath tags pick two separate bound values for neighbouring
    // parameters, so swapping the tags would pass each path into the other's slot.
    bind<FlowImporter>() with singleton {
        FlowImporter(
            instance(),
            instance(),
            instance(),
            instance(),
            instance(),
            instance(tag = "exportPath"),
            instance(tag = "outputPath"),
            instance(),
            instance(),
            instance(),
            instance()
        )
    }
}

val dataFlowModule = DI.Module("dataFlows") {
    bind<ReportsManager>() with singleton {
        ReportsManager(instance())
    }
    bind<FlowManager>() with singleton {
        FlowManager(
            instance(),
            instance(),
            instance(),
            instance(),
            instance(),
            instance()
        )
    }
    bind<FlowJobManager>() with singleton {
        FlowJobManager(instance(), instance())
    }
    // Returns the settings of the flow's latest saved version with flowName set to the flow's
    // name, or null when there is no version or the version has no settings. A flow named "Orders"
    // gives flowName "Orders", while an empty name keeps the stored flowName. runBlocking holds
    // the calling thread until the repository call returns.
    bind<(FlowId) -> ExactFlowSettings?>(SAVED_FLOW_SETTINGS) with singleton {
        // A provider rather than an instance, so the repository is resolved on every call instead
        // of once when the lambda is built.
        val flows = provider<FlowsRepository>()
        // named after the flow, as a design run names them
        val saved: (FlowId) -> ExactFlowSettings? = { flowId ->
            runBlocking { flows().getLastFlowVersionOrNull(flowId) }?.let { flow ->
                flow.flowSettings?.let { it.withCommonSettings(it.commonSettings.copy(flowName = flow.name.ifEmpty { it.commonSettings.flowName })) }
            }
        }
        saved
    }
    bind<ProjectSerializer>() with singleton {
        ProjectSerializer(instance())
    }
    bind<DataImporter>() with singleton {
        DataImporter(instance(), instance())
    }
    bind<DataExtractor>() with singleton {
        DataExtractor(instance())
    }
    // Receives the container itself along with its typed dependencies, which gives it access to
    // other bindings at run time, as DesignRunProvider below also does.
    bind<JobRunsProvider>() with singleton {
        JobRunsProvider(
            di,
            instance(),
            instance(),
            instance(),
            instance(),
            instance(),
            instance()
        )
    }
    bind<DesignRunProvider>() with singleton {
        DesignRunProvider(
            di,
            instance(),
            instance()
        )
    }
    bind<DesignRunGraphNodeUpdater>() with singleton {
        DesignRunGraphNodeUpdater(
            instance(),
            instance(),
            instance()
        )
    }
    bind<DesignRunManager>() with singleton {
        DesignRunManager(
            instance(),
            instance(),
            instance()
        )
    }
    bind<FunctionsLoader>() with singleton {
        FunctionsLoader(
            instance(),
            instance(),
            instance(),
            instance()
        )
    }
    import(exportImportModule)
}
