/*
 * Binds the prompt repository to the SQL table named "prompt".
 */
package ai.garrovio.backend.repositories.gpt.prompts.sql

import ai.garrovio.backend.repositories.sql.entities.SyncTableWithPermissions

object PromptsTable : SyncTableWithPermissions(tableName = "prompt")
