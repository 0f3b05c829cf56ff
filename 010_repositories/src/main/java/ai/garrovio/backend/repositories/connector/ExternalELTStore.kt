/*
 * Keeps the app's stored connectors in step with an external ELT platform reached through
 * ExternalELTManager. Most public methods first load every stored connector from
 * ConnectorsRepository, take the first one flagged as the ELT destination, query or change the
 * external side, and then create rows or write changes back. Writes of existing connectors go
 * through updateConnector, which also invalidates ConnectorProvider caches so later reads see the
 * change. setUserDestination rejects a second, different destination, and unsetUserDestination
 * refuses while any ELT connector is still stored.
 */
package ai.garrovio.backend.repositories.connector

import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.cloud.services.elt.ExternalELTManager
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.ConnectorSourceType
import ai.garrovio.types.connectors.CreateExternalConnectorPayload
import ai.garrovio.types.connectors.external.elt.ELTConnectorSettings
import ai.garrovio.types.identifiers.ConnectorId
import io.github.oshai.kotlinlogging.KotlinLogging

class ExternalELTStore(
	private val externalELTManager: ExternalELTManager,
	private val connectorsRepository: ConnectorsRepository,
	private val connectorProvider: ConnectorProvider,
) {
	private companion object {
		private val logger = KotlinLogging.logger {}
	}

	/**
	 * Uses the stored destination if one is flagged, otherwise the user's destination from the
	 * external platform, and returns null when neither exists. The returned copy carries the id
	 * assigned by the repository, since the meta built by createExternalElt does not have it yet.
	 */
	suspend fun createConnectorForElt(
		userId: String,
		payload: CreateExternalConnectorPayload
	): ConnectorMeta? {

		val appConnectors = connectorsRepository.loadAll()
		var schemaName = payload.schemaName

		val inAppDestination = appConnectors.firstOrNull { it.isExternalEltDestination }
		var destination = inAppDestination

		if (destination != null) {
			logger.info { "In app destination found, schema should be created by fivetran: $schemaName" }
			schemaName = payload.schemaName
		} else {
			logger.info { "No External ELT destination found, try to fetch from remote" }
			destination = externalELTManager.getUserDestination(userId)

		}

		if (destination == null) {
			logger.error { "No ELT destination found, can't create external ELT connector" }
			return null
		}
		// Destination exists on fivetran but not in app, create destination
		if (inAppDestination == null) {
			// Reached only when the destination came from the remote side. A stored connector with
			// the same connection is flagged rather than duplicated; only when none matches is a
			// new row created.
			destination.let { dst -> appConnectors.firstOrNull { it.compareByConnection(dst) } }
				.let {
					if (it == null) {
						logger.info { "In app destination not found, but it exists on external platform, create in app connector" }
						connectorsRepository.create(destination.externalEltDelegate.setAsExternalELTDestination())
					} else {
						logger.info { "Existing in app destination not set as external ELT destination, update it" }
						updateConnector(it.externalEltDelegate.setAsExternalELTDestination())
					}
				}
		}

		val connectorMeta = destination.externalEltDelegate.createExternalElt(
			externalConnectorId = payload.externalConnectorId,
			schemaName = schemaName,
			service = payload.service,
			externalAuthorizationUrl = payload.externalAuthorizationUrl,
			icon = payload.icon,
			userId = userId
		)
		val connectorId = connectorsRepository.create(connectorMeta)

		return connectorMeta.copy(connectorId = connectorId)
	}

	/**
	 * The stored destination, possibly null, is passed so the manager can resolve the user's
	 * connectors against it. Example: 3 remote connectors, 2 matching stored ExternalElt
	 * connectors by schema, so 1 row is created. The provider cache is reinitialized even when
	 * nothing new was saved.
	 */
	suspend fun refreshExternalConnectors(userId: String) {
		val appConnectors = connectorsRepository.loadAll()
		val destination = appConnectors.firstOrNull { it.isExternalEltDestination }
		val fivetranConnectors = externalELTManager.getUserConnectors(
			userId,
			destination
		)
		val externalEltAppConnectors = appConnectors.filter { it.sourceType == ConnectorSourceType.ExternalElt }

		val newExternalConnectors = fivetranConnectors
			.filterNot { fc ->
				externalEltAppConnectors.any { ac -> ac.compareBySchema(fc) }
			}.also {
				logger.info { "New fivetran connectors have found: size = ${it.size}" }
			}
		newExternalConnectors.forEach {
			connectorsRepository.create(it)
		}

		connectorProvider.reinitializeLocalCache()
		if (newExternalConnectors.isNotEmpty()) {
			logger.info { "New fivetran connectors has been saved" }
		}
	}

	/**
	 * Returns null if the id is not among the user's remote connectors. Sync is started before the
	 * repository is touched, so it has already begun even if the later write fails.
	 */
	suspend fun activateEltConnector(userId: String, externalConnectorId: String): ConnectorMeta? {
		val appConnectors = connectorsRepository.loadAll()
		val destination = appConnectors.firstOrNull { it.isExternalEltDestination }
		val userConnectors = externalELTManager.getUserConnectors(userId, destination)
		val externalConnector =
			userConnectors.firstOrNull { it.externalEltDelegate.externalEltConnectorId == externalConnectorId }
				?: run {
					logger.info { "Connector for activation not found in fivetran: $externalConnectorId" }
					return null
				}
		externalELTManager.startSync(userId, externalConnectorId)
		val existedValue = appConnectors
			.asSequence()
			.filter(ExternalELTStoreActivateEltConnectorInAppConnectorClosure)
			.firstOrNull { it.compareBySchema(externalConnector) }

		if (existedValue != null) {
			logger.info { "Connector for activation found in repository: $externalConnectorId, update" }

			// Keeps the stored connector's id and name, so the update replaces the existing row
			// instead of adding one.
			val connectorMeta = externalConnector.externalEltDelegate
                .setupNewELTConnectorByExisting(existedValue.connectorId, existedValue.name)

			updateConnector(connectorMeta)
			return connectorMeta
		}
		logger.info { "Connector for activation not found in repository: $externalConnectorId, create" }

		val connectorMeta = externalConnector.externalEltDelegate.activateELT()

		val connectorId = connectorsRepository.create(connectorMeta)
		return connectorMeta.copy(connectorId = connectorId)
	}

	/**
	 * Does nothing when no stored connector has this external id. Otherwise it clears the ready
	 * status, copies the paused flag from settings, and may set a single schema name.
	 */
	suspend fun setConnectorSettingsModified(
		externalConnectorId: String,
		settings: ELTConnectorSettings
	) {
		val connectorMeta =
			connectorsRepository.getByExternalConnectorId(externalConnectorId) ?: return
		logger.info { "Connector $externalConnectorId has been modified, reset ready status" }
		val connectorMeta2 = connectorMeta.externalEltDelegate
			.setStatusNotReadyAndPause(settings.paused)
			.let { addExternalSchemaNames(settings, it) }

		updateConnector(connectorMeta2)
	}

	private fun addExternalSchemaNames(
		connectorSettings: ELTConnectorSettings,
		connectorMeta: ConnectorMeta
	): ConnectorMeta {
		// singleOrNull picks a name only when exactly one schema has a non-blank nameInDatabase.
		// Example: names "a" and "" give "a"; names "a" and "b" give null and leave the meta
		// unchanged.
		val singleSchemaName = connectorSettings
			.eltConnectorSchemasConfig
			.schemas
			.values
			.singleOrNull { it.nameInDatabase.isNotBlank() }
		return if (singleSchemaName != null) {
			connectorMeta.externalEltDelegate.setSingleSchemaName(singleSchemaName.nameInDatabase)
		} else {
			connectorMeta
		}
	}

	/**
	 * Removes the connector on the external platform only; the stored row is not changed here.
	 */
	suspend fun deleteExternalEltConnector(userId: String, connectorMeta: ConnectorMeta) {
		externalELTManager.deleteConnector(
			userId,
			connectorMeta.externalEltDelegate.externalEltConnectorId
		)
	}

	/**
	 * When a stored destination exists, the call returns early if it matches the remote
	 * destination by connection and throws IllegalStateException otherwise. The remote destination
	 * is set only when it is missing or points to another connection; the result is then flagged
	 * as destination and saved.
	 */
	suspend fun setUserDestination(
		userId: String,
		connectorId: ConnectorId
	) {
		val appConnectors = connectorsRepository.loadAll()
		val inAppDestination = appConnectors.firstOrNull { it.isExternalEltDestination }

		val externalUserDestination = externalELTManager.getUserDestination(userId)

		if (inAppDestination != null) {
			if (externalUserDestination == null || !inAppDestination.compareByConnection(externalUserDestination)) {
				error("Only one ELT destination is allowed")
			} else {
				logger.info { "ELT destination is already set for this connection: ${externalUserDestination.name}" }
				return
			}
		}
		val connectorMeta = requireNotNull(connectorProvider.getConnectorMeta(connectorId)) {
			"No ConnectorMeta for set new ELT destination"
		}

		val connectorMetaWithUpdatedDestinationName =
			if (externalUserDestination == null || !externalUserDestination.compareByConnection(connectorMeta)) {
				externalELTManager.setUserDestination(userId, connectorMeta)
			} else {
				connectorMeta
			}
		val updatedConnector = connectorMetaWithUpdatedDestinationName.externalEltDelegate
			.setAsExternalELTDestination()

		updateConnector(updatedConnector)
	}

	suspend fun unsetUserDestination(
		userId: String,
		connectorId: ConnectorId
	) {
		// Fails before any remote call if the connector is unknown to the provider.
		val connectorMeta = connectorProvider.getConnectorMeta(connectorId) ?: run {
			val message = "Can't find external ELT destination in app."
			logger.error { message }
			throw IllegalStateException(message)
		}

		val appConnectors = connectorsRepository.loadAll()
		// Any stored ELT connector blocks the unset, because those connectors depend on this
		// destination.
		val hasExternalConnectors = appConnectors.any { it.isExternalEltConnector }
		if (hasExternalConnectors) {
			val message = "Can't unset external ELT user destination. It has an external ELT connectors"
			logger.error { message }
			error(message)
		}

		externalELTManager.unsetUserDestination(userId)

		val updatedConnector = connectorMeta.externalEltDelegate.setAsDatabaseDestination()

		updateConnector(updatedConnector)
	}

	/**
	 * The repository write comes first so that caches invalidated afterwards reload the new state
	 * rather than the old one.
	 */
	private suspend fun updateConnector(connectorMeta: ConnectorMeta) {
		connectorsRepository.updateConnector(connectorMeta)
		connectorProvider.invalidate(connectorMeta)
		connectorProvider.invalidateExternalCaches()
	}
}
