package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.sqlBuilder.connection.Database

class TableReference(delegate: Table, referenceName: String) : Alias(delegate, referenceName) {
    val id: Column? = columns.firstOrNull { it.columnType.isAutoInc }

    override fun pathWithCaseUnchanged(db: Database): String = db.identifierManager.quoteTokenIfPossible(alias)
}
