// Stands in for io.ktor:ktor-serialization-kotlinx-protobuf-jvm (not served here): the `protobuf(...)`
// registration of ContentNegotiation, on the served KotlinxSerializationConverter.
package io.ktor.serialization.kotlinx.protobuf

import io.ktor.http.ContentType
import io.ktor.serialization.Configuration
import io.ktor.serialization.kotlinx.KotlinxSerializationConverter
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.protobuf.ProtoBuf

/** Reads and writes [contentType] bodies as Protocol Buffers with [protobuf]. */
@OptIn(ExperimentalSerializationApi::class)
fun Configuration.protobuf(
    protobuf: ProtoBuf = ProtoBuf,
    contentType: ContentType = ContentType.Application.ProtoBuf,
) {
    register(contentType, KotlinxSerializationConverter(protobuf))
}
