/*
 * Holds a method, URI and duration, and builds one text line from them only when the closure is
 * invoked.
 */
package ai.garrovio.backend.dataflow.datasource.fileparser

import kotlin.time.Duration

class FileParserClientClosure6(
    private val duration: Duration,
    private val method: String,
    private val apiUri: String
) : () -> Any {
        override fun invoke(): Any = "$method $apiUri during: $duration"
}
