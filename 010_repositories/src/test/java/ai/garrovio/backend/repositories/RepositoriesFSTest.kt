/*
 * Tests the file-backed repositories on one temporary folder that every repository built in a test
 * shares. Each test writes through one instance and then checks, through a freshly built instance
 * on the same folder, that the change reached the files. These writes happen in the background, so
 * such checks go through eventually, which builds new instances until the condition holds. Every
 * repository is bound to a nested lifetime recorded in lifetimes, and tearDown ends them all after
 * each test. Two tests wrap a local repository in a provider that also holds an HTTP client, and
 * check that what the provider creates is found in the local repository.
 */
package ai.garrovio.backend.repositories

import ai.garrovio.api.types.JobRunCreator
import ai.garrovio.api.types.datasets.DriveItemCreateDTO
import ai.garrovio.backend.repositories.connector.ConnectorsRepositoryFS
import ai.garrovio.backend.repositories.dataset.DriveItemsRepositoryFS
import ai.garrovio.backend.repositories.enrichmentapikeys.EnrichmentApiKeyDefaultRepositoryFS
import ai.garrovio.backend.repositories.enrichmentapikeys.EnrichmentApiKeyRepositoryClient
import ai.garrovio.backend.repositories.enrichmentapikeys.EnrichmentApiKeyRepositoryFS
import ai.garrovio.backend.repositories.enrichmentapikeys.EnrichmentApiKeyRepositoryProvider
import ai.garrovio.backend.repositories.flow.FlowsRepositoryFS
import ai.garrovio.backend.repositories.flowjob.FlowJobsRepositoryFS
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepositoryClient
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepositoryFS
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepositoryProvider
import ai.garrovio.backend.repositories.reports.ReportsRepositoryFS
import ai.garrovio.core.graph.dataimage.DriveDataImage
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.graph.ElementFactory
import ai.garrovio.graph.nodes.SourceNode
import ai.garrovio.sentinel.services.sync.SyncServerSentinel
import ai.garrovio.tools.lifetime.LifetimeDefinition
import ai.garrovio.tools.lifetime.eternalLifetime
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.ConnectorType
import ai.garrovio.types.graph.run.api.JobRunState
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.EnrichmentProviderId
import ai.garrovio.types.identifiers.NodeId
import io.ktor.client.HttpClient
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import ai.garrovio.tools.coroutines.GarrovioRepositoryTimeouts
import kotlinx.coroutines.runBlocking
import kotlinx.io.files.Path
import kotlinx.serialization.json.Json

/** The file repositories the jobs use, on a temporary folder: what one instance stores, a fresh one reads back. */
class RepositoriesFSTest {
    /**
     * Every repository of a test is rooted here, which is what lets a new instance read back what
     * an earlier one wrote.
     */
    private val dir = Path(Files.createTempDirectory("repositories").toString())
    /**
     * Lets stored files that carry fields the read-side classes lack still decode instead of
     * failing.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Each lifetime handed out by lifetime() is kept here so tearDown can end it; the repositories
     * bound to them would otherwise stay alive after the test.
     */
    private val lifetimes = mutableListOf<LifetimeDefinition>()

    /**
     * A nested lifetime of the eternal one, added to lifetimes before it is returned, so no
     * repository's lifetime escapes tearDown.
     */
    private fun lifetime() = eternalLifetime.createNested().also { lifetimes += it }

    /**
     * Terminates every lifetime the test made, in the order they were created, which ends the
     * repositories bound to them.
     */
    @AfterTest
    fun tearDown() = lifetimes.forEach { it.terminate("test end") }

    /**
     * Each call builds a new flows repository on the shared folder, so eventually can pass it as a
     * factory for fresh readers.
     */
    private fun flows() = FlowsRepositoryFS(dir, lifetime(), json, ElementFactory())
    /**
     * The flow jobs repository is given the flows repository it should read flows from, so callers
     * pass the same instance the test writes through.
     */
    private fun flowJobs(flows: FlowsRepositoryFS) = FlowJobsRepositoryFS(dir, lifetime(), json, flows)

    /** Waits for the files written in the background: [check] on a fresh repository made by [repository]. */
    private suspend fun <R> eventually(repository: () -> R, check: suspend (R) -> Boolean) {
        // Up to 100 tries 50 ms apart, about 5 seconds in all, before the wait fails with an
        // error.
        repeat(100) {
            // A new repository each try, so the check runs against a separate instance built from
            // the folder and not the one that made the change.
            if (check(repository())) return
            delay(50)
        }
        error("The repository files never showed the change")
    }

    @Test
    fun `flows keep their versions in files`() = runBlocking<Unit> {
        val flows = flows()
        val flowId = flows.create("Sales", null)
        val first = flows.getLastVersion(flowId, false)
        // async = false is passed to updateFlow; the id it returns is the new version's and must
        // differ from the first version's id.
        val second = flows.updateFlow(flowId, "Sales 2", first.graph, async = false)
        assertNotEquals(first.flowVersionId, second)
        assertEquals("Sales 2", flows.getLastFlowVersionOrNull(flowId)?.name)
        // Two descriptors: the version made by create and the one made by updateFlow.
        assertEquals(2, flows.getFlowVersionDescriptors(flowId).size)
        // the older version is read back from its own file
        eventually(::flows) { it.getOrNull(first.flowVersionId)?.name == "Sales" }

        // After deletion the last version is still read back, flagged as deleted rather than
        // missing.
        flows.deleteFlow(flowId)
        eventually(::flows) { it.getLastFlowVersionOrNull(flowId)?.isDeleted == true }
    }

    @Test
    fun `drive items are stored, changed and deleted only when no flow reads them`() = runBlocking<Unit> {
        val flows = flows()
        val driveItems = DriveItemsRepositoryFS(dir, lifetime(), json, flows)
        val unused = driveItems.create(DriveItemCreateDTO("people.csv", FileDataImage.empty))
        val used = driveItems.create(DriveItemCreateDTO("sales.csv", FileDataImage.empty))
        // The item's data image id holds the same number as the item id, which is what this assert
        // pins down.
        assertEquals(DataImageId(unused.id.id), unused.dataImage.id)
        assertEquals(used, driveItems.getByDataImageIdOrNull(used.dataImage.id))

        driveItems.update(unused.id, unused.copy(name = "people"))
        // A fresh repository is built on each poll, so the new name must have been written to the
        // folder.
        eventually({ DriveItemsRepositoryFS(dir, lifetime(), json, flows) }) { it.getOrNull(unused.id)?.name == "people" }

        // The source node of this flow points at the used item's id; that reference is what
        // deleteIfNotUsed finds, so it keeps that item.
        flows.create("Reads sales", null, nodes = listOf(SourceNode(NodeId("source"), dataImage = DriveDataImage(used.id, FileDataImage.empty))))
        driveItems.deleteIfNotUsed(unused.id)
        driveItems.deleteIfNotUsed(used.id)
        assertNull(driveItems.getOrNull(unused.id))
        // The item no flow reads is gone, the one the flow reads is still there.
        assertNotNull(driveItems.getOrNull(used.id))
    }

    @Test
    fun `job runs keep their states and logs`() = runBlocking<Unit> {
        val flows = flows()
        val flowJobs = flowJobs(flows)
        val flowId = flows.create("Sales", null)
        val flow = flows.getLastVersion(flowId, false)
        val flowJobId = flowJobs.getOrCreate(flowId, "Sales job")
        // A second getOrCreate with the same flow and name returns the id of the job already made
        // instead of a new one.
        assertEquals(flowJobId, flowJobs.getOrCreate(flowId, "Sales job"))

        val jobRuns = JobRunsRepositoryFS(dir, lifetime(), json, flows, flowJobs)
        val jobRunId = jobRuns.createJobRun("run", flowJobId, flow.flowVersionId, ExactFlowSettings(), JobRunCreator.MANUAL)
        // A newly created run is in the Starting state.
        assertEquals(JobRunState.Starting, jobRuns.getState(jobRunId))
        jobRuns.newState(jobRunId, JobRunState.FinishedOk)
        jobRuns.appendLog(jobRunId, "done")
        val descriptor = jobRuns.getJobRunDescriptor(jobRunId)
        assertEquals(JobRunState.FinishedOk, descriptor.state)
        // Moving the run to FinishedOk also fills resultDate in its descriptor.
        assertNotNull(descriptor.resultDate)

        eventually({ JobRunsRepositoryFS(dir, lifetime(), json, flows, flowJobs) }) {
            // States and logs are checked on a new instance, so both must have reached the files.
            it.getAll().isNotEmpty() && it.getState(jobRunId) == JobRunState.FinishedOk && it.getLogs(jobRunId) == listOf("done")
        }
        jobRuns.delete(jobRunId)
        // Once deleted, the run no longer shows up in its flow's runs.
        assertTrue(jobRuns.getFlowJobRuns(flowId).isEmpty())
    }

    @Test
    fun `reports are found by their flow, and one deleted right after a change stays deleted`() = runBlocking<Unit> {
        val flowId = flows().create("Sales", null)
        val reports = ReportsRepositoryFS(dir, lifetime(), json)
        val report = reports.create(flowId)
        // A report is found again through the flow it was created for.
        assertEquals(report, reports.getByFlowOrNull(flowId))
        reports.updateReport(report.copy(updatedAt = "2024-01-01T00:00:00.000"))

        eventually({ ReportsRepositoryFS(dir, lifetime(), json) }) {
            it.getByFlowOrNull(flowId)?.updatedAt == "2024-01-01T00:00:00.000"
        }
        // the change's write is still pending when the report is deleted: it is not made
        reports.updateReport(report.copy(updatedAt = "2024-01-02T00:00:00.000"))
        // Deleted right after the second update, while that update's save may still be waiting.
        reports.delete(report.id)
        assertNull(reports.getOrNull(report.id))
        // Waits three debounce periods, so any save still pending would have run before a fresh
        // instance reads the folder.
        delay(GarrovioRepositoryTimeouts.SAVE_FILE_DEBOUNCE * 3)
        assertNull(ReportsRepositoryFS(dir, lifetime(), json).getOrNull(report.id))
    }

    @Test
    fun `connectors are stored, changed and deleted`() = runBlocking<Unit> {
        val connectors = ConnectorsRepositoryFS(dir, lifetime(), json)
        val id = connectors.create(ConnectorMeta(name = "warehouse", type = ConnectorType.Postgres))
        connectors.updateConnector(connectors.get(id).copy(host = "db.local"))

        eventually({ ConnectorsRepositoryFS(dir, lifetime(), json) }) { it.getByConnectorId(id)?.host == "db.local" }
        connectors.delete(id)
        assertNull(connectors.getByConnectorId(id))
        eventually({ ConnectorsRepositoryFS(dir, lifetime(), json) }) { it.getAll().isEmpty() }
    }

    @Test
    fun `the provider serves from the local repository when no sync server is configured`() = runBlocking<Unit> {
        val flows = flows()
        val flowJobs = flowJobs(flows)
        val flowId = flows.create("Sales", null)
        val local = JobRunsRepositoryFS(dir, lifetime(), json, flows, flowJobs)
        // any call of the client would fail: it has no server to reach
        val provider = JobRunsRepositoryProvider(SyncServerSentinel { "" }, local, JobRunsRepositoryClient(HttpClient()))

        // The run is created through the provider; the asserts then find it in the local
        // repository and read its state back through the provider.
        val jobRunId = provider.createJobRun(
            "run", flowJobs.getOrCreate(flowId, "job"), flows.getLastVersion(flowId, false).flowVersionId,
            ExactFlowSettings(), JobRunCreator.MANUAL,
        )
        assertNotNull(local.getOrNull(jobRunId))
        assertEquals(JobRunState.Starting, provider.getState(jobRunId))
    }

    @Test
    fun `the enrichment keys handed out say which is the default, and deleting it leaves no default`() = runBlocking<Unit> {
        // The local key repository is given a separate repository for default keys on the same
        // folder.
        val local = EnrichmentApiKeyRepositoryFS(dir, lifetime(), json, EnrichmentApiKeyDefaultRepositoryFS(dir, lifetime(), json))
        val keys = EnrichmentApiKeyRepositoryProvider(SyncServerSentinel { "" }, local, EnrichmentApiKeyRepositoryClient(HttpClient()))
        val hunter = EnrichmentProviderId("hunter")
        keys.create(hunter, "first", "key-1", makeItDefault = false)
        // Only this second key is created with makeItDefault.
        val second = keys.create(hunter, "second", "key-2", makeItDefault = true)

        // fetchKeys lists both keys in creation order, with isDefault set only on the one created
        // as default.
        assertEquals(listOf("first" to false, "second" to true), keys.fetchKeys().map { it.name to it.isDefault })
        keys.delete(second.id)
        // Deleting the default key leaves the set of default key ids empty.
        assertEquals(emptySet(), keys.getDefaultEnrichmentApiKeyIds())
    }
}
