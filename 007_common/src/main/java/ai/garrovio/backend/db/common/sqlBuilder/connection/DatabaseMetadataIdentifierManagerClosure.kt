package ai.garrovio.backend.db.common.sqlBuilder.connection

import java.sql.DatabaseMetaData

// Bound form of DatabaseMetadata.safeMetadataRequest: on an I/O error the connection is reopened and the request retried once.
internal class DatabaseMetadataIdentifierManagerClosure(private val owner: DatabaseMetadata) :
    ((DatabaseMetaData) -> String) -> String {
    override fun invoke(request: (DatabaseMetaData) -> String): String =
        try {
            request(owner.metadata)
        } catch (e: Throwable) {
            if (owner.db.dialect.isIOException(e)) {
                owner.reopenConnection(e.localizedMessage)
                request(owner.metadata)
            } else {
                DatabaseMetadata.logger.catching(e)
                throw e
            }
        }
}
