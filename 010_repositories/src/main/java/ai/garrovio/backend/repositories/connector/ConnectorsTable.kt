/*
 * Binds the connectors table to the name connector_meta as a SyncTableWithPermissions singleton.
 */
package ai.garrovio.backend.repositories.connector

import ai.garrovio.backend.repositories.sql.entities.SyncTableWithPermissions

object ConnectorsTable: SyncTableWithPermissions("connector_meta")
