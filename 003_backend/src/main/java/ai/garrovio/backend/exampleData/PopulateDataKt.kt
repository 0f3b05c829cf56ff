/*
 * Seeds the example data directory with bundled example flows and starts a job run for each
 * imported flow. populateData decides from config, sync-server availability and the store's
 * InitResult whether to write anything. It calls populateDistributionDatasets before that check,
 * then imports the variant's flow list through FlowImporter and launches the runs without awaiting
 * them. On the private channel it also seeds sample connectors from config and imports a second,
 * dev-only flow set. Any failure is logged rather than rethrown.
 */
package ai.garrovio.backend.exampleData

import ai.garrovio.backend.common.config.stringConfig
import ai.garrovio.backend.common.tools.files.copyResourceToAppData
import ai.garrovio.backend.common.tools.files.createDirectories
import ai.garrovio.backend.common.tools.files.exists
import ai.garrovio.backend.config.GarrovioEnvironment
import ai.garrovio.backend.dataflow.datamanagers.dataset.DriveItemManager
import ai.garrovio.backend.dataflow.processing.runtime.JobRunsProvider
import ai.garrovio.backend.export.FlowImporter
import ai.garrovio.backend.repositories.connector.ConnectorsRepository
import ai.garrovio.backend.repositories.jobrun.InitResult
import ai.garrovio.backend.utils.createConnectorMetaFromConnectionString
import ai.garrovio.sentinel.services.sync.SyncServerSentinel
import ai.garrovio.tools.config.AppVariants
import ai.garrovio.tools.coroutines.appShortTermTaskCoroutineScope
import ai.garrovio.types.connectors.ConnectorMeta
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.server.application.Application
import kotlinx.coroutines.launch
import kotlinx.io.files.Path
import org.kodein.di.DI
import org.kodein.di.instance
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

private val logger = KotlinLogging.logger {}

const val publicDistributionFolder = "distribution"

/**
 * asReversed gives a reversed view, so FlowImporter receives Tutorial 10 first and Tutorial 1
 * last.
 */
val publicFlows = listOf(
	"Tutorial 1. Add, rename, delete columns",
	"Tutorial 2. Split columns",
	"Tutorial 3. Create a chart",
	"Tutorial 4. Find & Replace",
	"Tutorial 5. Create data segments & cohorts",
	"Tutorial 6. Aggregate data & Group by",
	"Tutorial 7. Data integration. Merge multiple datasets",
	"Tutorial 8. Pivot table",
	"Tutorial 9. Download your results",
	"Tutorial 10. How to use AI",
).asReversed()

/**
 * Used in place of publicFlows when the app variant is Tabula, and likewise handed over last entry
 * first.
 */
val enrichmentCaseFlows = listOf(
	"Tutorial 1. Find companies, enrich them and score",
	"Tutorial 2. Find people, add and verify emails",
	"Tutorial 3. Find people based on company list",
	"[TEMPLATE] - Enrich company by domain",
	"[TEMPLATE] - Find email by LinkedIn",
	"[TEMPLATE] - Find email by name and domain",
	"[TEMPLATE] - Find LinkedIn by email",
	"[TEMPLATE] - Find phones by LinkedIn",
	"[TEMPLATE] - Find tech stack for companies",
).asReversed()

suspend fun Application.populateData(exampleDir: Path, initResult: InitResult, di: DI) {
	val syncServerSentinel by di.instance<SyncServerSentinel>()
	// toBoolean is true only for "true" in any case, so any other value leaves population on
	// unless a sync server is reachable.
	val noPopulateFlow = environment.stringConfig("db.noPopulateFlow", "false");
	val isRemote = noPopulateFlow.toBoolean() || syncServerSentinel.isSyncServerAvailable()
	// Either condition is enough: an existing directory still counts as fresh when the store
	// reports InitResult.Created.
	val isFreshStart = !exampleDir.exists() || initResult == InitResult.Created
	// example flows are written only on a fresh start without a remote source
	val shouldWriteFlow = isFreshStart && !isRemote

	val driveItemManager by di.instance<DriveItemManager>()
	// Runs on every start, before the shouldWriteFlow check; with an empty list it copies nothing.
	populateDistributionDatasets(datasets = emptyList(),
			distributionFolder = "dataset", exampleDir = exampleDir, driveItemManager = driveItemManager
	)

	if (!shouldWriteFlow) return

	try {
		if (!exampleDir.exists()) {
			exampleDir.createDirectories()
		}
		logger.info { "Copying example data...." }
		logger.info { "App channel is ${GarrovioEnvironment.appChannel()}" }
		val flowImporter by di.instance<FlowImporter>()
		val jobRunProvider by di.instance<JobRunsProvider>()
		val warnDurationThreshold = 2.seconds
		val logOnlySlow = true
		val startTimeMs = TimeSource.Monotonic.markNow()

		val flows = if (GarrovioEnvironment.appVariant() == AppVariants.Tabula) {
			enrichmentCaseFlows
		} else {
			publicFlows
		}
		val flowIds = flowImporter.populateDistributionFlows(
				names = flows,
				distributionFolder = publicDistributionFolder,
				destinationDataPath = exampleDir
		)
		// Runs are launched in the short-term scope and not awaited, so the timing below covers
		// only the import, and a failing run never reaches this catch block.
		flowIds.forEach { flowId ->
			appShortTermTaskCoroutineScope.launch {
				jobRunProvider.startJobRunByFlowId(flowId)
			}
		}
		val elapsedDuration = startTimeMs.elapsedNow()
		// logOnlySlow is fixed to true, so only imports slower than two seconds are logged and the
		// debug branch is not reached.
		if (elapsedDuration > warnDurationThreshold) {
			logger.warn { "Example flows were populated in $elapsedDuration" }
		} else if (!logOnlySlow) {
			logger.debug { "Example flows were populated in $elapsedDuration" }
		}
		if (!GarrovioEnvironment.isPrivateChannel()) {
			return
		}
		// additional dev init flow. It also enables sample connectors
		initSampleConnectors(di = di, isPrivateChannel = true)

		val devFlowIds = flowImporter.populateDistributionFlows(
				names = listOf(
						"flow1", "flow4"
				), distributionFolder = "distribution-dev", destinationDataPath = exampleDir
		)
		devFlowIds.forEach { flowId ->
			appShortTermTaskCoroutineScope.launch {
				jobRunProvider.startJobRunByFlowId(flowId)
			}
		}
	} catch (t: Throwable) {
		// comment is a nonblank constant, so the logged message is always "Error: Example data
		// population failed".
		val comment = "Example data population failed"
		val suffix = if (comment.isBlank()) "" else ": $comment"
		logger.error(t) { "Error$suffix" }
	}
}

/**
 * Returns the stored connectors when the repository has any; otherwise builds one per connection
 * string in db.connectorsMeta, stores them in bulk and returns them, or returns an empty list when
 * that property is absent.
 */
private suspend fun Application.initSampleConnectors(di: DI, isPrivateChannel: Boolean): List<ConnectorMeta> {
	val connectorsRepository by di.instance<ConnectorsRepository>()

	val sampleConnectors = connectorsRepository.getAll().ifEmpty {
		// Returns from the ifEmpty lambda only, so outside the private channel nothing is written
		// and the result is empty; populateData always passes true.
		if (!isPrivateChannel) return@ifEmpty emptyList()
		// The index counts over the whole list, so with a Postgres string then another one the
		// names are Postgres-0 and Snowflake-1.
		environment.config.propertyOrNull("db.connectorsMeta")?.getList().orEmpty().mapIndexed { index, connectionString ->
			if (connectionString.startsWith("postgres", ignoreCase = true)) {
				createConnectorMetaFromConnectionString(
						name = "Postgres-$index", connectionString = connectionString,
				)
			} else {
				createConnectorMetaFromConnectionString(
						name = "Snowflake-$index", connectionString = connectionString,
				)
			}
		}.also {
			connectorsRepository.bulkCreate(it)
		}
	}
	return sampleConnectors
}

/**
 * Copies the bundled [datasets] of [distributionFolder] into [exampleDir] and adds each to the user's
 * drive, unless it was copied before.
 */
private suspend fun populateDistributionDatasets(
	datasets: List<String>,
	distributionFolder: String,
	exampleDir: Path,
	driveItemManager: DriveItemManager,
) {
	datasets.forEach { dataset ->
		val targetPath = Path(exampleDir, distributionFolder, dataset)
		// An existing target skips both the copy and the drive link, so reruns add no duplicate
		// entries.
		if (targetPath.exists()) return@forEach
		// Errors are caught per dataset, so one failure is logged and the remaining datasets are
		// still processed.
		try {
			// The target's subdirectory under exampleDir may not exist yet, so it is created
			// before the copy.
			targetPath.parent?.createDirectories()
			copyResourceToAppData(Path("data", distributionFolder, dataset), targetPath)
			driveItemManager.populateDistributionFileLink(dataset, targetPath.toString())
		} catch (e: Exception) {
			logger.error(e) { "Error populating dataset $distributionFolder/$dataset" }
		}
	}
}
