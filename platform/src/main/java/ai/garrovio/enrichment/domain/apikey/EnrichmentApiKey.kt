package ai.garrovio.enrichment.domain.apikey

import ai.garrovio.enrichment.domain.credits.ApiCreditsConfig
import ai.garrovio.types.api.Info
import ai.garrovio.types.api.auth.InfoWithPermissions
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.api.auth.Role
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.EnrichmentProviderId
import kotlinx.serialization.Serializable

/**
 * A key of a third-party enrichment API ([enrichmentProviderId]); [isDefault] when it is the one its
 * provider's calls use unless told otherwise. A key bought through the paygate carries the credits its
 * calls cost ([paidConfig]).
 */
@Serializable
data class EnrichmentApiKey(
    override val id: EnrichmentApiKeyId,
    val name: String,
    val key: String,
    val enrichmentProviderId: EnrichmentProviderId,
    val isDefault: Boolean = false,
    override val permissions: Permissions? = null,
    val paidConfig: ApiCreditsConfig? = null,
) : InfoWithPermissions<EnrichmentApiKeyId> {

    /** Whether the key was bought through the paygate. */
    val paid: Boolean get() = id.isPaid()

    override fun withId(id: Int): EnrichmentApiKey = copy(id = EnrichmentApiKeyId(id))

    companion object {
        /** Stands for no key. */
        val empty = EnrichmentApiKey(EnrichmentApiKeyId(0), "", "", EnrichmentProviderId(""))
    }
}

/** The key that calls of the provider [enrichmentProviderId] use by default. */
@Serializable
data class EnrichmentApiKeyDefaultEntity(
    override val id: Int,
    val enrichmentProviderId: EnrichmentProviderId,
    val enrichmentApiKeyId: EnrichmentApiKeyId,
) : Info<Int> {
    override fun withId(id: Int): EnrichmentApiKeyDefaultEntity = copy(id = id)
}

@Serializable
data class CreateEnrichmentApiKeyDTO(
    val providerId: EnrichmentProviderId,
    val name: String,
    val key: String,
    val makeItDefault: Boolean,
)

@Serializable
data class UpdateEnrichmentApiKeyDTO(
    val id: EnrichmentApiKeyId,
    val name: String,
    val key: String,
    val makeItDefault: Boolean,
)

@Serializable
data class MakeDefaultEnrichmentApiKeyDTO(
    val enrichmentProviderId: EnrichmentProviderId,
    val enrichmentApiKeyId: EnrichmentApiKeyId,
)

/** The key a node calls its enrichment API with, by [id], with its [name] as shown. */
@Serializable
data class EnrichmentApiKeyDescriptor(
    val id: EnrichmentApiKeyId,
    val name: String,
)

/**
 * A key as the key settings list it: whether it is its provider's [default], the credits a paid key's
 * calls cost, who owns it ([uiAccessRole]) and the members it is shared with.
 */
@Serializable
data class EnrichmentApiKeyMeta(
    val id: EnrichmentApiKeyId,
    val name: String,
    val key: String,
    val enrichmentProviderId: EnrichmentProviderId,
    val default: Boolean,
    val paidConfig: ApiCreditsConfig?,
    val uiAccessRole: Role?,
    val sharedMembers: Set<String>,
)

/** A provider that has keys: [keysCount] of them. */
@Serializable
data class EnrichmentApiKeyProvider(
    val id: EnrichmentProviderId,
    val name: String,
    val keysCount: Int,
)
