/*
 * Converts a FlowInfo into an API FlowVersionDescriptor, formatting updatedAt and marking it
 * public only when not deleted.
 */
package ai.garrovio.backend.repositories.flow

import ai.garrovio.api.types.FlowVersionDescriptor
import ai.garrovio.tools.serializer.format

fun FlowInfo.flowVersionDescriptor(): FlowVersionDescriptor {
    return FlowVersionDescriptor(
        flowId = flowId,
        flowVersionId = flowVersionId,
        updatedAt = updatedAt.format(),
        public = !isDeleted
    )
}
