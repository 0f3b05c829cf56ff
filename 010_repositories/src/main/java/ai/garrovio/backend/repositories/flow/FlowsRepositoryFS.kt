/*
 * Keeps flows as versioned records on the file system, building on RepositoryVersionsFS, which
 * maps key and version ids to integers and writes FlowInfo through the given Json serializer. Each
 * update, delete or restore writes a new FlowInfo copied from an existing one. In that copy,
 * previousFlowVersionId points at the source version and versionCreatedBy names the operation. New
 * flows go through createAndSave, which hands fresh key and version integers to a builder, while
 * new versions go through updateAndSave, which hands only a new version integer. A one-off
 * converter reads an older per-flow folder layout and rewrites each record in the current format.
 */
package ai.garrovio.backend.repositories.flow

import ai.garrovio.api.types.FlowVersionDescriptor
import ai.garrovio.backend.common.dateTimeParser.Time
import ai.garrovio.backend.common.tools.safeDecodePathCollection
import ai.garrovio.backend.common.tools.files.delete
import ai.garrovio.backend.common.tools.files.isDirectory
import ai.garrovio.backend.common.tools.files.list
import ai.garrovio.backend.repositories.RepositoryVersionsFS
import ai.garrovio.core.graph.node.Node
import ai.garrovio.graph.ElementFactory
import ai.garrovio.graph.declarations.DraftNode
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.UiPermissions
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.graph.settings.flow.exactFlowSettings
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowVersionId
import ai.garrovio.types.identifiers.NodeId

import io.github.oshai.kotlinlogging.KotlinLogging

import java.time.LocalDateTime
import java.time.ZoneOffset

import kotlinx.io.files.Path
import kotlinx.serialization.json.Json

/**
 * Records live under dbDataPath/flows, and the class also serves as a FlowGarbageCollector.
 */
class FlowsRepositoryFS(
  dbDataPath: Path,
  lifetime: Lifetime,
  serializer: Json,
  override val elementFactory: ElementFactory,
) : RepositoryVersionsFS<FlowId, FlowVersionId, FlowInfo>(
  lifetime = lifetime,
  repositoryPath = Path(dbDataPath, folderName),
  serializer = serializer,
  kSerializer = FlowInfo.serializer(),
), FlowsRepository, FlowGarbageCollector {

  companion object {
    /**
     * Declared const in the companion so the constructor can use it when building repositoryPath
     * before any instance exists.
     */
    const val folderName = "flows"
    private val logger = KotlinLogging.logger {}
  }

  override fun garbageCollectionOrder() = 1

  override suspend fun getFlowVersionDescriptors(flowId: FlowId): List<FlowVersionDescriptor> =
    getAllVersionForKey(flowId).map { it.flowVersionDescriptor() }

  override suspend fun getLastFlowVersionOrNull(flowId: FlowId) = getLastVersionOrNull(flowId)

  /**
   * Throws IllegalArgumentException when the flow has no version. When ensureExists is true, the
   * version is first passed to ensureFileSavedOnFS.
   */
  override suspend fun getLastVersion(flowId: FlowId, ensureExists: Boolean): FlowInfo {
    val flowInfo = getLastVersionOrNull(flowId) ?: throw IllegalArgumentException("Flow $flowId wasn't found")
    if (ensureExists) ensureFileSavedOnFS(flowInfo)
    return flowInfo
  }

  /**
   * Makes a new flow, not a new version, and reuses the source description. The prefixed name is
   * written both to the flow and to its commonSettings so they agree, e.g. "Sales" becomes "Copy
   * of Sales" in both places.
   */
  override suspend fun copyDataFlow(flowId: FlowId): FlowId {
    val flow = getLastVersion(flowId, false)
    val name = "Copy of ${flow.name}"
    val resultFlowSettings: ExactFlowSettings = exactFlowSettings(flow.flowSettings) {
      commonSettings = commonSettings.copy(name)
    }
    val (nodes, draftNodes) = flow.copyNodes()
    return create(name, flow.description, resultFlowSettings, nodes, draftNodes)
  }

  /**
   * updateAndSave starts from the given version id and supplies the new version integer. The
   * builder stamps that integer and the current time, and the new id is returned.
   */
  private suspend fun save(newFlow: FlowInfo, async: Boolean = true): FlowVersionId {
    val flow = updateAndSave(newFlow.flowVersionId, async = async) { versionId ->
      newFlow.copy(
        flowVersionId = FlowVersionId(versionId),
        updatedAt = Time.utcNow()
      )
    }
    return flow.flowVersionId
  }

  /**
   * Inactive means isDeleted is set, matching isActive below.
   */
  override fun makeVersionInactive(oldVer: FlowInfo): FlowInfo {
    return oldVer.copy(isDeleted = true)
  }

  override suspend fun create(
    name: String,
    description: String?,
    flowSettings: ExactFlowSettings?,
    nodes: List<Node>,
    draftNodes: Map<NodeId, DraftNode>,
    permissions: Permissions?,
  ): FlowId {
    // Builds the graph from the nodes and draft nodes, so both public create paths reach the same
    // private create.
    val graph = elementFactory.createGraphDeclaration(nodes, draftNodes)
    return create(name, description, flowSettings, graph, permissions)
  }

  private suspend fun create(
    name: String,
    description: String?,
    flowSettings: ExactFlowSettings?,
    graph: GraphDeclaration,
    permissions: Permissions?,
  ): FlowId {
    // A single timestamp keeps createdAt equal to updatedAt on the first version.
    val now = Time.utcNow()
    val newFlow = createAndSave { keyId, versionId ->
      FlowInfo(
        flowId = FlowId(keyId),
        flowVersionId = FlowVersionId(versionId),
        previousFlowVersionId = null,
        versionCreatedBy = "create",
        createdAt = now,
        updatedAt = now,
        name = name,
        description = description,
        isDeleted = false,
        graph = graph,
        flowSettings = flowSettings ?: exactFlowSettings {},
        permissions = permissions
      )
    }
    return newFlow.flowId
  }

  /**
   * Imports the versions of one flow under a new flow id. The first item creates the key, and each
   * later item must carry the first item's flowId, or a RuntimeException is thrown after the
   * earlier items are already written. For example, items of flow 7 with versions 3 and 4 yield a
   * new flow id and the map {3 → first new version, 4 → second new version}. An empty collection
   * returns emptyFlowId with an empty map. A repeated source version id keeps only its last
   * mapping.
   */
  override suspend fun createItems(items: Collection<FlowInfo>): FlowMap {
    var oldKeyId = FlowId.emptyFlowId
    var newKeyId = FlowId.emptyFlowId
    val ids = items.mapIndexed { index, item ->
      if (index == 0) {
        oldKeyId = item.flowId
        val newItem = createAndSave { k, v ->
          item.copy(flowId = FlowId(k), flowVersionId = FlowVersionId(v))
        }
        newKeyId = newItem.flowId
        item.flowVersionId to newItem.flowVersionId
      } else {
        if (item.flowId == oldKeyId) {
          // Each later version is written synchronously under the new key.
          val newItem = updateAndSave(item.flowVersionId, false) { v ->
            item.copy(flowId = newKeyId, flowVersionId = FlowVersionId(v))
          }
          item.flowVersionId to newItem.flowVersionId
        } else {
          throw RuntimeException("Different flowId: ${item.flowId} instead of $oldKeyId")
        }
      }
    }
    return FlowMap(newKeyId, ids.toMap())
  }

  override suspend fun getUiPermissionsOrNull(id: FlowVersionId): UiPermissions? {
    return null
  }

  override suspend fun updatePermissions(id: FlowVersionId, permissionsDelta: PermissionsDelta): UiPermissions {
    TODO()
  }

  override suspend fun getFlowUiPermissionsOrNull(flowId: FlowId): UiPermissions? {
    TODO()
  }

  override suspend fun updateFlowPermissions(flowId: FlowId, permissionsDelta: PermissionsDelta): UiPermissions {
    TODO()
  }

  override suspend fun updateFlow(
    flowId: FlowId,
    name: String,
    graph: GraphDeclaration,
    flowSettings: ExactFlowSettings?,
    async: Boolean,
  ): FlowVersionId {
    val flowInfo = getLastVersion(flowId, false)
    val newFlowSettings = flowSettings ?: flowInfo.flowSettings
    // The no-change shortcut applies only to async calls, and the settings are compared after the
    // null fallback. Synchronous calls always write a new version, even when nothing differs.
    if (async
        && flowInfo.name == name
        && flowInfo.flowGraphHasNoChanges(graph, newFlowSettings)
    ) {
      logger.debug { "${flowId.display()} has no changes, return existing flowVersionId: ${flowInfo.flowVersionId}" }
      return flowInfo.flowVersionId
    }
    // The previous link points at the latest version this one replaces.
    val newFlow = flowInfo.copy(
      previousFlowVersionId = flowInfo.flowVersionId,
      versionCreatedBy = "updateFlow",
      name = name,
      graph = graph,
      flowSettings = newFlowSettings
    )
    return save(newFlow, async)
  }

  override suspend fun delete(id: FlowVersionId) {
    throw NotImplementedError()
  }

  /**
   * Deletion writes a new version flagged isDeleted, synchronously, while older versions stay on
   * disk.
   */
  override suspend fun deleteFlow(flowId: FlowId) {
    val flowInfo = getLastVersion(flowId, false)
    val deletedFlow = flowInfo.copy(
      previousFlowVersionId = flowInfo.flowVersionId,
      versionCreatedBy = "deleteFlow",
      isDeleted = true
    )
    save(deletedFlow, false)
  }

  /**
   * Restores the content of an old version as the newest version. A version that is already active
   * is returned unchanged. Otherwise the copy takes the latest version id, so save builds from the
   * head of the chain, and previousFlowVersionId names the restored version. For example,
   * restoring deleted version 5 when 9 is latest saves a copy of 5 labelled 9, which produces a
   * new version after 9.
   */
  override suspend fun makeVersionActive(flowVersionId: FlowVersionId): FlowVersionId {
    val flowInfo = getOrNull(flowVersionId)
                   ?: throw IllegalArgumentException("Version ${flowVersionId.id} wasn't found")
    if (flowInfo.isActive()) return flowInfo.flowVersionId
    val lastVersionId = getLastVersion(flowInfo.flowId, false).flowVersionId
    val activeVersion = flowInfo.copy(
      flowVersionId = lastVersionId,
      previousFlowVersionId = flowVersionId,
      isDeleted = false
    )
    return save(activeVersion, false)
  }

  /**
   * Any version can seed the new flow, even a deleted one, because create always writes isDeleted
   * as false.
   */
  override suspend fun createFlowFromVersion(flowVersionId: FlowVersionId): FlowId {
    val flowInfo = getOrNull(flowVersionId) ?: throw IllegalArgumentException("Version ${flowVersionId.id} wasn't found")
    return create(flowInfo.name, flowInfo.description, flowInfo.flowSettings, flowInfo.graph, flowInfo.permissions)
  }

  /**
   * Mappings the base class uses to derive keys, version ids, integer paths and liveness from a
   * FlowInfo.
   */
  override fun FlowInfo.isActive(): Boolean = !isDeleted
  override fun FlowInfo.toKId(): FlowId = flowId
  override fun FlowInfo.toVId(): FlowVersionId = flowVersionId
  override fun FlowId.keyIdToInteger(): Int = id
  override fun Int.integerToKeyId(): FlowId = FlowId(this)
  override fun FlowVersionId.verIdToInteger(): Int = id

  /**
   * Each subdirectory of repositoryPath holds one flow in the old layout. The files are converted
   * before the directory is deleted, so a failed conversion stops the loop before that folder is
   * removed.
   */
  fun convertFlowInfoOld() {
    repositoryPath.list().filter { it.isDirectory() && it != repositoryPath }.forEach { path ->
      flowPathConvert(path)
      path.delete() // delete this stupid nested structure
    }

  }

  /**
   * with(ZoneOffset.UTC) makes this the UTC offset passed to ofEpochSecond, so old epoch seconds
   * become UTC local times, e.g. 0 becomes 1970-01-01T00:00. saveToFile writes the records
   * directly and keeps their old ids, and permissions are not carried over.
   */
  private fun flowPathConvert(flowPath: Path) {
    with(ZoneOffset.UTC) {
      flowPath.list().asSequence()
        .safeDecodePathCollection(serializer, FlowInfoOld.serializer())
        .map {
          FlowInfo(
            flowId = it.flowId,
            flowVersionId = it.flowVersionId,
            previousFlowVersionId = null,
            versionCreatedBy = "convertFlowInfoOld",
            createdAt = LocalDateTime.ofEpochSecond(it.createdAt, 0, this),
            updatedAt = LocalDateTime.ofEpochSecond(it.updatedAt, 0, this),
            name = it.name,
            description = it.description,
            isDeleted = it.isDeleted,
            graph = it.graph,
            flowSettings = it.flowSettings,
          )
        }
        .forEach { newFlow ->
          saveToFile(newFlow)
        }
    }
  }
}
