// Stands in for the S3 client settings and presigned requests of the sync server; the S3 endpoint
// setting points at this machine.
package ai.garrovio.dataSources.s3

import kotlinx.serialization.Serializable

/** Where the files of the cloud version are kept: an S3 [endpoint] and [bucket]. */
@Serializable
data class AwsS3Config(
    val endpoint: String = "http://localhost:9000",
    val bucket: String = "",
)

/** A request the sync server signed for reading or writing one file at [url], with the [headers] to send. */
@Serializable
data class S3PresignedRequest(
    val url: String,
    val headers: Map<String, List<String>> = emptyMap(),
)
