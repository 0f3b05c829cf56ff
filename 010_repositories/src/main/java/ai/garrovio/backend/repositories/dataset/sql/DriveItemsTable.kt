/*
 * Declares the drive_items table on top of SyncTableWithPermissions, adding a data image id, an
 * optional file link and an update time.
 */
package ai.garrovio.backend.repositories.dataset.sql

import ai.garrovio.backend.repositories.datasource.filelinks.sql.FileLinksTable
import ai.garrovio.backend.repositories.sql.entities.SyncTableWithPermissions
import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.dao.id.EntityID
import org.jetbrains.exposed.v1.javatime.datetime
import java.time.LocalDateTime

object DriveItemsTable : SyncTableWithPermissions("drive_items") {
  /**
   * Unique index: no two rows share a data image id.
   */
  var dataImageId: Column<Int> = integer("data_image_id").uniqueIndex()

  /**
   * Nullable, indexed foreign key into FileLinksTable.
   */
  var fileLinkId: Column<EntityID<Int>?> = reference("file_link_id", FileLinksTable).nullable().index()

  val updatedAt: Column<LocalDateTime> = datetime("updated_at")
}
