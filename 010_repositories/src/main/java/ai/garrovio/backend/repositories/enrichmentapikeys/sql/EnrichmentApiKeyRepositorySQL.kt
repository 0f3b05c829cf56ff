/*
 * Stores enrichment API keys through a generic permission-aware SQL repository and tracks, in a
 * separate default table, which key each user prefers for each enrichment provider. Key rows are
 * written by the parent repository, and every path that creates or updates a key then calls
 * setAsDefault, which looks up the user's default row for that key's provider and inserts or
 * replaces it. The isDefault flag on returned keys is worked out from the default table at call
 * time rather than read back from the key row. Deleting keys also removes the default rows that
 * point at them.
 */
package ai.garrovio.backend.repositories.enrichmentapikeys.sql

import ai.garrovio.backend.db.common.utils.readOnlyTransaction
import ai.garrovio.backend.repositories.withWritingPermission
import ai.garrovio.backend.repositories.sql.RepositorySqlWithPermissions
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKey
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.EnrichmentProviderId
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.statements.InsertStatement
import org.jetbrains.exposed.v1.core.statements.UpdateBuilder
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.deleteAll
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.jetbrains.exposed.v1.jdbc.update

class EnrichmentApiKeyRepositorySQL(db: Database, serializer: Json): RepositorySqlWithPermissions<EnrichmentApiKeyId, EnrichmentApiKey, EnrichmentApiKeyTable>(db, EnrichmentApiKeyTable, serializer, EnrichmentApiKey.serializer()) {
    /**
     * Clears the keys through the parent first, then wipes every default row so none is left
     * pointing at a removed key.
     */
    override suspend fun deleteAll() {
        super.deleteAll()
        transaction(db) {
            EnrichmentApiKeyDefaultTable.deleteAll()
        }
    }

    fun create(name: String, key: String, enrichmentId: EnrichmentProviderId, userId: String): Result<EnrichmentApiKey> {
        return Result.success(super.create { id ->
            val key = EnrichmentApiKey(
                id = EnrichmentApiKeyId(id),
                name = name,
                key = key,
                enrichmentProviderId = enrichmentId,
                permissions = Permissions.create(userId)
            )
            // With doUpdateOnExists false, only a user with no default for this provider gets one:
            // with no row this inserts and returns true; with an existing row it returns false and
            // the earlier default stays.
            val isDefault = setAsDefault(key, userId, doUpdateOnExists = false)
            key.copy(isDefault = isDefault)
        })
    }
    override fun delete(id: EnrichmentApiKeyId, principals: Set<String>): Result<EnrichmentApiKey> {
        val item = super.delete(id, principals)
        // Default rows are removed only after the parent delete succeeds, and the filter is on the
        // key id alone, so every user's default for that key goes. On failure the parent's
        // exception is passed on unchanged.
        return if(item.isSuccess){
            val item = item.getOrThrow()
            transaction(db) {
                EnrichmentApiKeyDefaultTable.deleteWhere { EnrichmentApiKeyDefaultTable.enrichmentApiKeyId eq item.id.id }
            }
            Result.success(item)
        }
        else Result.failure(item.exceptionOrNull()!!)
    }
    /**
     * Returns the user's default key ids across all providers, or an empty list when the user has
     * none.
     */
    fun getDefaults(userId: String): List<EnrichmentApiKeyId> {
        return readOnlyTransaction(db) {
            EnrichmentApiKeyDefaultTable.selectAll()
                .where { EnrichmentApiKeyDefaultTable.userId eq userId }
                .map { row ->
                     EnrichmentApiKeyId(row[EnrichmentApiKeyDefaultTable.enrichmentApiKeyId])
                }
        }
    }
    private fun getNewDefault(userId: String, enrichmentApiKeys: List<EnrichmentApiKey>): EnrichmentApiKey {
        // An empty list makes no database write and yields EnrichmentApiKey.empty. Otherwise the
        // first key replaces any existing default for its provider.
        val newDefault = enrichmentApiKeys.firstOrNull()
        if (newDefault != null) {
            setAsDefault(newDefault, userId, doUpdateOnExists = true)
            return newDefault
        }
        else return EnrichmentApiKey.empty
    }
    fun getAllKeys(userId: String, principals: Set<String>): List<EnrichmentApiKey> {
        val keys = super.getAll(principals)
        val defaults = getDefaults(userId)
        // Membership decides the flag per key: with defaults [3] and visible keys 3 and 5, key 3
        // gets true and key 5 gets false.
        return keys.map { it.copy(isDefault = defaults.contains(it.id)) }
    }
    fun getDefaultEnrichmentApiKeyIds(userId: String): List<EnrichmentApiKeyId> {
        return getDefaults(userId)
    }
    public override fun createItem(item: EnrichmentApiKey, userId: String): EnrichmentApiKey {
        val key =  super.createItem(item, userId)
        // Uses the same rule as the first create: the key becomes the default only if the user has
        // none yet for its provider.
        val isDefault = setAsDefault(key, userId, doUpdateOnExists = false)
        return key.copy(isDefault = isDefault)
    }
    /**
     * Converts the typed id into the Int the parent repository uses as its key.
     */
    override fun EnrichmentApiKeyId.toInteger(): Int = id
    override fun fill(stmt: UpdateBuilder<*>, item: EnrichmentApiKey) {
        super.fill(stmt, item)
        // Adds the provider column on top of whatever the parent writes.
        stmt[table.enrichmentProviderId] = item.enrichmentProviderId.id
    }
    override fun withPermissions(item: EnrichmentApiKey, permissions: Permissions): EnrichmentApiKey {
        return item.copy(permissions = permissions)
    }
    fun create(enrichmentProviderId: EnrichmentProviderId, name: String, key: String, makeItDefault: Boolean, userId: String): Result<EnrichmentApiKey> {
        val item = super.create(userId) { x ->
            EnrichmentApiKey(
                id = EnrichmentApiKeyId(x),
                name = name,
                key = key,
                enrichmentProviderId = enrichmentProviderId,
                isDefault = makeItDefault,
                permissions = Permissions.create(userId)
            )
        }
        // makeItDefault true always makes this key the default, replacing any existing one; false
        // only sets it when the user had none. The returned flag reports the outcome, overriding
        // the isDefault value set in the constructor.
        val isDefault = setAsDefault(item, userId, doUpdateOnExists = makeItDefault)
        return Result.success(item.copy(isDefault = isDefault))
    }
    fun createItems(items: List<EnrichmentApiKey>, userId: String): Map<EnrichmentApiKeyId, EnrichmentApiKeyId> {
        // Runs every insert in one transaction and maps each incoming id to the newly allocated
        // one. No default rows are written here. If incoming ids repeat, associate keeps only the
        // last mapping.
        return transaction(db) {
            items.associate { item ->
                val id = super.create(userId) { item.withId(it) }.id
                return@associate item.id to id
            }
        }
    }
    suspend fun update(id: EnrichmentApiKeyId, name: String, key: String, makeItDefault: Boolean, userId: String, principals: Set<String>): Result<EnrichmentApiKey> {
        // Fails unless the caller's principals grant write permission on the stored key. Only name
        // and key change; the provider and permissions are kept.
        val item = get(id).withWritingPermission(principals)
        if (item.isSuccess) {
            val item = item.getOrThrow().copy(
                name = name,
                key = key
            )
            super.update(id.id, item)
            // With makeItDefault false the default table is left untouched.
            val isDefault = if(makeItDefault) setAsDefault(item, userId, doUpdateOnExists = true) else false
            return Result.success(item.copy(isDefault = isDefault))
        }
        else {
            return Result.failure(item.exceptionOrNull()!!)
        }
    }

    fun setAsDefault(enrichmentApiKey: EnrichmentApiKey, userId: String, doUpdateOnExists: Boolean): Boolean {
        return setAsDefault(enrichmentApiKey.enrichmentProviderId, enrichmentApiKey.id, userId, doUpdateOnExists)
    }
    // Inserts a default when the user has none for the provider; an existing one is replaced only if doUpdateOnExists
    fun setAsDefault(enrichmentProviderId: EnrichmentProviderId, enrichmentApiKeyId: EnrichmentApiKeyId, userId: String, doUpdateOnExists: Boolean): Boolean {
        return transaction(db) {
            // Looks up the user's existing default for this provider; null leads to an insert.
            val defaultId = EnrichmentApiKeyDefaultTable.select(EnrichmentApiKeyDefaultTable.id)
                .where { (EnrichmentApiKeyDefaultTable.userId eq userId) and (EnrichmentApiKeyDefaultTable.enrichmentProviderId eq enrichmentProviderId.id) }
                .map { it[EnrichmentApiKeyDefaultTable.id].value }.singleOrNull()
            if (defaultId == null) {
                createDefault(enrichmentProviderId, userId, enrichmentApiKeyId)
                true
            }
            else {
                if (doUpdateOnExists) {
                    EnrichmentApiKeyDefaultTable.update({ EnrichmentApiKeyDefaultTable.id eq defaultId }) {
                        it[EnrichmentApiKeyDefaultTable.enrichmentApiKeyId] = enrichmentApiKeyId.id
                    }
                    true
                }
                else {
                    false
                }
            }
        }
    }
    fun createDefault(enrichmentProviderId: EnrichmentProviderId, userId: String, enrichmentApiKeyId: EnrichmentApiKeyId): InsertStatement<Number> {
        // Returns the insert statement so callers can read the generated row if needed.
        return transaction(db) {
            EnrichmentApiKeyDefaultTable.insert {
                it[EnrichmentApiKeyDefaultTable.enrichmentProviderId] = enrichmentProviderId.id
                it[EnrichmentApiKeyDefaultTable.userId] = userId
                it[EnrichmentApiKeyDefaultTable.enrichmentApiKeyId] = enrichmentApiKeyId.id
            }
        }
    }
}
