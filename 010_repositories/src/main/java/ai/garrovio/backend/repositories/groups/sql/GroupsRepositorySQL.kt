/*
 * Stores groups with Exposed on PostgreSQL and serves reads, creates, deletes and membership
 * changes, most of them checked against a caller's principals. Reads go through the shared query
 * projection, and each row becomes a GroupInfo through asGroupInfo. Membership changes run raw SQL
 * inside one transaction. That SQL edits the user's groups array in user_group and the group's
 * reading and writing permission arrays together, so both sides change or neither does.
 * Construction seeds the Anybody group when it is missing, and getUserGroupInfo or newUser give an
 * unknown user a user_group row holding only Anybody.
 */
package ai.garrovio.backend.repositories.groups.sql

import ai.garrovio.backend.db.common.utils.readOnlyTransaction
import ai.garrovio.backend.db.postgresql.types.areIntersect
import ai.garrovio.backend.db.postgresql.types.asArrayField
import ai.garrovio.backend.repositories.IdRepositoryWithPermissions
import ai.garrovio.backend.repositories.withReadingPermission
import ai.garrovio.backend.repositories.exceptions.NoPermissionsException
import ai.garrovio.backend.repositories.groups.team.sql.PendingUsersTable
import ai.garrovio.backend.repositories.user.UsersTable
import ai.garrovio.types.api.auth.GroupInfo
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.api.auth.UserGroupInfo
import ai.garrovio.types.api.team.TeamInfo
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.exposed.v1.core.ExpressionWithColumnType
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.TextColumnType
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.isNotNull
import org.jetbrains.exposed.v1.core.like
import org.jetbrains.exposed.v1.core.lowerCase
import org.jetbrains.exposed.v1.core.not
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.Query
import org.jetbrains.exposed.v1.jdbc.batchInsert
import org.jetbrains.exposed.v1.jdbc.deleteAll
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.insertIgnore
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/**
 * Construction runs a read, and possibly an insert, through the init block, so the database and
 * its tables must already be reachable.
 */
open class GroupsRepositorySQL(private val db: Database) : IdRepositoryWithPermissions<String, GroupInfo> {

    /**
     * Correlated subquery that gathers the email of every PendingUsersTable row whose groupId
     * equals the outer group's id, returned as an array aliased pendingEmails. It only makes sense
     * inside a query over GroupsTable.
     */
    protected val pendingEmailsFieldExpression: ExpressionWithColumnType<Array<String>> = PendingUsersTable.select(PendingUsersTable.email).where { PendingUsersTable.groupId eq GroupsTable.id }.asArrayField("pendingEmails")

    /**
     * Because create is open, a subclass override is called from here before that subclass's own
     * properties are initialized.
     */
    init {
        // create if not exists
        if (readOnlyTransaction(db) { GroupsTable.selectAll().where { GroupsTable.id eq "Anybody" }.empty() }) {
            create(GroupInfo.anybody)
        }
    }

    /**
     * A getter, so each access builds a new Query and callers can add their own where clause
     * without affecting one another. The base asGroupInfo reads neither teamJson nor
     * pendingEmails; they are selected so that an override can read them from the same row.
     */
    protected val query: Query get() = GroupsTable.select(GroupsTable.id, GroupsTable.name, GroupsTable.owner, GroupsTable.teamJson, GroupsTable.readingPermissions, GroupsTable.writingPermissions, pendingEmailsFieldExpression)

    // ------------------------------------------------------------------------
    // EXTENSIONS
    // ------------------------------------------------------------------------

    protected open val ResultRow.asGroupInfo: GroupInfo
        get() = GroupInfo(
            this[GroupsTable.id].toString(),
            this[GroupsTable.name],
            null,
            Permissions.make(this[GroupsTable.owner], this[GroupsTable.readingPermissions].toSet(), this[GroupsTable.writingPermissions].toSet())
        )

    // ------------------------------------------------------------------------
    // READ
    // ------------------------------------------------------------------------

    override fun getAll(principals: Set<String>): List<GroupInfo> = readOnlyTransaction(db) {
        // Returns only groups whose readingPermissions array intersects the principals, as tested
        // by areIntersect.
        query.where { (GroupsTable.readingPermissions areIntersect principals) }.map { it.asGroupInfo }
    }

    /**
     * The lookup is unfiltered, so a missing id throws instead of returning a failure. Only
     * writing permission is checked here, and the check happens before the delete transaction
     * opens.
     */
    override fun delete(id: String, principals: Set<String>): Result<GroupInfo> {
        val item = getOrNull(id) ?: throw IllegalArgumentException("Group with id=$id not found")
        return if (item.writingAllowed(principals)) {
            delete(id)
            Result.success(item)
        } else {
            Result.failure(NoPermissionsException())
        }
    }

    /**
     * Removes the group row and its pending emails in one transaction. Entries for this id inside
     * the user_group groups arrays are left as they are.
     */
    fun delete(id: String) = transaction(db) {
        GroupsTable.deleteWhere { GroupsTable.id eq id }
        PendingUsersTable.deleteWhere { groupId eq id }
    }

    /**
     * Delete everything
     */
    @VisibleForTesting
    fun deleteAll() {
        // All three tables are cleared in one transaction, so a failure leaves none of them
        // emptied.
        transaction(db) {
            GroupsTable.deleteAll()
            PendingUsersTable.deleteAll()
            UserGroupsTable.deleteAll()
        }
    }

    /**
     * Delete everything by admin
     */
    override fun deleteAll(principals: Set<String>): Result<Unit> =  transaction(db) {
        // check it is admin
        val isOwner = GroupsTable.selectAll().where { not(GroupsTable.writingPermissions areIntersect principals) }.empty()
        // isOwner is true only when no group exists whose writingPermissions fail to intersect the
        // principals. For example, with group A writable by u1 and group B by u2, principals {u1}
        // gives false. An empty table gives true.
        if (isOwner) {
            // After the check passes in the same transaction, this condition matches every group.
            // PendingUsersTable and UserGroupsTable are not cleared here.
            GroupsTable.deleteWhere { (writingPermissions areIntersect principals) }
            Result.success(Unit)
        } else {
            Result.failure(NoPermissionsException())
        }
    }

    /**
     * Reads the group without a filter and leaves the permission decision to
     * withReadingPermission.
     */
    override fun getOrNull(id: String, principals: Set<String>) = getOrNull(id).withReadingPermission(principals)
    fun getOrNull(id: String) = readOnlyTransaction(db) {
        // singleOrNull gives null when no row matches and also when more than one does.
        query.where { GroupsTable.id eq id }.singleOrNull()?.asGroupInfo
    }


    // ------------------------------------------------------------------------
    // CREATE
    // ------------------------------------------------------------------------

    open fun create(item: GroupInfo) {
        // teamJson is written as null even when item.team is set, and pending emails go to
        // PendingUsersTable instead. Both inserts share one transaction, so a failed email insert
        // also rolls back the group row.
        transaction(db) {
            GroupsTable.insert {
                it.set(id, item.groupId)
                it.set(name, item.name)
                it[owner] = item.owner
                it[teamJson] = null
                it[readingPermissions] = item.readingPermissions
                it[writingPermissions] = item.writingPermissions
            }
            // handle pending emails if team mode
            item.team?.pendingEmails?.let { emails ->
                PendingUsersTable.batchInsert(emails) {
                    this[PendingUsersTable.groupId] = item.groupId
                    this[PendingUsersTable.email] = it
                }
            }
        }
    }

    /**
     * Throws IllegalArgumentException for an unknown id. The membership methods call it after
     * their transaction to return the updated state.
     */
    fun get(id: String): GroupInfo = getOrNull(id) ?: throw IllegalArgumentException("Group with id=$id not found")

    /**
     * Matches case-insensitively on a name prefix: "dev" becomes the pattern "dev%" and matches
     * "Developers". A % or _ in the input acts as a LIKE wildcard. With null principals, no
     * permission filter is added. Query errors are thrown rather than wrapped, so the Result is
     * always a success.
     */
    fun findGroupByName(groupNameStart: String, principals: Set<String>? = null): Result<List<GroupInfo>> = Result.success(readOnlyTransaction(db) {
        query.where {
            (GroupsTable.name.lowerCase() like "${groupNameStart.lowercase()}%").let {
                if (principals != null) {
                    it and (GroupsTable.readingPermissions areIntersect principals)
                } else {
                    it
                }
            }
        }.map { it.asGroupInfo }
    })

    /**
     * Both updates run in the caller's transaction, so the user's groups array and the group's
     * permission arrays change together.
     */
    private fun JdbcTransaction.addUserIntoGroup(userId: String, groupId: String) {
        // group_id should be added to user_group table
        addUserToUserGroupTable(groupId, userId)
        // and user_id should be added to group table as reading/writing permissions
        updateUserPermissions(userId, groupId)
    }

    override fun update(
        id: String,
        item: GroupInfo,
        principals: Set<String>
    ): Result<GroupInfo> {
        TODO()
    }

    /**
     * Public entry to the private append, for callers that already hold a JdbcTransaction.
     */
    fun JdbcTransaction.addTeamOwnerToUserGroupTable(groupId: String, userId: String) = addUserToUserGroupTable(groupId, userId)
    private fun JdbcTransaction.addUserToUserGroupTable(groupId: String, userId: String) {
        val targetTable = "user_group";
        val targetColumn = "groups"
        val ownerColumn = "user_id"
        // array_append adds groupId without checking for duplicates, so adding the same group
        // twice stores it twice. If the user has no user_group row, zero rows change and no error
        // is raised.
        connection.prepareStatement("update $targetTable set $targetColumn = array_append($targetColumn, ?) where $ownerColumn = ?", false).apply {
            fillParameters(
                listOf(
                    TextColumnType() to groupId,
                    UserGroupsTable.userId.columnType to userId,
                    )
            )
        }.executeUpdate()
    }


    private fun JdbcTransaction.updateUserPermissions(userId: String, groupId: String) {
        // The table name is quoted because group is an SQL reserved word.
        val targetTable = "\"group\"";
        val readingColumn = "reading_permissions"
        val writingColumn = "writing_permissions"
        val ownerColumn = "id"
        // The same userId is appended to both arrays, with no duplicate check, as in the
        // user_group append.
        connection.prepareStatement("update $targetTable set $readingColumn = array_append($readingColumn, ?), $writingColumn = array_append($writingColumn, ?) where $ownerColumn = ?", false).apply {
            fillParameters(
                listOf(
                    TextColumnType() to userId,
                    TextColumnType() to userId,
                    TextColumnType() to groupId,
                )
            )
        }.executeUpdate()
    }

    fun addUserIntoGroup(userId: String, groupId: String, principals: Set<String>): Result<GroupInfo> {
        val group = getOrNull(groupId)
        // A missing group gives NoPermissionsException rather than a not-found error. The returned
        // group is re-read after the transaction commits.
        return if (group?.isOwner(principals) == true) {
            transaction(db) { addUserIntoGroup(userId, groupId) }
            Result.success(get(groupId))
        } else {
            Result.failure(NoPermissionsException())
        }
    }

    fun removeUserFromGroup(userId: String, groupId: String, principals: Set<String>): Result<GroupInfo> {
        val group = getOrNull(groupId)
        // True only when principals is exactly {userId}. Principals {u1} removing u1 skip the
        // owner check, while {u1, Anybody} do not.
        val removeHimself = setOf(userId) == principals // user removed himself
        // On self-removal the group's existence is never checked, so for an unknown group the
        // updates change nothing and get then throws.
        return if (!removeHimself && group?.isOwner(principals) != true) { // check for owner only if it involved other user
            Result.failure(NoPermissionsException())
        } else {
            transaction(db) {
                // array_remove drops every occurrence, which also clears duplicates left by
                // repeated appends.
                userGroupRemoveUser(groupId, userId)
                groupRemoveReadingPermission(userId, groupId)
                groupRemoveWritingPermission(userId, groupId)
            }
            Result.success(get(groupId))
        }
    }

    private fun JdbcTransaction.groupRemoveWritingPermission(userId: String, groupId: String) {
        groupRemovePermissionPermission(userId, groupId, "writing")
    }

    private fun JdbcTransaction.groupRemoveReadingPermission(userId: String, groupId: String) {
        groupRemovePermissionPermission(userId, groupId, "reading")
    }

    private fun JdbcTransaction.groupRemovePermissionPermission(userId: String, groupId: String, permission: String) {
        val targetTable = "\"group\"";
        // Builds reading_permissions or writing_permissions from the argument. Its only callers
        // are the two wrappers, which pass fixed literals.
        val permissionsColumn = "${permission}_permissions"
        connection.prepareStatement("update $targetTable set $permissionsColumn = array_remove($permissionsColumn, ?) where id = ?", false).apply {
            fillParameters(
                listOf(
                    TextColumnType() to userId,
                    TextColumnType() to groupId,
                )
            )
        }.executeUpdate()
    }

    private fun JdbcTransaction.userGroupRemoveUser(groupId: String, userId: String) {
        val targetTable = "user_group";
        val groupsColumn = "groups"
        val userIdColumn = "user_id"
        // Removes every copy of groupId from this user's groups array. A user without a row is
        // left unchanged.
        connection.prepareStatement("update $targetTable set $groupsColumn = array_remove($groupsColumn, ?) where $userIdColumn = ?", false).apply {
            fillParameters(
                listOf(
                    TextColumnType() to groupId,
                    TextColumnType() to userId,
                )
            )
        }.executeUpdate()
    }

    fun getUserGroupInfo(userId: String): UserGroupInfo = transaction(db) {
        // The Agent id gets every user id plus Anybody as its groups, and no user_group row is
        // read or created for it.
        if (userId == "Agent") {
            val allUsers = UsersTable.select(UsersTable.id).map { it[UsersTable.id].value }
            UserGroupInfo(userId, allUsers.toSet() + "Anybody")
        } else {
            // When the user has no row, one is inserted and the result is just Anybody.
            val groupsArray = UserGroupsTable.select(UserGroupsTable.groups).where { UserGroupsTable.userId eq userId }.singleOrNull()?.let { it[UserGroupsTable.groups] } ?: run {
                // register the user with the Anybody group only
                newUser(userId)
                arrayOf("Anybody")
            }
            UserGroupInfo(userId, groupsArray.toSet())
        }
    }


    // ------------------------------------------------------------------------
    // TEAM
    // ------------------------------------------------------------------------

    fun findTeamByName(groupNameStart: String, principals: Set<String>): Result<List<TeamInfo>> = Result.success(readOnlyTransaction(db) {
        // All three conditions must hold: a name prefix match, readable by the principals, and a
        // non-null teamJson. The team value comes from asGroupInfo, so the results depend on an
        // override that fills it.
        query.where {
            ((GroupsTable.name.lowerCase() like "${groupNameStart.lowercase()}%") and (GroupsTable.readingPermissions areIntersect principals)) and GroupsTable.teamJson.isNotNull()
        }.mapNotNull { it.asGroupInfo.team }
    })

    fun newUser(userId: String) {
        transaction(db) {
            // user_group table
            UserGroupsTable.insertIgnore {
                it[UserGroupsTable.userId] = userId
                it[groups] = arrayOf("Anybody")
            }
        }
    }

    /**
     * Returns a copy with only the permissions replaced and every other field kept.
     */
    override fun withPermissions(item: GroupInfo, permissions: Permissions): GroupInfo = item.copy(permissions = permissions)

}
