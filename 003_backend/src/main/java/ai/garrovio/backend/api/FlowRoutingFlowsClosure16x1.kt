/*
 * Pushes a dbt project to a GitHub repository as a patch, then answers the request with a text
 * message naming that repository.
 */
package ai.garrovio.backend.api

import ai.garrovio.backend.export.DbtProjectFile
import ai.garrovio.backend.export.GithubExporter
import ai.garrovio.backend.export.toPathItems
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal class FlowRoutingFlowsClosure16x1(private val githubExporter: GithubExporter, private val context: RoutingContext) : suspend (DbtProjectFile) -> Unit {
    override suspend fun invoke(dbtProject: DbtProjectFile) {

        // The patch goes out before the reply, so if sendPatch throws, no OK response is written.
        githubExporter.sendPatch(dbtProject.name, dbtProject.toPathItems())
        context.call.respondText("Exported to https://github.com/${githubExporter.config.repositoryName}", status = HttpStatusCode.OK)
    }
}
