package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.types.connectors.DatabaseMeta

/** The databases of the server that take connections, templates left out; read-only where the user may not create schemas. */
internal fun Transaction.databasesMeta(): List<DatabaseMeta> = connection.prepareStatement(
    """
    SELECT datname, NOT has_database_privilege(datname, 'CREATE') AS read_only
    FROM pg_catalog.pg_database
    WHERE NOT datistemplate AND datallowconn
    ORDER BY datname
    """.trimIndent(),
    false,
).use { statement ->
    statement.executeQuery().use { set ->
        generateSequence { if (set.next()) DatabaseMeta(set.getString("datname"), set.getBoolean("read_only")) else null }.toList()
    }
}

/** `database:schema` for each schema of the connection's database that meets all [conditions] on `information_schema.schemata`. */
internal fun Transaction.schemasMeta(conditions: List<String>): List<String> = connection.prepareStatement(
    "SELECT schemata.catalog_name, schemata.schema_name FROM information_schema.schemata WHERE " +
        conditions.joinToString(" AND ") + " ORDER BY schemata.schema_name",
    false,
).use { statement ->
    statement.executeQuery().use { set ->
        generateSequence { if (set.next()) set.getString("catalog_name") + ":" + set.getString("schema_name") else null }.toList()
    }
}
