package ai.garrovio.backend.db.common.sqlBuilder.connection

import ai.garrovio.backend.db.common.sqlBuilder.QueryConstantsMeta
import java.sql.DatabaseMetaData

/**
 * Quotes identifiers the way the database does. [metadataRequest] reads a text from the database metadata
 * (the identifier quote string).
 */
class IdentifierManager(private val metadataRequest: ((DatabaseMetaData) -> String) -> String) {
    val quoteString: String by lazy {
        metadataRequest { it.identifierQuoteString }.trim().ifEmpty { "\"" }
    }

    val queryConstantsMeta: QueryConstantsMeta = QueryConstantsMeta(this)

    /** [identity] quoted, quotes inside doubled. */
    fun quote(identity: String): String =
        quoteString + identity.replace(quoteString, quoteString + quoteString) + quoteString

    private fun isQuoted(token: String): Boolean =
        token.length >= 2 * quoteString.length && token.startsWith(quoteString) && token.endsWith(quoteString)

    /** [token] quoted, unless it already is. */
    fun quoteTokenIfPossible(token: String): String = if (isQuoted(token)) token else quote(token)

    /** Each dot-separated part of [identity] quoted: `schema.table` becomes `"schema"."table"`. */
    fun quoteIfPossible(identity: String): String = identity.split('.').joinToString(".") { quoteTokenIfPossible(it) }

    /** [token] quoted only when it is not a plain lower-case identifier. */
    fun quoteTokenIfNecessary(token: String): String = if (plainIdentifier.matches(token)) token else quoteTokenIfPossible(token)

    private companion object {
        val plainIdentifier = Regex("[a-z_][a-z0-9_]*")
    }
}
