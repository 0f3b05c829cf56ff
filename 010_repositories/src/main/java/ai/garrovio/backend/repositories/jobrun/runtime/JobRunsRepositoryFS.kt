/*
 * Stores job runs through the RepositoryFS base and keeps, per run, its latest state, log lines,
 * SQL lines and destination results in in-memory maps. Those maps are mirrored to side files named
 * after the run id. onItemLoaded rebuilds the maps from the side files as each item loads, and the
 * append methods update the map under statesMutex before appending to the file. Starting a run by
 * flow resolves the latest flow version, gets or creates its flow job, and either reuses an
 * in-progress run or creates one in Starting state. Garbage collection first soft-deletes runs of
 * garbage flow jobs, then sweeps deleted runs together with their files.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.api.types.JobRunCreator
import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.backend.common.dateTimeParser.Time
import ai.garrovio.backend.common.tools.safeDecodePathCollection
import ai.garrovio.backend.common.tools.files.createDirectories
import ai.garrovio.backend.common.tools.files.delete
import ai.garrovio.backend.common.tools.files.exists
import ai.garrovio.backend.common.tools.files.isDirectory
import ai.garrovio.backend.common.tools.files.list
import ai.garrovio.backend.repositories.RepositoryFS
import ai.garrovio.backend.repositories.flow.FlowInfo
import ai.garrovio.backend.repositories.flow.FlowsRepositoryFS
import ai.garrovio.backend.repositories.flowjob.FlowJobsRepositoryFS
import ai.garrovio.graph.api.run.DestinationNodeResult
import ai.garrovio.tools.coroutines.appShortTermTaskCoroutineScope
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.serializer.format
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.graph.run.api.JobRunState
import ai.garrovio.types.graph.run.api.isFinished
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId
import ai.garrovio.types.identifiers.FlowVersionId
import ai.garrovio.types.identifiers.JobRunId
import ai.garrovio.types.identifiers.NodeId
import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.reactivecircus.cache4k.Cache
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.io.asOutputStream
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToStream

/**
 * Items live under dbDataPath/jobRuns, are keyed by JobRunId and are serialized with
 * JobRunInfo.serializer().
 */
class JobRunsRepositoryFS(
    dbDataPath: Path,
    lifetime: Lifetime,
    serializer: Json,
    private val flowsRepository: FlowsRepositoryFS,
    private val flowJobsRepository: FlowJobsRepositoryFS,
) : RepositoryFS<JobRunId, JobRunInfo>(lifetime, Path(dbDataPath, folderName), serializer, JobRunInfo.serializer()),
    JobRunsRepository,
    JobRunsGarbageCollector {
    /**
     * Taken by the suspending methods below around every read or write of the state, log, SQL log
     * and destination maps.
     */
    private val statesMutex = Mutex()
    /**
     * Latest state per run with the time it was recorded; getState answers NotFound for ids
     * missing here.
     */
    private val jobRunsState = HashMap<JobRunId, JobRunStateInfo>()

    /**
     * In-memory copies of the .log.txt and .sql_log.txt lines, so reads need no file access.
     */
    private val jobRunsLog = HashMap<JobRunId, MutableList<String>>()
    private val jobRunsSqlLog = HashMap<JobRunId, MutableList<String>>()

    /**
     * Inner map keyed by node id, so a later insert for the same node replaces the earlier result.
     */
    private val jobRunsDestinationNodeResults = HashMap<JobRunId, MutableMap<NodeId, DestinationNodeResult>>()
    /**
     * Holds at most five flow versions, so building descriptors for many runs of the same version
     * needs only one flowsRepository lookup.
     */
    private val flowCache = Cache.Builder<FlowVersionId, FlowInfo>()
        .maximumCacheSize(5)
        .build()

    companion object {
        private val logger = KotlinLogging.logger {}
        const val folderName = "jobRuns"
    }

    override fun garbageCollectionOrder(): Int = 3

    private suspend fun createJobRunInfo(
        jobRunName: String,
        flowJobId: FlowJobId,
        flowVersionId: FlowVersionId,
        flowSettings: ExactFlowSettings,
        creator: JobRunCreator,
        permissions: Permissions?,
    ): JobRunInfo {
        // createAndSave supplies the new numeric id; every new run starts with isDeleted false and
        // createdAt set to the current UTC time.
        val jobRun = createAndSave { id ->
            JobRunInfo(
                id = JobRunId(id),
                flowJobId = flowJobId,
                flowVersionId = flowVersionId,
                name = jobRunName,
                createdAt = Time.utcNow(),
                flowSettings = flowSettings,
                isDeleted = false,
                creator = creator,
                permissions = permissions,
            )
        }

        val jobRunId = jobRun.id
        // The folder is created before any results arrive, and recording Starting gives the run an
        // entry in jobRunsState, which findStateByJobRunId requires when a descriptor is built.
        jobRunId.toDestinationsFolderPath().createDirectories()
        newState(jobRunId, JobRunState.Starting)
        return jobRun
    }

    override suspend fun createJobRun(
        jobRunName: String,
        flowJobId: FlowJobId,
        flowVersionId: FlowVersionId,
        flowSettings: ExactFlowSettings,
        creator: JobRunCreator,
        permissions: Permissions?,
    ): JobRunId = createJobRunInfo(
        jobRunName, flowJobId, flowVersionId, flowSettings, creator, permissions
    ).id

    /**
     * Always throws; runs in this repository are created only through the other overload or
     * createItems.
     */
    override suspend fun createJobRun(jobRunInfo: JobRunInfo): JobRunId {
        error("This method for repository client only, it shouldn't be called")
    }

    /**
     * Maps each incoming id to the id assigned on save, so callers can remap references. Every
     * item is saved, but if two items share an incoming id, only the last pair survives in the
     * returned map.
     */
    override suspend fun createItems(items: List<JobRunInfo>): Map<JobRunId, JobRunId> {
        val idsConversion = items.associate { jobRunInfo ->
            val jobRunId = jobRunInfo.id
            val created = createAndSave(JobRunsRepositoryFSCreateItemsClosure2x1(jobRunInfo))
            jobRunId to created.id
        }
        return idsConversion
    }

    /**
     * Only state.state is used; each state is recorded in order with the current time, not the
     * dateTime carried by the item.
     */
    override suspend fun newStates(jobRunId: JobRunId, items: List<JobRunStateInfo>) {
        for (state in items) {
            newState(jobRunId, state.state)
        }
    }

    override suspend fun appendJobRunLogItems(jobRunId: JobRunId, items: List<String>) {
        items.forEach {
            appendLog(jobRunId, it)
        }
    }

    /**
     * Names come from flowName: "Sales" gives flow job "SalesFlowJob" and run "SalesJobRun", and a
     * null flowName gives "FlowJob" and "JobRun". If the flow job already has an in-progress run,
     * that run is returned instead of a new one.
     */
    override suspend fun startJobRunByFlowId(
        flowId: FlowId,
        flowSettings: FlowSettings,
    ): JobRunDescriptor {
        val flow = flowsRepository.getLastVersion(flowId, true)
        val flowVersionId = flow.flowVersionId
        // Cached so later descriptor builds for runs of this version skip the flowsRepository
        // lookup.
        flowCache.put(flowVersionId, flow)
        val name = flowSettings.common().flowName ?: ""
        val flowJobId = flowJobsRepository.getOrCreate(flowId, "${name}FlowJob") {
            flow.permissions?.readAsWrite()
        }

        val jobRun = findCurrentJobs(flowJobId).firstOrNull() ?: createJobRunInfo(
            jobRunName = "${name}JobRun",
            flowJobId = flowJobId,
            flowVersionId = flowVersionId,
            flowSettings = flowSettings.exactFlowSettings,
            creator = JobRunCreator.MANUAL,
            permissions = null,
        )

        return jobRun.toJobRunDescriptor(flow)
    }

    /**
     * Side files sit beside the items in the repository folder: run 7 uses 7.states.txt,
     * 7.log.txt, 7.sql_log.txt and folder 7.destinations.
     */
    private fun JobRunId.toStatePath() = getRepositoryFile("${id}.states.txt")
    private fun JobRunId.toLogPath() = getRepositoryFile("${id}.log.txt")
    private fun JobRunId.toSqlLogPath() = getRepositoryFile("${id}.sql_log.txt")
    private fun JobRunId.toDestinationsFolderPath() = Path(repositoryPath, "$id.destinations")

    /**
     * The file stores only state names, one per line, so every state gets the file's last-modified
     * time; valueOf throws on a line that is not a JobRunState name.
     */
    fun loadJobRunStates(jobRunId: JobRunId): List<JobRunStateInfo> {
        val statePath = jobRunId.toStatePath()
        val dateTime = statePath.lastModifiedTime()
        return statePath.loadList().map {
            JobRunStateInfo(state = JobRunState.valueOf(it), dateTime = dateTime)
        }
    }

    override fun JobRunId.toInteger(): Int = id

    /**
     * Called per loaded item to rebuild all in-memory maps for it; a run with no recorded states
     * gets NotFound stamped with the current time.
     */
    override fun onItemLoaded(item: JobRunInfo) {
        super.onItemLoaded(item)
        val jobRunId = item.id
        val jobRunState = loadJobRunStates(jobRunId).lastOrNull()
        val lastJobRunState = jobRunState?.state ?: JobRunState.NotFound
        val dateTime = jobRunState?.dateTime
            ?: Time.utcNow()
        jobRunsState[jobRunId] = JobRunStateInfo(lastJobRunState, dateTime)
        jobRunsLog[jobRunId] = jobRunId.toLogPath().loadList().toMutableList()
        jobRunsSqlLog[jobRunId] = jobRunId.toSqlLogPath().loadList().toMutableList()
        // Results are decoded from the files in the destinations folder and keyed by node id; a
        // missing folder yields an empty mutable map.
        jobRunsDestinationNodeResults[jobRunId] = jobRunId
            .toDestinationsFolderPath()
            .takeIf { it.exists() }
            ?.let {
            val map = HashMap<NodeId, DestinationNodeResult>(1024)
            for (it in it.list().asSequence().safeDecodePathCollection(serializer, DestinationNodeResult.serializer())) {
                map[it.nodeId] = it
            }
            map
        } ?: emptyMap<NodeId, DestinationNodeResult>().toMutableMap()
    }

    /**
     * Returns NotFound for runs without a state entry.
     */
    override suspend fun getState(jobRunId: JobRunId): JobRunState {
        return statesMutex.withLock {
            jobRunsState[jobRunId]?.state ?: JobRunState.NotFound
        }
    }

    /**
     * The map is updated under the lock, but the file append happens after it is released; each
     * append starts with a newline, so each state name lands on its own line.
     */
    override suspend fun newState(jobRunId: JobRunId, state: JobRunState) {
        statesMutex.withLock {
            jobRunsState[jobRunId] = JobRunStateInfo(state, Time.utcNow())
        }

        jobRunId.toStatePath().appendText("\n${state.name}")
    }

    /**
     * The snapshot is copied under the lock and the loop runs outside it, because newState and
     * appendLog take statesMutex themselves and kotlinx Mutex is not reentrant. Every in-progress
     * run is marked FinishedError and gets a log line saying the app may have crashed.
     */
    override suspend fun finishStates() {
        val currentStates = statesMutex.withLock { jobRunsState.toList() }
        val inProgress = currentStates.filter { (_, state) ->
            state.state.isInProgress()
        }
        for ((k, _) in inProgress) {
            newState(k, JobRunState.FinishedError)
            appendLog(k, "Possible app crash")
        }
    }

    /**
     * require throws IllegalArgumentException when any non-deleted run of this flow job is still
     * in progress.
     */
    override suspend fun checkNoConcurrent(flowJobId: FlowJobId) {
        val allFinished = findCurrentJobs(flowJobId).isEmpty()
        require(allFinished) { "Concurrent product run for flow $flowJobId" }
    }

    /**
     * Keeps non-deleted runs whose recorded state passes isInProgress; runs with no state entry
     * are dropped, and the lock is taken once per run.
     */
    private suspend fun findCurrentJobs(
        flowJobId: FlowJobId,
    ): List<JobRunInfo> {
        return findJobs(flowJobId).mapNotNull {
            val jobRunId = it.id
            statesMutex.withLock {
                jobRunsState[jobRunId]?.takeIf { s -> s.state.isInProgress() }
            } ?: return@mapNotNull null
            it
        }
    }

    /**
     * Deleted runs are included; the highest numeric id counts as the latest, so ids 3, 9 and 5
     * give run 9.
     */
    override suspend fun getLastJobRunInfo(flowJobId: FlowJobId): JobRunInfo? {
        return findJobs(flowJobId, notDeleted = false).maxByOrNull { it.id.id }
    }

    suspend fun getLastJobRunDescriptor(flowJobId: FlowJobId): JobRunDescriptor? {
        return getLastJobRunInfo(flowJobId)?.toJobRunDescriptor()
    }

    /**
     * Fails either when the run id is unknown or when its flow version cannot be found.
     */
    override suspend fun getJobRunDescriptor(jobRunId: JobRunId): JobRunDescriptor {
        val jobRun = getOrNull(jobRunId) ?: error("JobRun description for $jobRunId wasn't found")
        return jobRun.toJobRunDescriptor()
            ?: error("Can't build job run description for $jobRunId")
    }

    /**
     * Throws through findStateByJobRunId when the run has no state entry. resultDate is filled
     * only for finished states.
     */
    private suspend fun JobRunInfo.toJobRunDescriptor(flow: FlowInfo): JobRunDescriptor {
        val jobRunId = this.id
        val list = getJobRunDataDestination(id)
        val dataDestinations = list?.toTypedArray() ?: emptyArray<DestinationNodeResult>()
        val state = findStateByJobRunId(jobRunId)
        // hasSqlList is true whenever jobRunsSqlLog holds an entry for the run, even an empty one,
        // and onItemLoaded adds an entry for every loaded run.
        return JobRunDescriptor(
            id = id,
            name = name,
            flowId = flow.flowId,
            flowName = flow.name,
            flowVersionId = flowVersionId,
            flowJobId = flowJobId,
            state = state.state,
            hasSqlList = jobRunsSqlLog[id] != null,
            createdAt = createdAt.format(),
            resultDate = if (state.state.isFinished()) state.dateTime.format() else null,
            creator = creator,
            dataDestinations = dataDestinations,
            permissions = permissions,
            apiPayload = apiPayload,
        )
    }

    /**
     * Returns null when the flow version is in neither the cache nor flowsRepository, so the list
     * methods silently drop such runs.
     */
    private suspend fun JobRunInfo.toJobRunDescriptor(): JobRunDescriptor? {
        val flow = flowCache.get(flowVersionId)
            ?: flowsRepository.getOrNull(flowVersionId)?.also { flowCache.put(flowVersionId, it) }
            ?: return null
        return toJobRunDescriptor(flow)
    }

    suspend fun getFlowJobRunInfoList(flowJobId: FlowJobId): List<JobRunInfo> {
        return findJobs(flowJobId)
    }

    /**
     * A null flowId lists every non-deleted run; a flow with no flow job yields an empty list.
     */
    override suspend fun getFlowJobRuns(flowId: FlowId?): List<JobRunDescriptor> {
        val items = if (flowId == null) {
            getAll().filterNot(JobRunInfo::isDeleted)
        } else {
            val flowJobId = flowJobsRepository.getByFlowOrNull(flowId)?.id
                ?: return emptyList()
            findJobs(flowJobId)
        }

        return items.mapNotNull { it.toJobRunDescriptor() }
    }

    override suspend fun getJobRunsByFlowJob(flowJobId: FlowJobId): List<JobRunDescriptor> {
        return findJobs(flowJobId).mapNotNull {
            it.toJobRunDescriptor()
        }
    }

    /**
     * Scans every item on each call; deleted runs are excluded unless notDeleted is false.
     */
    private suspend fun findJobs(
        flowJobId: FlowJobId,
        notDeleted: Boolean = true,
    ): List<JobRunInfo> {
        val filteredJobRunInfo = getAll()
            .filter { jobRunInfo -> jobRunInfo.flowJobId == flowJobId }
        return if (notDeleted) {
            filteredJobRunInfo.filterNot(JobRunInfo::isDeleted)
        } else {
            filteredJobRunInfo
        }
    }

    /**
     * All lines go to the file in one append, one per line, after a leading newline.
     */
    override suspend fun appendJobRunSqlList(
        jobRunId: JobRunId,
        sql: List<String>,
    ) {
        statesMutex.withLock {
            jobRunsSqlLog.getOrPut(jobRunId) { ArrayList(128) }.addAll(sql)
        }
        jobRunId.toSqlLogPath().appendText("\n${sql.joinToString("\n")}")
    }

    fun getSqlList(jobRunId: JobRunId): List<String>? {
        return jobRunsSqlLog[jobRunId]
    }

    /**
     * Same pattern as newState: memory is updated under the lock, and the file is appended
     * afterwards.
     */
    override suspend fun appendLog(jobRunId: JobRunId, logEntry: String) {
        statesMutex.withLock {
            jobRunsLog.getOrPut(jobRunId) { ArrayList(128) }.add(logEntry)
        }
        jobRunId.toLogPath().appendText("\n$logEntry")
    }

    fun getLogList(jobRunId: JobRunId): List<String>? {
        return jobRunsLog[jobRunId]
    }

    /**
     * Returns a copy taken under the lock, so callers hold a snapshot rather than the live list;
     * unknown runs give an empty list.
     */
    override suspend fun getLogs(jobRunId: JobRunId): List<String> {
        return statesMutex.withLock { jobRunsLog[jobRunId]?.toList() } ?: emptyList()
    }

    override suspend fun getSqlLogs(jobRunId: JobRunId): List<String> {
        return statesMutex.withLock { jobRunsSqlLog[jobRunId]?.toList() } ?: emptyList()
    }

    /**
     * Only logs the ping; no state changes.
     */
    override suspend fun ping(jobRunId: JobRunId) {
        logger.info { "Job executor ping for ${jobRunId.display()}" }
    }

    /**
     * Soft delete: an unknown id is ignored, and files and map entries remain until sweepGarbage
     * removes them.
     */
    override suspend fun delete(id: JobRunId) {
        val item = getOrNull(id)?.copy(isDeleted = true) ?: return
        save(item)
    }

    override suspend fun getGarbageIds(): Set<JobRunId> = getAll().filter(JobRunInfo::isDeleted)
        .mapTo(HashSet()) { it.id }

    private suspend fun findStateByJobRunId(jobRunId: JobRunId): JobRunStateInfo {
        return statesMutex.withLock {
            requireNotNull(jobRunsState[jobRunId]) { "There is no state for jobRun $jobRunId" }
        }
    }

    /**
     * Soft-deletes runs that belong to flow jobs flowJobsRepository reports as garbage; returns
     * early when there are none.
     */
    override suspend fun markGarbage() {
        val flowJobIds = flowJobsRepository.getGarbageIds()
        if (flowJobIds.isEmpty()) return
        val jobRuns = getAll().filter { it.flowJobId in flowJobIds }
        for (jobRun in jobRuns) {
            delete(jobRun.id)
        }
    }

    /**
     * For each deleted run, its state entry, side files and destinations folder are removed before
     * the item itself. The try wraps the whole loop, so one failure stops the sweep of the runs
     * after it in that call.
     */
    override suspend fun sweepGarbage() {
        // Failures are logged, not propagated
        try {
            getAll().filter(JobRunInfo::isDeleted).forEach {
                val jobRunId = it.id
                statesMutex.withLock {
                    jobRunsState.remove(jobRunId)
                }
                jobRunId.toLogPath().delete()
                jobRunId.toSqlLogPath().delete()
                jobRunId.toStatePath().delete()
                jobRunId.toDestinationsFolderPath().delete()
                deleteItem(it)
                logger.debug {
                    "Successfully deleted JobRun $jobRunId"
                }
            }

            logger.debug {
                "Successfully deleted JobRun"
            }
        } catch (e: Throwable) {
            // With this non-blank comment, the suffix is ": JobRun Deletion".
            val comment = "JobRun Deletion"
            val suffix = if (comment.isBlank()) "" else ": $comment"
            logger.error(e, JobRunsRepositoryFSSweepGarbageInlinedCatchClosure(suffix))
        }
    }

    /**
     * The base items are cleared first, then the state, log and SQL maps under the lock.
     */
    override suspend fun deleteAll() {
        super.deleteAll()
        statesMutex.withLock {
            jobRunsState.clear()
            jobRunsLog.clear()
            jobRunsSqlLog.clear()
        }
    }

    /**
     * The in-memory map is updated synchronously, replacing results by node id. The folder write
     * is handed to a task launched on appShortTermTaskCoroutineScope, so this method returns
     * without waiting for it.
     */
    override suspend fun insertJobRunDataDestination(
        jobRunId: JobRunId,
        dataDestinations: List<DestinationNodeResult>,
    ) {
        statesMutex.withLock {
            with(jobRunsDestinationNodeResults) {
                getOrPut(jobRunId) { HashMap() }.putAll(dataDestinations.associateBy { it.nodeId })
            }
        }
        val folder = jobRunId.toDestinationsFolderPath()
        appShortTermTaskCoroutineScope.launch(
            block = JobRunsRepositoryFSInsertJobRunDataDestinationClosure3(dataDestinations, folder, this)
        )
    }

    /**
     * Values come out in HashMap order, not insertion order.
     */
    override suspend fun getJobRunDataDestination(jobRunId: JobRunId): List<DestinationNodeResult> {
        return statesMutex.withLock {
            jobRunsDestinationNodeResults[jobRunId]?.values?.toList().orEmpty()
        }
    }

    /**
     * Scans the repository folder for *.destinations directories, decodes each file there with
     * oldSerializer, converts it, and writes the result as <nodeId>.json, overwriting any existing
     * file. A failing item is logged and skipped. jobRunsDestinationNodeResults is not updated
     * here.
     */
    fun <OLD_ITEM> convertDestinations(oldSerializer: KSerializer<OLD_ITEM>, convert: (OLD_ITEM) -> DestinationNodeResult) {
        repositoryPath.list().asSequence().filter {
            it.isDirectory() && it.name.endsWith(".destinations")
        }.forEach { folder ->
            folder.list().asSequence().safeDecodePathCollection(serializer, oldSerializer).forEach {
                try {
                    val new = convert(it)
                    SystemFileSystem.sink(Path(folder, "${new.nodeId.id}.json"), false).use { raw ->
                        raw.buffered().use { sink ->
                            sink.asOutputStream().use { out ->
                                serializer.encodeToStream(DestinationNodeResult.serializer(), new, out)
                            }
                        }
                    }
                } catch (e: Exception) {
                    logger.error(e) { "Can't convert file $it" }
                }
            }
        }
    }
}
