/*
 * Stores teams as rows of the groups table whose team data is serialized JSON in the teamJson
 * column, with a separate table of pending invite emails. Reads go through the inherited query and
 * the asGroupInfo mapping, which decodes that JSON; writes encode the team entity again. Updates
 * and renames check the caller's principals against the stored team first. Member changes go to
 * the inherited group operations, after which the group's permissions are copied into the team.
 * Each method opens its own transaction on db, and several of them read again in a new transaction
 * after writing.
 */
package ai.garrovio.backend.repositories.groups.team.sql

import ai.garrovio.backend.db.postgresql.types.areIntersect
import ai.garrovio.backend.repositories.exceptions.NoPermissionsException
import ai.garrovio.backend.repositories.groups.sql.GroupsRepositorySQL
import ai.garrovio.backend.repositories.groups.sql.GroupsTable
import ai.garrovio.backend.repositories.withReadingPermission
import ai.garrovio.tools.tools.idGenerator
import ai.garrovio.types.api.auth.GroupInfo
import ai.garrovio.types.api.auth.NoAvailableSeats
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.api.team.CreateTeamRequest
import ai.garrovio.types.api.team.TeamEntity
import ai.garrovio.types.api.team.TeamInfo
import ai.garrovio.types.api.team.TeamState
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.isNotNull
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.batchInsert
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.jetbrains.exposed.v1.jdbc.update

class TeamsRepositorySQLImpl(
    private val db: Database,
    private val serializer: Json,
) : GroupsRepositorySQL(db), TeamsRepositorySQL {

    /**
     * Builds a GroupInfo from a row, decoding teamJson only when present, so plain groups map with
     * a null team; permissions are rebuilt from the owner column plus the reading and writing
     * arrays turned into sets.
     */
    override val ResultRow.asGroupInfo: GroupInfo
        get() {

            val teamJson = getOrNull(GroupsTable.teamJson)
            val team = teamJson?.let { serializer.decodeFromString(teamEntitySerializer, it) }

            return GroupInfo(
                this[GroupsTable.id].toString(),
                this[GroupsTable.name],
                team,
                this[pendingEmailsFieldExpression],
                Permissions.make(
                    this[GroupsTable.owner],
                    this[GroupsTable.readingPermissions].toSet(),
                    this[GroupsTable.writingPermissions].toSet()
                )
            )
        }

    /**
     * One serializer is shared by encoding in create and updateTeam and by decoding in
     * asGroupInfo.
     */
    private val teamEntitySerializer = TeamEntity.serializer()

    /**
     * Lookup with no permission check: null when no row has this id or when the row is a group
     * with no team JSON.
     */
    private fun getOrNullTeam(id: String): TeamInfo? = transaction(db) {
        query
            .where { GroupsTable.id eq id }
            .singleOrNull()
            ?.asGroupInfo
    }?.team

    /**
     * Only rows that carry team JSON count, so a plain group with the same name does not make the
     * name unavailable.
     */
    override fun isTeamNameAvailable(teamName: String): Boolean = transaction(db) {
        query
            .where { (GroupsTable.name eq teamName) and GroupsTable.teamJson.isNotNull() }
            .empty()
    }

    override fun getOrNullTeam(id: String, principals: Set<String>): Result<TeamInfo?> {
        return getOrNullTeam(id)
            .withReadingPermission(principals)
    }

    /**
     * Throws IllegalArgumentException, not a failed Result, when the id is missing or is not a
     * team; deleteTeam, updateTeam and the internal updaters let this escape.
     */
    override fun getTeam(id: String): TeamInfo =
        requireNotNull(getOrNullTeam(id)) { "Team with id=$id not found" }

    /**
     * True only when the email was newly stored; an email already pending, even for another team,
     * gives false, and any exception is logged and also turned into false.
     */
    override fun addToPendingEmail(
        email: String,
        teamId: String
    ) = try {
        logger.info { "Add user to pending Team(teamId=$teamId}" }
        val emailsAdded = transaction(db) {
            addPendingEmails(
                setOf(email),
                teamId,
            )
        }
        emailsAdded.isNotEmpty()
    } catch (e: Exception) {
        logger.error { "Error while user adding or registering: ${e.message}" }
        false
    }

    override fun createTeam(
        createTeamRequest: CreateTeamRequest,
        userId: String
    ): Result<TeamInfo> {
        logger.info {
            "Create team: $createTeamRequest by User(userId=$userId)"
        }
        // A new team starts in TeamState.Suspend, and the same creator permissions go into both
        // the group row and the team's createdBy; any exception becomes a failure wrapping
        // IllegalStateException with the message.
        fun saveTeam(): Result<TeamInfo> {
            val name = createTeamRequest.name
            return try {
                val teamId = idGenerator.generateId()
                val creatorPermissions = Permissions.create(userId)
                val groupInfo = GroupInfo(
                    teamId,
                    name,
                    TeamInfo(
                        teamId,
                        name,
                        TeamState.Suspend,
                        createdBy = creatorPermissions
                    ),
                    creatorPermissions
                )
                create(groupInfo)
                logger.info {
                    "Team created successfully: $createTeamRequest by User(userId=$userId)"
                }
                // Cannot throw, since groupInfo was built with a non-null team just above.
                Result.success(requireNotNull(groupInfo.team))
            } catch (e: Exception) {
                val cantCreateMessage = "Can't create Team($name) by User($userId): ${e.message}"
                logger.error { cantCreateMessage }
                Result.failure(IllegalStateException(cantCreateMessage))
            }
        }

        // A user who already owns a team gets that team back
        return getTeamByUserOwner(userId)
            .getOrNull()
            ?.let { Result.success(it) }
            ?: saveTeam()
    }

    /**
     * Write permission is checked on the stored team, not on the passed copy, so a caller cannot
     * grant itself access through the argument.
     */
    private fun updateTeam(
        team: TeamInfo,
        principals: Set<String>
    ): Result<Unit> {
        return getTeam(team.id)
            .let { existing ->
                if (existing.writingAllowed(principals))
                    Result.success(
                        transaction(db) {
                            updateTeam(team)
                        }
                    )
                else
                    Result.failure(NoPermissionsException())
            }
    }

    /**
     * Overwrites name, owner and teamJson; the reading and writing permission columns are left as
     * they are.
     */
    private fun JdbcTransaction.updateTeam(team: TeamInfo) {
        GroupsTable.update({ GroupsTable.id eq team.id }) {
            it[GroupsTable.name] = team.name
            it[GroupsTable.owner] = team.owner
            it[GroupsTable.teamJson] = serializer.encodeToString(teamEntitySerializer, team.entity)
        }
    }

    // Stores only the emails that are not pending yet and returns them
    private fun addPendingEmails(emails: Set<String>, teamId: String): Set<String> {
        // Returns early so an empty set never reaches the IN query or the batch insert.
        if (emails.isEmpty()) {
            return emptySet()
        }
        // Looks for the emails among all pending rows, whatever their team; for emails {a, b} with
        // a already pending, only b is inserted and {b} is returned.
        val exists = PendingUsersTable
            .select(PendingUsersTable.email)
            .where { PendingUsersTable.email inList emails }
            .map { row -> row[PendingUsersTable.email] }
            .toSet()
        val emailsToAdd = emails - exists
        PendingUsersTable.batchInsert(emailsToAdd) {
            this[PendingUsersTable.groupId] = teamId
            // Emails are stored lowercased, which is why the pending lookups and removal lowercase
            // their input.
            this[PendingUsersTable.email] = it.lowercase()
        }
        return emailsToAdd
    }

    /**
     * A soft delete: the row stays, with state Deleted, and passes through the normal
     * write-permission check.
     */
    override fun deleteTeam(
        id: String,
        principals: Set<String>
    ): Result<Unit> = updateTeam(
        team = getTeam(id).copy(state = TeamState.Deleted),
        principals = principals
    )

    override suspend fun addUserIntoTeam(
        userId: String,
        teamId: String,
        principals: Set<String>
    ): Result<Unit> {
        // The seat check runs before the group change and outside its transaction; with 4 members
        // and 5 seats the user is added, with 5 and 5 the result is NoAvailableSeats.
        return getTeam(teamId).let { existingTeam ->
            if (existingTeam.countMembers < existingTeam.availableSeats)
                // After the group is updated, the team's createdBy is replaced by the group's new
                // permissions so both stay in step.
                return addUserIntoGroup(userId, teamId, principals)
                    .onSuccess { group ->

                        updateTeamInternally(teamId) { team ->
                            team.copy(createdBy = group.permissions)
                        }
                    }
                    .onFailure {
                        // This return leaves addUserIntoTeam at once with the group failure; map
                        // then drops the group value on success.
                        return Result.failure(it)
                    }
                    .map { }

            else {
                return Result.failure(NoAvailableSeats())
            }
        }
    }

    /**
     * Mirrors addUserIntoTeam without a seat check: on success the team's createdBy is refreshed
     * from the group's permissions.
     */
    override suspend fun removeUserFromTeam(
        userId: String,
        teamId: String,
        principals: Set<String>
    ): Result<Unit> =
        removeUserFromGroup(userId, teamId, principals)
            .onSuccess { group ->
                updateTeamInternally(teamId) { team ->
                    team.copy(createdBy = group.permissions)
                }
            }
            .map { }

    /**
     * The read, the permission check and the update share one transaction; only the name column
     * changes, and the updated row count is dropped in favour of a renamed copy of the team.
     */
    override fun renameTeam(teamId: String, name: String, principals: Set<String>): Result<TeamInfo> {
        return transaction(db) {
            val team = getTeam(teamId)
            val renamed = if (team.writingAllowed(principals))
                Result.success(
                    GroupsTable.update({ GroupsTable.id eq teamId }) {
                        it[GroupsTable.name] = name
                    }
                )
            else
                Result.failure(NoPermissionsException())

            renamed.map { team.copy(name = name) }
        }
    }

    override fun getAllTeams(principals: Set<String>): Result<List<TeamInfo>> {
        return transaction(db) {
            // Returns every team whose reading permissions share any principal with the caller;
            // this method never returns a failure.
            query
                .where { GroupsTable.readingPermissions.areIntersect(principals) and GroupsTable.teamJson.isNotNull() }
                .map { it.asGroupInfo }
        }
            .mapNotNull { it.team }
            .let { Result.success(it) }
    }

    /**
     * The owner is added to the user group table only when the team has a pendingEmails set; plain
     * groups and teams with null pendingEmails get neither pending rows nor that entry.
     */
    override fun create(item: GroupInfo) {
        transaction(db) {
            GroupsTable.insert { table ->
                table[GroupsTable.id] = item.groupId
                table[GroupsTable.name] = item.name
                table[GroupsTable.owner] = item.owner
                table[GroupsTable.teamJson] = item.team?.let { serializer.encodeToString(teamEntitySerializer, it.entity) }
                table[GroupsTable.readingPermissions] = item.readingPermissions
                table[GroupsTable.writingPermissions] = item.writingPermissions
            }
            item.team?.pendingEmails?.let { pendingEmails ->
                addPendingEmails(
                    pendingEmails,
                    item.groupId,
                )
                addTeamOwnerToUserGroupTable(item.groupId, item.owner)
            }
        }
    }

    /**
     * If the email is pending for several teams, the first row that still resolves to a team wins;
     * rows whose team is gone are skipped.
     */
    override fun getUserPendingTeam(email: String): TeamInfo? = transaction(db) {
        PendingUsersTable
            .select(PendingUsersTable.groupId)
            .where { PendingUsersTable.email eq email.lowercase() }
            .mapNotNull { row -> getOrNullTeam(row[PendingUsersTable.groupId]) }
    }.firstOrNull()

    override fun removeFromPending(email: String) {
        transaction(db) {
            PendingUsersTable.deleteWhere { PendingUsersTable.email eq email.lowercase() }
        }
    }

    override fun getTeamByUser(userId: String): Result<TeamInfo?> {
        val principals = setOf(userId)

        // Any team the user can read counts, including Deleted ones, and only the first row from
        // the database is used.
        return transaction(db) {
            query
                .where { GroupsTable.teamJson.isNotNull() and GroupsTable.readingPermissions.areIntersect(principals) }
                .limit(1)
                .map { it.asGroupInfo }
        }
            .map { it.team }
            .firstOrNull()
            .let { Result.success(it) }
    }

    /**
     * Unlike getTeamByUser, teams in state Deleted are skipped, so after a soft delete createTeam
     * builds a new team for the same owner.
     */
    private fun getTeamByUserOwner(userId: String): Result<TeamInfo?> =
        transaction(db) {
            query
                .where { GroupsTable.teamJson.isNotNull() and (GroupsTable.owner eq userId) }
                .map { it.asGroupInfo }
        }
            .map { it.team }
            .firstOrNull { it?.state != TeamState.Deleted }
            .let { Result.success(it) }

    /**
     * The read and the write share one transaction; the team is then read again in a new
     * transaction so the stored state is returned.
     */
    private fun updateTeamInternally(
        teamId: String,
        changeTeam: (TeamInfo) -> TeamInfo
    ): TeamInfo {
        transaction(db) {
            val team = getTeam(teamId)
            updateTeamAction(team, changeTeam)
        }
        return getTeam(teamId)
    }

    /**
     * When the user owns no team that is not deleted, nothing is written and null is returned.
     */
    fun updateTeamByUserInternally(
        userId: String,
        changeTeam: (TeamInfo) -> TeamInfo
    ): TeamInfo? {
        transaction(db) {
            val team = getTeamByUserOwner(userId).getOrNull() ?: return@transaction
            updateTeamAction(team, changeTeam)
        }
        return getTeamByUserOwner(userId).getOrNull()
    }

    /**
     * Applies the change to the current team and writes the whole result through updateTeam in the
     * caller's transaction.
     */
    private fun JdbcTransaction.updateTeamAction(
        team: TeamInfo,
        changeTeam: (team: TeamInfo) -> TeamInfo
    ) {
        val changedTeam = changeTeam(team)
        updateTeam(changedTeam)
    }

    /**
     * True when a row with this id exists and carries team JSON.
     */
    override fun teamExists(teamId: String): Boolean = transaction(db) {
        query
            .where { GroupsTable.teamJson.isNotNull() and (GroupsTable.id eq teamId) }
            .empty()
    }.not()

    private companion object {
        private val logger = KotlinLogging.logger {}
    }
}
