/*
 * Wires websocket subscriptions into Kodein DI: one shared subscription handler and one shared
 * message handler, plus a websocket server built on each lookup from those handlers and a
 * serializer.
 */
package ai.garrovio.backend.dimodules

import ai.garrovio.backend.subscriptions.GarrovioMessageHandler
import ai.garrovio.backend.subscriptions.GarrovioSubscriptionHandler
import ai.garrovio.backend.subscriptions.GarrovioWebsocketServer
import ai.garrovio.tools.lifetime.Lifetime
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.provider
import org.kodein.di.singleton

val wsSubscriptionsModule = DI.Module("wsSubscriptions") {

	bind<GarrovioSubscriptionHandler>() with singleton {
		// The handler receives a lifetime created from the bound Lifetime via createNested, not
		// the bound instance itself.
		val appLifetimeForWS: Lifetime = instance<Lifetime>().createNested()
		GarrovioSubscriptionHandler(
			lifetime = appLifetimeForWS,
			designRunManager = instance(),
			jobRunProvider = instance(),
			driveItemManager = instance(),
			migrationService = instance(),
		)
	}

	bind<GarrovioMessageHandler>() with singleton {
		GarrovioMessageHandler(instance())
	}

	// Provider builds a new server per lookup, yet every server shares the same singleton
	// handlers.
	bind<GarrovioWebsocketServer>() with provider {
		GarrovioWebsocketServer(
			garrovioSubscriptionHandler = instance(),
			garrovioMessageHandler = instance(),
			serializer = instance(),
		)
	}
}
