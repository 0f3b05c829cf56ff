/*
 * Builds a Kodein module exposing startup-supplied paths and configuration objects as singletons;
 * only the ConnectorMeta binding computes anything, swapping in the embedded Postgres port when
 * the database is embedded.
 */
package ai.garrovio.backend.dimodules

import ai.garrovio.backend.db.common.connectors.ConnectorConfig
import ai.garrovio.backend.db.postgresql.embedded.getExistingPostgresPort
import ai.garrovio.backend.utils.ApplicationPaths
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranClientConfig
import ai.garrovio.tools.config.GarrovioConfig
import ai.garrovio.types.api.auth.AuthConfig
import ai.garrovio.types.connectors.ConnectorMeta
import kotlinx.coroutines.runBlocking
import kotlinx.io.files.Path
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.singleton
import kotlin.time.Duration.Companion.minutes

fun envModule(
	applicationPaths: ApplicationPaths,
	fivetranClientConfig: FivetranClientConfig,
	authConfig: AuthConfig,
	connectorConfig: ConnectorConfig,
	connectorMeta: ConnectorMeta,
): DI.Module {
	// With silent overrides off, rebinding the same type and tag without an explicit override
	// fails DI setup.
	return DI.Module("env", allowSilentOverride = false) {
		// These Path bindings share one type, so consumers must request them by these exact tags.
		bind<Path>("dbPath") with singleton { applicationPaths.dpDataPath }
		bind<Path>("udfsPath") with singleton { applicationPaths.udfsPath }
		bind<Path>("defaultPromptsPath") with singleton { applicationPaths.promptsPath }
		bind<Path>("exportPath") with singleton { applicationPaths.exportPath }
		bind<Path>("outputPath") with singleton { applicationPaths.outputPath }
		bind<ConnectorConfig>() with singleton { connectorConfig }
		bind<FivetranClientConfig>() with singleton { fivetranClientConfig }
		bind<GarrovioConfig>() with singleton { GarrovioConfig }
		bind<AuthConfig>() with singleton { authConfig }
		bind<ConnectorMeta>() with singleton {
			// adjust port in meta for embedded db
			if (connectorConfig.isEmbedded) {
				// An existing instance's port is reused; only if none is found does it block on
				// EnvModuleClosure, on first retrieval of this singleton.
				val port = getExistingPostgresPort()
					?: runBlocking(block = EnvModuleClosure(timeout = 1.minutes))
				connectorMeta.copy(port = port)
			} else {
				connectorMeta
			}
		}
	}
}
