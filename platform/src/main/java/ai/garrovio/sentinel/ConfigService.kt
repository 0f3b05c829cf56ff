/*
 * Each getter asks AppRemoteConfigSource for the request's key, falls back to the request's JSON
 * default, and throws when neither gives a value.
 */
package ai.garrovio.sentinel

import ai.garrovio.sentinel.config.ConfigRequest
import ai.garrovio.sentinel.source.AppRemoteConfigSource
import ai.garrovio.types.api.exceptions.CommonAppException
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** Remote configuration values for the front end: the remote value, else the request's default. */
class ConfigService(private val remoteConfigSource: AppRemoteConfigSource) {

    /**
     * A remote value that is not an integer falls through to the default: remote "abc" with
     * default 5 gives 5.
     */
    fun getConfigInt(request: ConfigRequest): Int =
        remoteConfigSource.getConfigString(request)?.toIntOrNull()
            ?: (request.defaultValue as? JsonPrimitive)?.intOrNull
            ?: throw noValue(request)

    /**
     * The default JsonNull has null content, so it throws here rather than returning the text
     * "null".
     */
    fun getConfigString(request: ConfigRequest): String =
        remoteConfigSource.getConfigString(request)
            ?: (request.defaultValue as? JsonPrimitive)?.contentOrNull
            ?: throw noValue(request)

    /** The value as JSON text. */
    fun getConfigJsonString(request: ConfigRequest): String =
        remoteConfigSource.getConfigString(request) ?: request.defaultValue.toString()

    private fun noValue(request: ConfigRequest) =
        CommonAppException("No value and no default for the config key ${request.key}")
}
