/*
 * Postpones building an error message naming the method and URI until the closure is invoked.
 */
package ai.garrovio.backend.dataflow.datasource.fileparser

class FileParserClientClosure8(
    private val method: String,
    private val apiUri: String
) : () -> Any {
        override fun invoke(): Any = "Error while calling a sync server: $method $apiUri"
}
