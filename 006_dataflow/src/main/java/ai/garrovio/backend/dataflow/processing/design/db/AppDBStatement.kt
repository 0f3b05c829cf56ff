/*
 * Declares a statement that renders SQL for a given database and exposes a column-size error flag.
 */
package ai.garrovio.backend.dataflow.processing.design.db

import ai.garrovio.backend.db.common.sqlBuilder.connection.Database

interface AppDBStatement {
     fun toSql(executionDB: Database): String
    val columnsSizeError : Boolean
}
