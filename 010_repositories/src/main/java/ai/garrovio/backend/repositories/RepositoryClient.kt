package ai.garrovio.backend.repositories

import ai.garrovio.backend.common.http.Client
import io.ktor.client.HttpClient
import kotlin.reflect.KType

/** A repository served by the sync server: the calls of [Repository] over HTTP, at the path named after [itemType]. */
abstract class RepositoryClient<ITEM>(client: HttpClient, itemType: KType) :
    Client(client, itemType),
    Repository<ITEM> {

    override suspend fun deleteAll(): Unit = callDeleteOrThrow("deleteAll")
}
