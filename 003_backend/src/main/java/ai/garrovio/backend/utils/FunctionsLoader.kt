/*
 * Registers every stored user function in the shared FunctionTable and then compiles it with each
 * configured connector's ExpressionCompiler under the current flow settings. Work is done one
 * function at a time, and errors are contained per function.
 */
package ai.garrovio.backend.utils

import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.repositories.user.functions.UserFunctionsRepository
import ai.garrovio.expressions.functions.FunctionTable
import ai.garrovio.types.connectors.ConnectorType
import ai.garrovio.types.graph.settings.flow.FlowSettingsManager
import io.github.oshai.kotlinlogging.KotlinLogging

class FunctionsLoader(
    private val functionTable: FunctionTable,
    private val compilers: Set<Pair<ConnectorType, ExpressionCompiler>>,
    private val flowSettingsManager: FlowSettingsManager,
    private val userFunctionsRepository: UserFunctionsRepository,
) {

    suspend fun load() {
        userFunctionsRepository.getAll().forEach { userFunctionWithBody ->
            try {
                val userFunction =
                    functionTable.getOrCreateFunction(userFunctionWithBody.body)
                // Every compiler receives the same function object, and the flow settings are
                // fetched again for each compiler call rather than once per load.
                compilers.forEach { (_, compiler) ->
                    compiler.compileUserFunction(userFunction, flowSettingsManager.flowSettings())
                }
            } catch (e: Exception) {
                logger.warn(e) {
                    "Function in the file ${userFunctionWithBody.body.signature.name} contains an error, skip"
                }
            }
        }
    }

    private companion object {
        private val logger = KotlinLogging.logger {  }
    }
}
