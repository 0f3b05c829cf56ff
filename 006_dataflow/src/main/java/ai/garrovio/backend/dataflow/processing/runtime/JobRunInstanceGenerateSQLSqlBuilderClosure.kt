/*
 * Function object that returns the sql string held by a given SQLRuntimeItem.
 */
package ai.garrovio.backend.dataflow.processing.runtime

internal object JobRunInstanceGenerateSQLSqlBuilderClosure : (SQLRuntimeItem) -> String {
    override fun invoke(p1: SQLRuntimeItem): String {
        return p1.sql
    }
}
