/*
 * Builds quoted SQL aliases through the IdentifierManager. The fixed aliases are quoted once, on
 * first use, while dictionary aliases are built from an id on every call.
 */
package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.sqlBuilder.connection.IdentifierManager

data class QueryConstantsMeta(private val identifierManager: IdentifierManager) {

    val statusAlias by lazy { identifierManager.quote("STATUS") }

    val outputAlias by lazy { identifierManager.quote("OUTPUT") }

    val valuesStatementAlias by lazy { identifierManager.quote("VALUES_STATEMENT") }

    fun dictionaryAlias(id: String) = identifierManager.quote("DICTIONARY_$id")

    /**
     * Joins the quoted dictionary alias and the output alias with a dot, giving a qualified
     * reference.
     */
    fun dictionaryOutputAlias(id: String) = "${dictionaryAlias(id)}.${outputAlias}"

    fun dictionaryStatusAlias(id: String) = "${dictionaryAlias(id)}.${statusAlias}"
}
