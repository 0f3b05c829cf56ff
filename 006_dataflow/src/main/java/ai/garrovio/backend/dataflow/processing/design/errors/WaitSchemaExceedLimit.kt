package ai.garrovio.backend.dataflow.processing.design.errors

/** The table of a node a design run waits for did not appear within the allowed number of checks. */
class WaitSchemaExceedLimit(message: String) : Exception(message)
