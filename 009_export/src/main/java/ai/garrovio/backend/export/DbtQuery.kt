package ai.garrovio.backend.export

/**
 * One model of a dbt project: the SQL of one flow node.
 *
 * [sql] is the node's query as a job run runs it, reading the job-run tables of the nodes it depends on
 * ([dependencies]), each spelled in the SQL as its [fullTableName] and named [tableName]; [query] is the text of the
 * model file, where those tables are dbt `ref`s. [columnAlias] names each column of the node's table (physical name
 * to the name users see), in order.
 */
class DbtQuery(
    val name: String,
    val groupName: String?,
    val dependencies: List<DbtQuery>,
    val tableName: String,
    val fullTableName: String,
    val columnDeclaration: List<DbtModelColumn>,
    val columnAlias: Map<String, String>,
    val sql: String,
) {
    /** A node without a query (an editable source without rows) gives no model. */
    val isActive: Boolean get() = sql.isNotBlank()

    val dbtModel: DbtModel get() = DbtModel(name = name, description = groupName?.let { "Group $it" }.orEmpty(), columns = columnDeclaration)

    /**
     * The model: the node's query, its columns named as users see them, reading the model of each dependency under
     * the name of the job-run table it reads, with that table's column names.
     */
    val query: String
        get() {
            val reads = dependencies.distinct().joinToString(", ") { dependency ->
                val columns = dependency.columnAlias.entries.joinToString { (physical, logical) -> "${logical.quoted()} AS ${physical.quoted()}" }
                "${dependency.fullTableName} AS (SELECT $columns FROM {{ ref('${dependency.name}') }})"
            }
            val model = "SELECT * FROM ($sql) AS ${tableName.quoted()} (${columnAlias.values.joinToString { it.quoted() }})"
            return if (reads.isEmpty()) model else "WITH $reads $model"
        }

    private fun String.quoted() = "\"" + replace("\"", "\"\"") + "\""
}
