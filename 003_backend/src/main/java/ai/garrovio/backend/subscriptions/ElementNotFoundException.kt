package ai.garrovio.backend.subscriptions

/** The element a websocket subscription asks for (a flow, a node, a job run) does not exist. */
class ElementNotFoundException(message: String) : Exception(message)
