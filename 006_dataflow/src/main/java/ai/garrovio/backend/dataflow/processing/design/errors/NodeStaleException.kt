package ai.garrovio.backend.dataflow.processing.design.errors

/** The node cannot be computed now (a source it reads is missing); it is shown stale instead of failed. */
class NodeStaleException(message: String) : Exception(message)
