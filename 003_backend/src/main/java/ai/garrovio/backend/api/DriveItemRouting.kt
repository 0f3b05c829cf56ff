/*
 * Registers the HTTP endpoints for drive items under /api/v1/driveItem on a Ktor route. Each
 * handler decodes the request body or path values, hands the work to one of three injected
 * services, and writes the result back. DriveItemManager handles item lookup, creation, previews,
 * downloads and permissions. DriveItemVariantManager handles variant changes, and
 * DatasetSettingsManager stores settings. A lookup that returns null becomes a plain-text 404, and
 * only the delete handler turns thrown exceptions into error responses.
 */
package ai.garrovio.backend.api

import ai.garrovio.api.types.datasets.DriveItemCreateDTO
import ai.garrovio.api.types.datasets.DriveItemCreateFromDataImageDTO
import ai.garrovio.api.types.datasets.DriveItemCreateVariantDTO
import ai.garrovio.api.types.datasets.DriveItemInfo
import ai.garrovio.api.types.datasets.DriveItemDuplicateVariantDTO
import ai.garrovio.api.types.datasets.DriveItemRefreshPreviewDTO
import ai.garrovio.api.types.datasets.DriveItemReplaceSourceDTO
import ai.garrovio.api.types.datasets.DriveItemUpdateVariantDTO
import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.api.respondAsyncSource
import ai.garrovio.backend.dataflow.datamanagers.dataset.DriveItemManager
import ai.garrovio.backend.dataflow.datamanagers.dataset.DriveItemVariantManager
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.graph.settings.dataset.DatasetSettings
import ai.garrovio.types.graph.settings.dataset.DatasetSettingsManager
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.io.files.Path

/**
 * Only the download handler uses this logger, to trace each download request.
 */
private val logger = KotlinLogging.logger {}

/**
 * Takes the managers as parameters, so every handler registered here shares the same manager
 * instances across requests.
 */
public fun Route.driveItem(
    driveItemManager: DriveItemManager,
    driveItemVariantManager: DriveItemVariantManager,
    settingsManager: DatasetSettingsManager,
) {
    // Stores the decoded settings for the item and answers 200 with no body, so the client gets no
    // copy of what was saved.
    post("/api/v1/driveItem/settings/{driveItemId}") {
        val settings = call.receive<DatasetSettings>()
        settingsManager.setSettings(call.driveItemId, settings)
        call.respond(HttpStatusCode.OK)
    }

    get("/api/v1/driveItem/recent") {
        val recentDriveItems = driveItemManager.findRecentDriveItems()
        call.respond(recentDriveItems)
    }

    get("/api/v1/driveItem/preview/{driveItemId}") {
        // Unlike the plain lookup further down, this passes loadPreview = true, so the returned
        // item also carries its preview.
        val driveItem = driveItemManager.findDriveItemById(call.driveItemId, loadPreview = true)

        if (driveItem != null) {
            call.respond(driveItem)
        } else {
            call.respondText("404: file not found", status = HttpStatusCode.NotFound)
        }
    }

    get("/api/v1/driveItem/data-image/{driveItemId}") {
        val driveItemImage = driveItemManager.findDriveItemImageById(call.driveItemId)

        if (driveItemImage != null) {
            call.respond(driveItemImage)
        } else {
            call.respondText("404: file not found", status = HttpStatusCode.NotFound)
        }
    }

    get("/api/v1/driveItem/{driveItemId}") {
        val driveItem = driveItemManager.findDriveItemById(call.driveItemId)

        if (driveItem != null) {
            call.respond(driveItem)
        } else {
            call.respondText("404: file not found", status = HttpStatusCode.NotFound)
        }
    }

    get("/api/v1/driveItem") {
        // The selector maps the sort key "createdAt" or "updatedAt" to that field, and any other
        // key sorts by name.
        val unsortedFiles = driveItemManager.findAllDriveItems()
        val files = sortedRequest(call.parameters, unsortedFiles) { fileDescriptor, sortBy ->
            when (sortBy) {
                "createdAt" -> fileDescriptor.createdAt
                "updatedAt" -> fileDescriptor.updatedAt
                else -> fileDescriptor.name
            }
        }
        call.respond(files)
    }

    get("/api/v1/driveItem") {
        val files = driveItemInfos(this, driveItemManager)
        call.respond(files)
    }

    get("/api/v1/driveItem/descriptors") {
        // Builds the same sorted list as the helper below, then turns each info into a descriptor
        // through the manager, keeping the sorted order.
        val files = driveItemInfos(this, driveItemManager).map {
            driveItemManager.driveItemDescriptor(it)
        }
        call.respond(files)
    }

    delete("/api/v1/driveItem/{driveItemId}") {
        val driveItemId = call.driveItemId

        // This is the only handler that catches exceptions, so a failed delete returns its message
        // as the body rather than propagating.
        try {
            driveItemManager.deleteDriveItem(driveItemId)

            call.respond(driveItemId)
        } catch (e: BackendException) {
            // The error code of a BackendException becomes the status, so an errorCode of 404 is
            // sent as Not Found.
            call.response.status(HttpStatusCode.fromValue(e.errorCode))
            call.respond(e.localizedMessage)
        } catch (e: Exception) {
            // Any other failure is reported as 500 with the exception message.
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond(e.localizedMessage)
        }
    }

    post("/api/v1/driveItem/create") {
        val dto = call.receive<DriveItemCreateFromDataImageDTO>()
        // Only the id of the new item is returned, not the whole item.
        val fileId = driveItemManager.createDriveItem(dto.dataImageId, dto.name).id
        call.respond(fileId)
    }

    post("/api/v1/driveItem/create-if-not-exists") {
        val dto = call.receive<DriveItemCreateDTO>()
        val fileId = driveItemManager.createDriveItemIfNotExists(dto).id
        call.respond(fileId)
    }

    post("/api/v1/driveItem/sample-warning-notified/{driveItemId}") {
        // The request body is a single Boolean, passed through as the notified flag.
        val notifiedAboutFileSize = call.receive<Boolean>()
        driveItemManager.sampleWarningNotified(call.driveItemId, notifiedAboutFileSize)

        call.respond(HttpStatusCode.OK)
    }

    post("/api/v1/driveItem/replace-source") {
        val dto = call.receive<DriveItemReplaceSourceDTO>()
        // A null result means no matching item, which becomes the same 404 text that the lookups
        // use.
        val driveItemTableData = driveItemManager.replaceFileContent(dto)

        if (driveItemTableData != null) {
            call.respond(driveItemTableData)
        } else {
            call.respondText("404: file not found", status = HttpStatusCode.NotFound)
        }
    }

    post("/api/v1/driveItem/create-preview") {
        // The body is read as a raw string and treated as a file path.
        val filePath = call.receive<String>()
        val driveItemPreview = driveItemManager.createPreview(filePath)

        call.respond(driveItemPreview)
    }

    post("/api/v1/driveItem/refresh-preview") {
        val dto = call.receive<DriveItemRefreshPreviewDTO>()
        val driveItemPreview = driveItemManager.refreshPreview(dto.dataImageId, dto.fileFormat)

        call.respond(driveItemPreview)
    }

    get("/api/v1/driveItem/download/{driveItemId}") {
        val driveItemLog = "DriveItem(id=${call.driveItemId})"
        logger.info { "Start download $driveItemLog" }

        // A missing link gives 404 before any header is set or any file is opened.
        val fileLink = driveItemManager.findDriveItemLinkById(call.driveItemId)
        if (fileLink != null) {
            val filePath = fileLink.filePath
            logger.info { "File link is present $driveItemLog: $filePath" }

            // The content type is derived from the link's file path. It is set before the body is
            // streamed because headers cannot change once the response has started.
            val contentType = Path(filePath).contentType
            call.response.header("Content-Type", contentType.toString())

            val source = driveItemManager.downloadFile(fileLink)

            respondAsyncSource(source)
        } else {
            call.respondText("404: file not found", status = HttpStatusCode.NotFound)
        }
    }

    // This route is keyed by data image id rather than drive item id, and it echoes that id back
    // on success.
    delete("/api/v1/driveItem/delete-preview/{dataImageId}") {
        val dataImageId = call.dataImageId

        driveItemManager.dropSourcePreview(dataImageId)

        call.respond(dataImageId)
    }

    get("/api/v1/driveItem/permissions/{driveItemId}") {
        // A null permission set is answered with a 404 whose text names permissions rather than
        // the file.
        val uiPermissions = driveItemManager.getUiPermissions(call.driveItemId)

        if (uiPermissions != null) {
            call.respond(uiPermissions)
        } else {
            call.respondText("404: permissions not found", status = HttpStatusCode.NotFound)
        }
    }

    post("/api/v1/driveItem/permissions/{driveItemId}") {
        val permissions = call.receive<PermissionsDelta>()
        // The body is a delta applied by the manager, and the response holds the resulting UI
        // permissions.
        val uiPermissions = driveItemManager.updatePermissions(call.driveItemId, permissions)

        call.respond(uiPermissions)
    }

    post("/api/v1/driveItem/variant/switch/{driveItemId}/{variantId}") {
        // Each variant route returns the drive item as updated by the variant manager, so the
        // client can replace its copy in one step.
        val updatedDriveItem = driveItemVariantManager.setDriveItemCurrentVariant(call.driveItemId, call.variantId)

        call.respond(updatedDriveItem)
    }

    post("/api/v1/driveItem/variant/create") {
        val dto = call.receive<DriveItemCreateVariantDTO>()
        val updatedDriveItem = driveItemVariantManager.createDriveItemVariant(dto)

        call.respond(updatedDriveItem)
    }

    post("/api/v1/driveItem/variant/duplicate") {
        val dto = call.receive<DriveItemDuplicateVariantDTO>()
        val updatedDriveItem = driveItemVariantManager.duplicateDriveItemVariant(dto)

        call.respond(updatedDriveItem)
    }

    post("/api/v1/driveItem/variant/update") {
        val dto = call.receive<DriveItemUpdateVariantDTO>()
        val updatedDriveItem = driveItemVariantManager.updateDriveItemVariant(dto)

        call.respond(updatedDriveItem)
    }

    delete("/api/v1/driveItem/variant/delete/{driveItemId}/{variantId}") {
        val updatedDriveItem =
            driveItemVariantManager.deleteDriveItemVariant(call.driveItemId, call.variantId)

        call.respond(updatedDriveItem)
    }
}

/**
 * Loads every drive item and sorts it using the request's query parameters from the given routing
 * context. The selector sends "createdAt" and "updatedAt" to those fields and any other key to
 * name. The descriptors route reuses this helper, so both lists stay sorted the same way.
 */
private suspend fun driveItemInfos(
    context: RoutingContext,
    driveItemManager: DriveItemManager
): List<DriveItemInfo> {
    val unsortedFiles = driveItemManager.findAllDriveItems()
    return sortedRequest(context.call.parameters, unsortedFiles) { fileDescriptor, sortBy ->
        when (sortBy) {
            "createdAt" -> fileDescriptor.createdAt
            "updatedAt" -> fileDescriptor.updatedAt
            else -> fileDescriptor.name
        }
    }
}
