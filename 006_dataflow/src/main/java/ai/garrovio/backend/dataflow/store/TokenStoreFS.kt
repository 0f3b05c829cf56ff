/*
 * Keeps one OAuth2Token as JSON in ".token" under dbPath and inherits StoreFS's switch-off,
 * overwrite and error-logging behaviour.
 */
package ai.garrovio.backend.dataflow.store

import ai.garrovio.types.api.auth.OAuth2Token
import kotlinx.io.files.Path
import kotlinx.serialization.json.Json

class TokenStoreFS(turnedOn: Boolean, serializer: Json, dbPath: Path) :
    StoreFS<OAuth2Token>(
        turnedOn = turnedOn,
        serializer = serializer,
        entitySerializer = OAuth2Token.serializer(),
        name = "token",
        dbPath = dbPath),
    TokenStore
