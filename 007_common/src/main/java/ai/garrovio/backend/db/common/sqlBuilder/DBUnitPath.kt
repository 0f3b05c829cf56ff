/*
 * Names a table-like object by a required name plus optional schema and catalog, and renders that
 * path dotted, either raw or quoted per part for a given database.
 */
package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.core.graph.introspection.kind.enums.TableType

import kotlinx.serialization.Serializable

@Serializable
data class DBUnitPath(
    val name: String,
    private val _schema: String? = null,
    private val _catalog: String? = null,
    val type: TableType,
) {
    init {
        // An empty name fails construction with IllegalArgumentException.
        require(name.isNotEmpty())
    }

    // Empty schema or catalog names count as absent
    val schema: String? = _schema.takeIf{ !it.isNullOrEmpty() }
    val catalog: String? = _catalog.takeIf{ !it.isNullOrEmpty() }
    /**
     * Ordered outermost first: catalog c, schema s and name t give c.s.t, and absent parts are
     * dropped.
     */
    val elements: List<String> = listOfNotNull(catalog, schema, name)
    val fullPath: String = elements.joinToString(separator = ".")

    fun quotedPath(db: Database): String {
        return elements.joinToString(separator = ".") { db.identifierManager.quoteTokenIfPossible(it) }
    }
    fun quotedName(db: Database): String {
        return db.identifierManager.quoteTokenIfPossible(name)
    }
}
