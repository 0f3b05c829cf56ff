/*
 * Provides one shared coroutine dispatcher backed by a fixed pool of websocket threads.
 */
@file:JvmName("GarrovioWebsocketServerKt")

package ai.garrovio.backend.subscriptions

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.newFixedThreadPoolContext

@OptIn(DelicateCoroutinesApi::class)
internal val wsExecutor: ExecutorCoroutineDispatcher = newFixedThreadPoolContext(MAX_WEBSOCKET_THREADS, "AppWSExecutor")

/**
 * A const value is inlined, so wsExecutor can use it despite being declared above it.
 */
private const val MAX_WEBSOCKET_THREADS = 5
