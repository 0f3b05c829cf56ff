package ai.garrovio.types.api

import io.ktor.http.ContentType

/** The body format of the requests sent to the sync server. */
val commonSyncServerContentType: ContentType = ContentType.Application.Cbor
