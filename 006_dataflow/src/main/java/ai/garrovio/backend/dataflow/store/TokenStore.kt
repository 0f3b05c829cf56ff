/*
 * Store contract fixed to OAuth2Token, so callers need no concrete backend.
 */
package ai.garrovio.backend.dataflow.store

import ai.garrovio.sentinel.store.Store
import ai.garrovio.types.api.auth.OAuth2Token

interface TokenStore : Store<OAuth2Token>
