/*
 * Answers a request with a dbt project packed into an archive and Base64-encoded, as a suspend
 * callback bound to one routing context.
 */
package ai.garrovio.backend.api

import ai.garrovio.backend.common.tools.files.writeToArchive
import ai.garrovio.backend.export.DbtProjectFile
import ai.garrovio.backend.export.toPathItems
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

internal class FlowRoutingFlowsClosure15x1(private val context: RoutingContext) : suspend (DbtProjectFile) -> Unit {
    @OptIn(ExperimentalEncodingApi::class)
    override suspend fun invoke(file: DbtProjectFile) {

        context.call.respondText {
                // The project's path items become archive bytes, then Base64 text, so binary
                // content fits a text response.
                Base64.Default.encode(writeToArchive(file.toPathItems()))
        }
    }
}
