/*
 * Declares the SQL-level team operations: lookup, creation, deletion, membership, renaming and
 * pending email entries. Calls that take a principals set, plus creation and lookup by user, wrap
 * their outcome in Result, while the remaining helpers return plain values.
 */
package ai.garrovio.backend.repositories.groups.team.sql

import ai.garrovio.types.api.team.CreateTeamRequest
import ai.garrovio.types.api.team.TeamInfo

interface TeamsRepositorySQL {
    fun getOrNullTeam(id: String, principals: Set<String>): Result<TeamInfo?>
    fun isTeamNameAvailable(teamName: String): Boolean
    fun createTeam(createTeamRequest: CreateTeamRequest, userId: String): Result<TeamInfo?>
    fun getAllTeams(principals: Set<String>): Result<List<TeamInfo>>
    fun deleteTeam(id: String, principals: Set<String>): Result<Unit>
    fun findTeamByName(groupNameStart: String, principals: Set<String>): Result<List<TeamInfo>>
    /**
     * Only the two membership changes are suspend functions, so they must be called from a
     * coroutine.
     */
    suspend fun addUserIntoTeam(userId: String, teamId: String, principals: Set<String>): Result<Unit>
    suspend fun removeUserFromTeam(userId: String, teamId: String, principals: Set<String>): Result<Unit>
    fun renameTeam(teamId: String, name: String, principals: Set<String>): Result<TeamInfo?>
    fun getTeamByUser(userId: String): Result<TeamInfo?>
    /**
     * Unlike getOrNullTeam, this returns a non-null TeamInfo and takes no principals.
     */
    fun getTeam(id: String): TeamInfo
    fun addToPendingEmail(email: String, teamId: String): Boolean
    fun getUserPendingTeam(email: String): TeamInfo?
    fun removeFromPending(email: String)
    fun teamExists(teamId: String): Boolean
    fun newUser(userId: String)
}
