/*
 * Splits each "schema:item" entry on ":" and groups items by schema, so "a:x", "a:y", "b:z" give
 * a→[x,y], b→[z].
 */
package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.types.connectors.SchemaMeta

fun mapSchemas(schemas: List<String>): List<SchemaMeta> {
  return schemas.map {
    it.split(":").let {
      it[0] to it[1]
    }
  }
    .groupBy({ it.first }, { it.second })
    .map {
      SchemaMeta(
        it.key,
        it.value.toTypedArray()
      )
    }
}
