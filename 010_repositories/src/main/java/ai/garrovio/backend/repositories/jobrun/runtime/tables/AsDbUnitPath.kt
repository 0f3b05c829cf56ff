package ai.garrovio.backend.repositories.jobrun.runtime.tables

import ai.garrovio.backend.db.common.sqlBuilder.DBUnitPath
import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.backend.repositories.user.tables.UserTableKind

fun asDbUnitPath(
    tableCreationConfig: TableCreationConfig,
    userTableKind: UserTableKind,
    id: Int,
    owner: String
) = DBUnitPath(
    tableName = userTableKind.systemTableName(owner, id, tableCreationConfig.tableType),
    schema = tableCreationConfig.schemaToUse,
    catalog = tableCreationConfig.catalogToUse,
    tableType = tableCreationConfig.tableType
)
