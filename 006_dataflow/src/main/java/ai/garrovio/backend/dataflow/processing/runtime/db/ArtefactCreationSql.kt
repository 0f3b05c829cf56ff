package ai.garrovio.backend.dataflow.processing.runtime.db

import ai.garrovio.backend.dataflow.processing.runtime.SQLRuntimeItem

data class ArtefactCreationSql (
        val creationSQL: List<SQLRuntimeItem>,
        val inserts: List<SQLRuntimeItem>,
        val dropSQL: List<String>
    )
