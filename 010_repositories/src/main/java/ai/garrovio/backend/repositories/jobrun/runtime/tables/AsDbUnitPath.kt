/*
 * Builds the DBUnitPath for a user's system table, taking schema, catalog and table type from the
 * creation config.
 */
package ai.garrovio.backend.repositories.jobrun.runtime.tables

import ai.garrovio.backend.db.common.sqlBuilder.DBUnitPath
import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.backend.repositories.user.tables.UserTableKind

/**
 * The config's table type feeds both the generated name and the path's type.
 */
fun asDbUnitPath(
    tableCreationConfig: TableCreationConfig,
    userTableKind: UserTableKind,
    id: Int,
    owner: String
) = DBUnitPath(
    userTableKind.systemTableName(owner, id, tableCreationConfig.tableType),
    tableCreationConfig.schemaToUse,
    tableCreationConfig.catalogToUse,
    type = tableCreationConfig.tableType
)
