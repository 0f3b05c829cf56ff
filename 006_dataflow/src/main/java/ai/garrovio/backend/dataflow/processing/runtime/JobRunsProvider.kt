/*
 * Keeps one dependency container per job run, keyed by run id, and uses each container's
 * JobRunInstance to start runs, read their tables and stream their state. Containers are built
 * lazily from jobRunDI under the jobRunScope lock. They are removed when a run is finished or
 * deleted, and closeAll runs on the scope when the root lifetime ends. Writes to the container map
 * and to the two per-flow-job subscription maps happen inside jobRunScope.synchronized. Every
 * container fetch or close pushes a lifetime event into the flow job's shared flow, if one exists,
 * so subscribers see runs appear and disappear.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.api.types.JobRunCreator
import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.backend.dataflow.datamanagers.flow.FlowManager
import ai.garrovio.backend.dataflow.processing.runtime.di.createJobRunScopedDI
import ai.garrovio.backend.dataflow.processing.runtime.states.JobRunStatesManager
import ai.garrovio.backend.db.common.sqlBuilder.DBUnitPath
import ai.garrovio.backend.repositories.flowjob.FlowJobsRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepository
import ai.garrovio.core.api.job.PageInfo
import ai.garrovio.core.graph.algorithms.dfs
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import ai.garrovio.core.graph.node.Node
import ai.garrovio.core.table.TableData
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.graph.nodes.DestinationNode
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_SHORT_TERM_TASK
import ai.garrovio.tools.coroutines.GarrovioSyncServerDataTimeouts
import ai.garrovio.tools.coroutines.buildAppDefaultCoroutineScope
import ai.garrovio.tools.coroutines.mapWithTryCatch
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.lifetime.LifetimeScope
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.tools.lifetime.isAlive
import ai.garrovio.tools.multithread.SubscriptionManagerConfig
import ai.garrovio.types.graph.run.api.JobRunPlanInfo
import ai.garrovio.types.graph.run.api.JobRunProgressStateInfo
import ai.garrovio.types.graph.run.api.isFinished
import ai.garrovio.types.graph.settings.flow.FlowSettingsImpl
import ai.garrovio.types.graph.settings.flow.FlowSettingsManager
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId
import ai.garrovio.types.identifiers.FlowVersionId
import ai.garrovio.types.identifiers.JobRunId
import ai.garrovio.types.identifiers.NodeId
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.jetbrains.annotations.TestOnly
import org.kodein.di.DI
import org.kodein.di.direct
import org.kodein.di.instance
import org.kodein.di.on

class JobRunsProvider(
  di: DI,
  private val rootLifetime: Lifetime,
  private val flowSettingsManager: FlowSettingsManager,
  internal val flowManager: FlowManager,
  private val flowJobsRepository: FlowJobsRepository,
  private val jobRunTableManager: JobRunTableManager,
  internal val jobRunsRepository: JobRunsRepository,
) {

  /**
   * Child scope of rootLifetime keyed by run id. Its synchronized block is also the lock used for
   * every map write in this class.
   */
  private val jobRunScope = LifetimeScope<JobRunId>(rootLifetime)
  /**
   * Live containers. An entry is added only in getJobRunContainer and removed only in
   * closeJobRunContainer, so jobExists reflects this map alone.
   */
  private val jobRunsContainers = mutableMapOf<JobRunId, DI>()

  /**
   * One shared flow per flow job, with replay 1 and DROP_OLDEST, so a late collector still
   * receives the most recent descriptor.
   */
  private val flowJobRunLifeSubscriptions = mutableMapOf<FlowJobId, MutableSharedFlow<JobRunDescriptor>>()
  /**
   * Holds the job most recently launched by resubscribeFlow for each flow job;
   * closeJobRunLifeSubscription cancels it and removes it.
   */
  private val flowJobRunLifeSubscriptionJobs = mutableMapOf<FlowJobId, Job>()

  /**
   * Lifetime events are emitted from coroutines launched here, so callers of getJobRunContainer
   * and closeJobRunContainer never suspend on subscribers.
   */
  val jobRunContainerCoroutineScope = buildAppDefaultCoroutineScope(
    name = "JobRunContainerCoroutineScope",
    logger = logger,
    lifetime = rootLifetime,
    dispatcher = APP_DISPATCHERS_SHORT_TERM_TASK,
  )

  /**
   * Runs the finish watchers launched by setupOnFinish, one per started run.
   */
  val jobRunOnFinishCoroutineScope = buildAppDefaultCoroutineScope(
    name = "JobRunOnFinish",
    logger = logger,
    lifetime = rootLifetime,
    dispatcher = APP_DISPATCHERS_SHORT_TERM_TASK,
  )

  /**
   * Parent DI for every run container; each container is derived with on(ScopeContext(jobRunId)).
   * getJobRunDescriptor is passed as a lambda that calls back into this provider.
   */
  internal val jobRunDI: DI = run {
    createJobRunScopedDI(
      di = di,
      jobRunScope = jobRunScope,
      flowSettingsManager = flowSettingsManager,
      flowManager = flowManager,
      jobRunsRepository = jobRunsRepository,
      getJobRunDescriptor = { getJobRunDescriptor(it) },
      logger = logger,
    )
  }

  init {
    rootLifetime.onTerminationIfAlive { jobRunScope.closeAll() }
  }

  /**
   * Goes through getJobRunContainer, so asking for any id creates its container if it is missing
   * and emits a lifetime event.
   */
  internal suspend fun getJobRunInstance(jobRunId: JobRunId): JobRunInstance {
    val container = getJobRunContainer(jobRunId)
    val jobRunInstance: JobRunInstance by container.instance()
    return jobRunInstance
  }

  /**
   * Looks up the map only and never creates a container; it returns null when the run has none.
   */
  private fun getExistingJobRunInstance(jobRunId: JobRunId): JobRunInstance? {
    return jobRunsContainers[jobRunId]?.direct?.instance<JobRunInstance>()
  }

  suspend fun getTableBlock(
    jobRunId: JobRunId,
    nodeId: NodeId,
    blockRowLimit: Int?,
    blockColumnLimit: Int?,
  ): TableData? {
    return getJobRunInstance(jobRunId).getTableBlock(nodeId, blockRowLimit, blockColumnLimit)
  }

  suspend fun getTablePage(
    jobRunId: JobRunId,
    nodeId: NodeId,
    currentPage: Int?,
    pageSize: Int?,
  ): PageInfo? {
    // Null arguments fall back to page 1 and DEFAULT_PAGE_SIZE; for example, (null, null) requests
    // page 1 of 200 rows.
    return getJobRunInstance(jobRunId).getTablePage(nodeId, currentPage ?: 1, pageSize ?: DEFAULT_PAGE_SIZE)
  }

  /**
   * Delivers pages in order starting at 1. For example, pagesCount 3 calls body for pages 1, 2 and
   * 3. Iteration stops silently at the first null page, and if pagesCount is 0 only page 1 is
   * delivered because 2..0 is empty.
   */
  suspend fun forEachTablePage(
    jobRunId: JobRunId,
    nodeId: NodeId,
    pageSize: Int?,
    body: suspend (Int, PageInfo) -> Unit,
  ) {
    val actualPageSize = pageSize ?: DEFAULT_PAGE_SIZE
    val initTableInfo: PageInfo = getTablePage(jobRunId, nodeId, 1, actualPageSize)
      ?: return
    body(1, initTableInfo)
    if (initTableInfo.pagesCount == 1) return
    for (currPage in 2..initTableInfo.pagesCount) {
      val currentPageInfo = getTablePage(jobRunId, nodeId, currPage, actualPageSize)
        ?: return
      body(currPage, currentPageInfo)
    }
  }

  /**
   * Creates the flow job and the run record straight through the repositories and returns the
   * instance's generated SQL without starting it. The cast throws if the settings are not
   * FlowSettingsImpl, and a null time zone fails the require.
   */
  @TestOnly
  suspend fun createJobRunAndGetSQL(flowId: FlowId): String {
    val flowSettings = flowSettingsManager.withExactFlowSettings(flowId) as FlowSettingsImpl
    require(flowSettings.dateTime().timeZone != null)
    val flow = flowManager.flow(flowId)
    val flowVersionId = flow.flowVersionId
    val jobName = flowSettings.common().flowName ?: ""
    // The names are the flow name plus a suffix; a null flow name yields just "FlowJob" and
    // "JobRun".
    val flowJobId = flowJobsRepository.getOrCreate(flowId = flowId, flowName = jobName + "FlowJob") {
      flow.permissions?.readAsWrite()
    }
    val flowJobInfo = flowJobsRepository.get(flowJobId)
    val jobRunId = jobRunsRepository.createJobRun(
      jobRunName = jobName + "JobRun",
      flowJobId = flowJobId,
      flowVersionId = flowVersionId,
      flowSettings = flowSettings.exactFlowSettings,
      creator = JobRunCreator.MANUAL,
      permissions = flowJobInfo.permissions
    )
    return getJobRunInstance(jobRunId).generateSQL()
  }


  /**
   * The order is: create the run record through the repository, start processing unless a
   * container already exists, make sure the flow job's lifetime stream is forwarding, then attach
   * the live run plan.
   */
  suspend fun startJobRunByFlowId(
    flowId: FlowId,
    deleteOnCompletion: Boolean = false,
  ): JobRunDescriptor {

    val flowSettings = flowSettingsManager.withExactFlowSettings(flowId)
    requireNotNull(flowSettings.dateTime().timeZone)

    // creating jobRun with flowSettings
    val jobRunDescriptor = jobRunsRepository.startJobRunByFlowId(
      flowId = flowId,
      flowSettings = flowSettings,
    )

    val flowJobId = jobRunDescriptor.flowJobId
    val jobRunId = jobRunDescriptor.id

    // start job run
    if (!jobExists(jobRunId)) {
      startJobRunProcessing(
        jobRunId = jobRunId,
        flowVersionId = jobRunDescriptor.flowVersionId,
        flowJobId = flowJobId,
        deleteOnCompletion = deleteOnCompletion,
      )
    }

    // set to send JobRunDescriptor on each change to job run state
    flowJobRunLifeSubscriptions[flowJobId]?.let { resubscribeFlow(flowJobId, it) }
      ?: subscribeFlowJobRunStateChange(flowJobId)

    // The run plan comes from the live instance; it is empty when no container exists.
    return jobRunDescriptor.copy(runPlan = getRunPlan(jobRunId))
  }

  internal fun getRunPlan(jobRunId: JobRunId): List<JobRunPlanInfo> {
    return getExistingJobRunInstance(jobRunId)?.runPlan.orEmpty()
  }

  /**
   * Works out which views from the flow job's last run can be dropped before the container is
   * fetched. The finish watcher is then launched and the instance is started with that list.
   */
  suspend fun startJobRunProcessing(
    jobRunId: JobRunId,
    flowVersionId: FlowVersionId,
    flowJobId: FlowJobId,
    deleteOnCompletion: Boolean = false,
  ) {
    val (lastJobRunId, lastJobRunFlowVersionId) = jobRunsRepository.getLastJobRun(flowJobId)

    val previousJobRunViewsToCleanUp = previousJobRunViewsToCleanUp(
      currentFlowVersionId = flowVersionId,
      previousJobRunId = lastJobRunId,
      previousJobRunFlowVersionId = lastJobRunFlowVersionId,
    )

    val container = getJobRunContainer(jobRunId)
    val jobRunInstance: JobRunInstance by container.instance()
    setupOnFinish(jobRunInstance, container)
    jobRunInstance.start(
      viewsToCleanUp = previousJobRunViewsToCleanUp,
      deleteOnCompletion = deleteOnCompletion,
    )
  }

  private fun setupOnFinish(jobRunInstance: JobRunInstance, container: DI) {
    jobRunOnFinishCoroutineScope.launch(block = JobRunsProviderSetupOnFinishClosure(jobRunInstance, container, this))
  }

  /**
   * Returns "schema.table" names of database destinations materialized as views, paired with their
   * node ids; for example, schema sales and table daily give "sales.daily".
   */
  private fun graphViewNames(graph: GraphDeclaration): List<Pair<String, NodeId>> {
    val destinationNodes: List<DestinationNode> = graph.allNodes.filterIsInstance<DestinationNode>()
    return destinationNodes.filter { it.connection.isDatabase && it.materializationKind == TableType.VIEW }
      .map { ("${it.destinationSchemaName}.${it.destinationTableName}" to it.id) }
  }

  /**
   * For each view in the previous graph, a dfs collects the nodes reachable from it. Views whose
   * name still exists in the current graph feed nodesToCleanUp, with the view node itself removed
   * afterwards; views missing from the current graph feed nodesToSave. The result is cleanup ids
   * minus save ids. Example: kept view X reaches {X,A,B} and dropped view Y reaches {Y,B}, so
   * cleanup is {A,B}, save is {Y,B}, and only A is returned.
   */
  private suspend fun previousJobRunViewsToCleanUp(
    currentFlowVersionId: FlowVersionId,

    previousJobRunId: JobRunId?,
    previousJobRunFlowVersionId: FlowVersionId?,
  ): List<DBUnitPath> {

    // With no previous run or no previous version there is nothing to compare, so nothing is
    // cleaned.
    if (previousJobRunId == null || previousJobRunFlowVersionId == null) return emptyList()

    val previousGraph = flowManager.getGraphDeclaration(previousJobRunFlowVersionId)
    val previousViewsNames = graphViewNames(previousGraph)

    val currentGraph = flowManager.getGraphDeclaration(currentFlowVersionId)
    // helper that contains needed views names
    val currentViewsNames = graphViewNames(currentGraph).map { it.first }.toHashSet()

    val nodesToCleanUp = hashSetOf<Node>()
    // helper to track views that don't exist in needed flow
    val nodesToSave = hashSetOf<Node>()

    previousViewsNames.forEach { (previousNodeFullName, previousNodeId) ->

      val nodeWasNotProcessed = previousNodeFullName !in currentViewsNames
      val startFor = if (nodeWasNotProcessed) nodesToSave else nodesToCleanUp

      dfs(
        g = previousGraph.asDirectedGraph(),
        // adding a node as a start point and defining depth as 0
        start = previousGraph.nodeById(previousNodeId) to 0,
        visitedStartFor = startFor,
        prepareIncomingDto = { _, fromParentDto -> fromParentDto },
        enterNode = {},
        leaveNode = { _, _ -> },
      )

      // the start node itself is not cleaned up
      if (!nodeWasNotProcessed) {
        nodesToCleanUp.remove(previousGraph.nodeById(previousNodeId))
      }
    }

    // Nodes are compared by their raw id values, and ids reached from any dropped view are
    // excluded.
    val idList = nodesToCleanUp.map { it.id.id } - nodesToSave.map { it.id.id }.toSet()

    // removing only views that are not used in next job run
    return jobRunTableManager.getDbUnitPaths(previousJobRunId = previousJobRunId, idList = idList)
  }

  /**
   * The record is deleted first; if that throws, the container stays open.
   */
  suspend fun deleteJobRun(jobRunId: JobRunId) {
    jobRunsRepository.delete(jobRunId)
    closeJobRunContainer(jobRunId)
  }

  /**
   * Skips the repository query when no containers exist. Runs of the flow without a container only
   * log a warning in closeJobRunContainer.
   */
  suspend fun closeAllJobRunContainers(flowId: FlowId) {
    if (jobRunsContainers.isEmpty()) return
    jobRunsRepository.getFlowJobRuns(flowId).forEach { closeJobRunContainer(it.id) }
  }

  /**
   * Closes only the in-memory container; the stored run record is kept.
   */
  fun finishJobRun(jobRunId: JobRunId) {
    closeJobRunContainer(jobRunId)
  }

  /**
   * Reads the map without the lock and returns true even when the container's lifetime has already
   * ended.
   */
  fun jobExists(jobRunId: JobRunId): Boolean {
    return jobRunsContainers[jobRunId] != null
  }

  /**
   * The action runs immediately when the run has no container or its lifetime has already
   * terminated (onTerminationIfAlive returns false); otherwise it is registered for termination.
   * Holding the lock keeps this check consistent with concurrent container creation and removal,
   * and any exception is only logged.
   */
  fun onJobFinish(jobRunId: JobRunId, cleanUpAction: () -> Unit) {
    try {
      jobRunScope.synchronized("onJobFinish(${jobRunId.display()})") {
        val container = getExistingDI(jobRunId)
        if (container == null)
          cleanUpAction()
        else {
          val lifetime: Lifetime by container.instance()
          if (!lifetime.onTerminationIfAlive(cleanUpAction)) {
            cleanUpAction()
          }
        }
      }
    } catch (e: Exception) {
      logger.error(e, JobRunsProviderOnJobFinishClosure2(e))
    }
  }

  suspend fun allJobRuns(flowId: FlowId?): List<JobRunDescriptor> {
    return jobRunsRepository.getFlowJobRuns(flowId)
  }

  suspend fun getJobRunsByFlowJob(flowJobId: FlowJobId): List<JobRunDescriptor> {
    return jobRunsRepository.getJobRunsByFlowJob(flowJobId)
  }

  suspend fun lastJobRun(flowId: FlowId): JobRunDescriptor? {
    // Relies on the repository's ordering and takes the last element; the result is null when the
    // flow has no runs.
    return allJobRuns(flowId).lastOrNull()
  }

  suspend fun getJobRunDescriptor(jobRunId: JobRunId): JobRunDescriptor {
    return jobRunsRepository.getJobRunDescriptor(jobRunId)
  }

  suspend fun getLogs(jobRunId: JobRunId): List<String> {
    return jobRunsRepository.getLogs(jobRunId)
  }

  suspend fun getSqlLogs(jobRunId: JobRunId): List<String> {
    return jobRunsRepository.getSqlLogs(jobRunId)
  }

  /**
   * First waits on the closure under SYNC_SERVER_CONNECTION_TIMEOUT, and withTimeout throws if
   * that is exceeded. It then reuses or creates the container under the lock. A lifetime event is
   * emitted even on reuse, so every table read through getJobRunInstance notifies subscribers.
   */
  internal suspend fun getJobRunContainer(jobRunId: JobRunId): DI {
    withTimeout(
      GarrovioSyncServerDataTimeouts.SYNC_SERVER_CONNECTION_TIMEOUT,
      JobRunsProviderGetJobRunContainerClosure2(this, jobRunId)
    )

    val jobRunContainer = jobRunScope.synchronized("getJobRunContainer(${jobRunId.display()})") {
      getExistingDI(jobRunId) ?: let {
        logger.info { "Instantiate new job run container: ${jobRunId.display()}" }
        jobRunDI.on(context = ScopeContext(jobRunId))
          .also { jobRunsContainers[jobRunId] = it }
      }
    }
    val jobRunInstance: JobRunInstance by jobRunContainer.instance()
    sendFlowJobRunLifetimeEvent(flowJobId = jobRunInstance.flowJobId, jobRunId = jobRunInstance.jobRunId)
    return jobRunContainer
  }

  /**
   * Returns the map entry whether or not its lifetime is alive; the lifetime is checked only for
   * the debug log.
   */
  private fun getExistingDI(jobRunId: JobRunId): DI? {
    val container = jobRunsContainers[jobRunId]
    if (container == null) {
      logger.warn { "Actually Lifetime of JobRunContainer(${jobRunId.display()}) is not alive, can't return current DI" }
      return null
    }
    val lifetime: Lifetime by container.instance()
    if (lifetime.isAlive) {
      logger.debug { "Lifetime of JobRunContainer(${jobRunId.display()}) is alive, return current DI" }
    }
    return container
  }

  /**
   * The removal happens under the lock, while the event and scope close happen outside it. A
   * second close for the same id logs a warning and returns.
   */
  private fun closeJobRunContainer(jobRunId: JobRunId) {
    val jobRunInstance = jobRunScope.synchronized("closeJobRunContainer(${jobRunId.display()})") {
      jobRunsContainers.remove(jobRunId)
        ?.let {
          val jobRunInstance: JobRunInstance by it.instance()
          jobRunInstance
        }
        ?: let {
          logger.warn { "Container for jobRun ${jobRunId.display()} is already disposed" }
          null
        }
    }
    if (jobRunInstance == null) return

    // The event is sent before the run's scope is closed.
    sendFlowJobRunLifetimeEvent(flowJobId = jobRunInstance.flowJobId, jobRunId = jobRunId)
    jobRunScope.close(jobRunId)

    logger.info { "JobRun ${jobRunId.display()} has been finished & disposed" }
  }

  /**
   * The subscription is looked up under the lock and the emit is launched outside it; nothing
   * happens when no one has subscribed to the flow job.
   */
  private fun sendFlowJobRunLifetimeEvent(flowJobId: FlowJobId, jobRunId: JobRunId) {
    jobRunScope.synchronized("sendFlowJobRunLifetimeEvent(${flowJobId.display()})") {
      flowJobRunLifeSubscriptions[flowJobId]
    }?.let {
      jobRunContainerCoroutineScope.launch(
        block = JobRunsProviderSendFlowJobRunLifetimeEventClosure1x1(it, this, jobRunId)
      )
    }
  }

  /**
   * A run that has already finished returns a one-element flow without creating a container.
   * Otherwise the state stream is mapped through the closure with a run-plan reference that starts
   * as an empty list, and mapping errors go through mapWithTryCatch with this logger.
   */
  suspend fun subscribeJobRunStateChange(jobRunId: JobRunId): Flow<JobRunDescriptor> {
    val jobRunDescriptor = getJobRunDescriptor(jobRunId)

    val progressStateEvents = jobRunDI.instance<JobRunStatesManager>()
    val runPlan = AtomicReference<List<JobRunPlanInfo>?>(emptyList())

    // JobRun is already finished, we will return a flow with the last state
    if (jobRunDescriptor.state.isFinished())
      return flowOf(jobRunDescriptor)

    return subscribeJobRunStates(jobRunId).mapWithTryCatch(logger) {
      JobRunsProviderSubscribeJobRunStateChangeClosure2(this@JobRunsProvider, jobRunId, runPlan, jobRunDescriptor)(it)
    }
  }

  /**
   * Blocks the calling thread while the flow is built, passing the default subscription timeout to
   * the closure.
   */
  fun subscribeJobRunStateChangeBlocking(jobRunId: JobRunId): Flow<JobRunDescriptor> {
    val timeout = SubscriptionManagerConfig.defaultSubscriptionTimeout
    return runBlocking(block = JobRunsProviderClosure(timeout, this, jobRunId))
  }

  /**
   * Creates the run's container if it is missing before subscribing to its instance.
   */
  suspend fun subscribeJobRunStates(jobRunId: JobRunId): Flow<JobRunProgressStateInfo> {
    val jobRunContainer = getJobRunContainer(jobRunId)
    val instance: JobRunInstance by jobRunContainer.instance()
    return instance.subscribeStateChange()
  }

  /**
   * getOrPut makes repeated calls for one flow job share a single shared flow. When any collector
   * of the returned flow stops, closeJobRunLifeSubscription removes that shared flow and cancels
   * its forwarding job, which also affects the other collectors.
   */
  fun subscribeFlowJobRunStateChange(flowJobId: FlowJobId): Flow<JobRunDescriptor> {
    val flowSubscription = jobRunScope.synchronized("subscribeFlowJobRunStateChange(${flowJobId.display()})") {
      flowJobRunLifeSubscriptions.getOrPut(flowJobId) {
        MutableSharedFlow(
          replay = 1,
          onBufferOverflow = BufferOverflow.DROP_OLDEST
        )
      }
    }

    resubscribeFlow(flowJobId, flowSubscription)

    return flowSubscription.onCompletion {
      try {
        closeJobRunLifeSubscription(flowJobId)
      } catch (e: Exception) {
        logger.error(e) { "Error while closing JobRunLifeSubscription($flowJobId): ${e.message}" }
      }
    }
  }

  /**
   * Snapshots the current containers under the lock and launches forwarding over them in a fresh
   * scope tied to rootLifetime. The stored job replaces the previous entry for this flow job, and
   * containers created later are not included in this snapshot.
   */
  private fun resubscribeFlow(flowJobId: FlowJobId, flowSubscription: MutableSharedFlow<JobRunDescriptor>) {
    val jobRunContainers = jobRunScope.synchronized("resubscribeFlow(${flowJobId.display()})") {
      val containers: List<DI> = jobRunsContainers.values.toList()
      flowJobRunLifeSubscriptionJobs[flowJobId] = buildAppDefaultCoroutineScope(
        name = "subscribeFlowJobRunStateChange(${flowJobId.display()})",
        logger = logger,
        lifetime = rootLifetime,
        dispatcher = APP_DISPATCHERS_SHORT_TERM_TASK,
      ).launch(
        block = JobRunsProviderResubscribeFlowJobRunContainersClosure1x1(
          containers,
          flowJobId,
          this@JobRunsProvider,
          flowSubscription
        )
      )
      containers
    }
  }

  /**
   * Safe to call again: it returns early once the shared flow is gone, and otherwise removes it
   * and cancels and removes the forwarding job.
   */
  private fun closeJobRunLifeSubscription(flowJobId: FlowJobId) {
    jobRunScope.synchronized("closeJobRunLifeSubscription(${flowJobId.display()})") {
      if (flowJobRunLifeSubscriptions[flowJobId] == null) return@synchronized

      flowJobRunLifeSubscriptions.remove(flowJobId)

      flowJobRunLifeSubscriptionJobs[flowJobId]?.run {
        this.cancel(CancellationException("Close Job Run Life Subscription"))
        flowJobRunLifeSubscriptionJobs.remove(flowJobId)
      }
    }
  }

  companion object {
    internal val logger = KotlinLogging.logger {}
    /**
     * Rows per page used whenever a caller passes no page size.
     */
    private const val DEFAULT_PAGE_SIZE = 200
  }
}
