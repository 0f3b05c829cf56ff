package ai.garrovio.backend.db.common.sqlBuilder.connection

import java.sql.Connection
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DatabaseDatabaseMetadataClosure(receiver0: Any?) : FunctionReferenceImpl(
    0,
    receiver0,
    Database::class.java,
    "fetchMetaConnection",
    "fetchMetaConnection()Ljava/sql/Connection;",
    0
), () -> Connection {
    override fun invoke(): Connection = (receiver as Database).fetchMetaConnection()
}
