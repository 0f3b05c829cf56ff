/*
 * Declares the file_links table, with its columns coming from the sync-with-permissions table
 * base.
 */
package ai.garrovio.backend.repositories.datasource.filelinks.sql

import ai.garrovio.backend.repositories.sql.entities.SyncTableWithPermissions

object FileLinksTable : SyncTableWithPermissions("file_links") {
}
