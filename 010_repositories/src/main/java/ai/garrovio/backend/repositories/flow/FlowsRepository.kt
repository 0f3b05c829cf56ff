/*
 * Declares a suspending contract for storing flows, where each FlowInfo is keyed by a
 * FlowVersionId while most operations take the FlowId shared by its versions. Only getLastVersion
 * has a body, and it builds on getLastFlowVersionOrNull.
 */
package ai.garrovio.backend.repositories.flow

import ai.garrovio.api.types.FlowVersionDescriptor
import ai.garrovio.backend.repositories.IdRepository
import ai.garrovio.graph.ElementFactory
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.UiPermissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowVersionId

const val recentFlowsCount: Int = 3

interface FlowsRepository : IdRepository<FlowVersionId, FlowInfo>, FlowsImporter {

	public val elementFactory: ElementFactory

	public suspend fun getLastFlowVersionOrNull(flowId: FlowId): FlowInfo?

	public suspend fun getLastVersion(flowId: FlowId, ensureExists: Boolean): FlowInfo {
		// requireNotNull turns a null lookup into an IllegalArgumentException whose message names
		// the flow id, so callers get either a non-null FlowInfo or an exception.
		return requireNotNull(getLastFlowVersionOrNull(flowId)) { "Item $flowId wasn't found" }
	}

	public suspend fun getFlowVersionDescriptors(flowId: FlowId): List<FlowVersionDescriptor>

	public suspend fun copyDataFlow(flowId: FlowId): FlowId

	public suspend fun getFlowUiPermissionsOrNull(flowId: FlowId): UiPermissions?

	public suspend fun updateFlowPermissions(flowId: FlowId, permissionsDelta: PermissionsDelta): UiPermissions

	public suspend fun deleteFlow(flowId: FlowId)

	public suspend fun makeVersionActive(flowVersionId: FlowVersionId): FlowVersionId

	public suspend fun createFlowFromVersion(flowVersionId: FlowVersionId): FlowId
	public suspend fun createItems(items: Collection<FlowInfo>): FlowMap
}
