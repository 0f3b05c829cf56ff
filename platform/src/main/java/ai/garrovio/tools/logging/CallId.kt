package ai.garrovio.tools.logging

import java.util.UUID

/** A new id for an incoming call when the client sent none. */
fun generateCallId(): String = UUID.randomUUID().toString()
