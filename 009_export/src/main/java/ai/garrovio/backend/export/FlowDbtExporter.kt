package ai.garrovio.backend.export

import ai.garrovio.backend.common.tools.files.OSFileContent
import ai.garrovio.backend.common.tools.files.OSFolderContent
import ai.garrovio.backend.common.tools.files.OSPathItem

fun DbtProjectFile.toPathItems(): List<OSPathItem> {
    return ArrayList<OSPathItem>().apply {
        add(OSFolderContent("seeds", emptyList()))
        add(OSFolderContent("snapshots", emptyList()))
        add(
            OSFileContent(
                "dbt_project.yml",
                ProjectSerializer.yamlRootSerializer.encodeToString(DbtProjectFile.serializer(), this@toPathItems)
            )
        )
        for (schema in schemas) {
            add(OSFolderContent(schema.name, schema.toPathItems()))
        }
    }
}

private fun DbtSchema.toPathItems(): List<OSPathItem> {
    return ArrayList<OSPathItem>().apply {
        add(
            OSFileContent(
                "schema.yml",
                ProjectSerializer.yamlSerializer.encodeToString(DbtSchema.serializer(), this@toPathItems)
            )
        )
        val activeQueries = queries.filter { it.isActive }
        for (query in activeQueries) {
            add(OSFileContent("${query.name}.sql", query.query))
        }
        for (child in children) {
            add(OSFolderContent(child.name, child.toPathItems()))
        }
    }
}

// Replaces every character that is not a letter, digit or underscore with '_'
internal fun String.toSqlName(): String {
    val nameSymbols = this.map { if (it.isLetterOrDigit() || it == '_') it else '_' }.toCharArray()
    return "Mod_${String(nameSymbols)}"
}
