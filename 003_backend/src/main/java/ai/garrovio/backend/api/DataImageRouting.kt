/*
 * Registers the Ktor HTTP routes for data images. One POST endpoint refreshes flow data sources
 * through DesignRunManager, and two others create or update an image through DataImageManager. Two
 * GET endpoints return an image's state or instance metadata. Each handler either reads the
 * request body or takes dataImageId from the call, passes it to a manager, and responds with what
 * comes back.
 */
package ai.garrovio.backend.api

import ai.garrovio.api.types.dataimage.FileDataImageInstanceState
import ai.garrovio.api.types.dataimage.FileDataImageState
import ai.garrovio.api.types.dataimage.UpdateFileDataImageDTO
import ai.garrovio.backend.dataflow.datasource.DataImageManager
import ai.garrovio.backend.dataflow.processing.design.core.DesignRunManager
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.types.api.sources.RefreshDataSourceDTO
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/**
 * Data Image API
 */
fun Route.dataImage(
    dataImageManager: DataImageManager,
    designRunManager: DesignRunManager
) {

    post("/api/v1/data-image/refresh") {
        val refreshDataSourceDTO = call.receive<RefreshDataSourceDTO>()
        // The refresh covers only the listed node ids within the given flow.
        val response = designRunManager.refreshDataSource(
            flowId = refreshDataSourceDTO.flowId,
            nodeIds = refreshDataSourceDTO.nodeIds
        )
        call.respond(response)
    }

    post("/api/v1/data-image/create") {
        // The whole request body is read as a plain string and used unchanged as the file path.
        val filePath = call.receive<String>()
        val message = dataImageManager.createDataImage(filePath)
        call.respond(message)
    }

    post("/api/v1/data-image/update") {
        // The destructuring depends on the DTO's component order: the first component is the image
        // id and the second is the file format.
        val (dataImageId, fileFormat) = call.receive<UpdateFileDataImageDTO>()
        val message = dataImageManager.updateDataImage(dataImageId = dataImageId, fileFormat = fileFormat)
        call.respond(message)
    }

    get("/api/v1/data-image/{dataImageId}") {
        val dataImageId = call.dataImageId
        // Any failure while loading the image is swallowed. The client then gets a state built
        // from the empty image rather than an error status.
        val fileDataImage = try {
            dataImageManager.getFileDataImage(dataImageId)
        } catch (e: Exception) {
            FileDataImage.empty
        }
        // This flattens the image and its file link into one response. The file size is sent as
        // text, and isAccess carries the link's permissions.
        val state = FileDataImageState(
            id = fileDataImage.id,
            fileLinkId = fileDataImage.fileLink.id,
            name = fileDataImage.name,
            filePath = fileDataImage.fileLink.filePath,
            fileFormat = fileDataImage.fileFormat,
            schema = fileDataImage.schema,
            fileSize = fileDataImage.fileLink.fileSize.toString(),
            refreshKey = fileDataImage.refreshKey,
            isAccess = fileDataImage.fileLink.permissions
        )
        call.respond(state)
    }

    get("/api/v1/data-image/meta/{dataImageId}") {
        val dataImageId = call.dataImageId
        // As with the route above, any exception here yields the empty instance state instead of
        // an error.
        val result = try {
            dataImageManager.getFileDataImageInstanceStateById(dataImageId)
        } catch (e: Exception) {
            FileDataImageInstanceState.emptyFileDataImageInstanceState
        }
        call.respond(result)
    }

}
