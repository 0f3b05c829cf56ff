package ai.garrovio.backend.db.common.connectors

interface ExecutionDB : Connector {
    // RDB only implementation of tables
    // Creates the tables or tries to update them
    suspend fun createTablesOrUpdate()

    // RDB only implementation of tables
    fun dropAll()
    fun manualDrop()
}
