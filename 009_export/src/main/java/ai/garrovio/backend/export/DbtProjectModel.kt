package ai.garrovio.backend.export

import kotlinx.serialization.Serializable

/** How dbt builds one model of the project (`models:` of `dbt_project.yml`), and its staging copy. */
@Serializable
data class DbtProjectModel(
    val materialized: DbtMaterialized,
    val staging: DbtModelStaging,
)
