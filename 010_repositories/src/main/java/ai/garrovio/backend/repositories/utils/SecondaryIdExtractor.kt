package ai.garrovio.backend.repositories.utils

import ai.garrovio.backend.repositories.RepositoryFS
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import kotlinx.io.asInputStream
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

val jsonFactory = JsonFactory()

/**
 * Streams a file and extracts the inner `primaryId` values of the entries
 * found under the `primaryId` and `secondaryId` keys, stopping as soon as
 * both are found (each stays null if its key is absent).
 *
 * @param path                the file to scan
 * @param secondaryId         secondary Id
 * @param primaryId           primary Id
 */
fun extractIds(path: Path, secondaryId: String, primaryId: String = "id"): Pair<Int?, Int?> {
    SystemFileSystem.source(path).use { source ->
        source.buffered().use { buffer ->
            buffer.asInputStream().use { input ->
                jsonFactory.createParser(input).use { parser ->
                    var id: Int? = null
                    var flowId: Int? = null

                    while (parser.nextToken() != null) {
                        val name = parser.currentName()
                        // Keys match at any nesting depth, so the first matching key anywhere in
                        // the file wins. currentName() still reports the key while on its value
                        // token, so the null check stops the value being read twice.
                        if (name == primaryId) {
                            if (id == null) {
                                parser.nextToken()  // js value
                                id = readId(parser, primaryId)
                            }
                        } else if (name == secondaryId && flowId == null) {
                            parser.nextToken()  // js value
                            // The secondary entry's id is taken from the same primaryId key inside
                            // it, or used directly when it is a bare number.
                            flowId = readId(parser, primaryId)
                        }

                        // Early exit once we have both
                        if (id != null && flowId != null) break
                    }
                    return id to flowId
                }
            }
        }
    }
}

/** An id written as a number, or as an object holding it under [primaryId]. */
private fun readId(parser: JsonParser, primaryId: String): Int? =
    if (parser.currentToken == JsonToken.VALUE_NUMBER_INT) parser.intValue
    else if (parser.currentToken == JsonToken.START_OBJECT) readInnerId(parser, primaryId) else null

/**
 * Continues streaming the current object and returns the int value of its
 * `primaryId` field, or null once the end of the object is reached.
 */
private fun readInnerId(parser: JsonParser, primaryId: String): Int? {
    try {
        while (parser.nextToken() != null) {
            // Stops at this object's end, so the outer scan resumes after it.
            if (parser.currentToken.isStructEnd) break  // end of object
            // Nested objects and arrays are skipped, so only direct fields of this object count.
            if (parser.currentToken.isStructStart) { parser.skipChildren(); continue }

            if (parser.currentName() == primaryId) {
                parser.nextToken()
                return parser.intValue
            }
        }
    } catch (ex: JsonParseException) {
        RepositoryFS.logger.error(ex) { "Can't read id for GraphMemoryRepositoryFS" }
    }
    return null
}
