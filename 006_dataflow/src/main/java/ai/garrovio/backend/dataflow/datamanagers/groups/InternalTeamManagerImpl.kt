/*
 * Keeps team records in the SQL teams repository in step with per-user state in the external auth
 * service: team activation, suspension, seat limits, invites, pending emails and member
 * subscriptions. Changes go to the repository first, and each auth-side step (activating or
 * deactivating a member, setting a team id) runs only after that write succeeds or its callback
 * has run. Pending emails link the two sides: invited addresses without an account wait there
 * until onUserCreated or a seat increase adds them, and members trimmed by a seat cut are pushed
 * back onto that list. Failures are mostly logged and swallowed; only subscription lookup in
 * activation and team creation in createTeam throw.
 */
package ai.garrovio.backend.dataflow.datamanagers.groups

import ai.garrovio.backend.dataflow.permissions.UiConversionManager
import ai.garrovio.backend.repositories.groups.team.sql.TeamsRepositorySQLImpl
import ai.garrovio.cloud.services.auth.ExternalAuthUserManager
import ai.garrovio.types.api.auth.domain.SubscriptionPlan
import ai.garrovio.types.api.team.CreateTeamRequest
import ai.garrovio.types.api.team.TeamIdHolder
import ai.garrovio.types.api.team.TeamInfo
import ai.garrovio.types.api.team.TeamInviteError
import ai.garrovio.types.api.team.TeamInviteErrorReason
import ai.garrovio.types.api.team.TeamInviteResponse
import ai.garrovio.types.api.team.TeamState
import ai.garrovio.types.api.team.UiTeamInfo

import io.github.oshai.kotlinlogging.KotlinLogging

class InternalTeamManagerImpl(
    private val teamsRepository: TeamsRepositorySQLImpl,
    private val externalAuthUserManager: ExternalAuthUserManager,
    private val uiConversionManager: UiConversionManager,
) : InternalTeamManager {

    /**
     * Only an owner whose subscription plan is TEAM_OWNER can activate; getOrThrow lets a failed
     * subscription lookup escape as an exception. The team gets state Active and the
     * subscription's expiration, and other members are reactivated only if that expiration moved
     * forward.
     */
    override suspend fun activateTeamByUserId(userId: String) {
        logger.info { "Request to activate team by user id: ${userId.logUser()}" }
        val ownerSubscription = externalAuthUserManager.userSubscription(userId).getOrThrow()
        if (ownerSubscription.plan != SubscriptionPlan.TEAM_OWNER) {
            logger.error { "Team for ${userId.logUser()} can't be activated due to wrong active subscription $ownerSubscription" }
            return
        }
        var isExpirationUpdated = false
        val team = teamsRepository.updateTeamByUserInternally(userId) { teamInfo ->
            isExpirationUpdated = ownerSubscription.expirationTimestamp > teamInfo.expiration
            logger.info { "Activate team ${teamInfo.id.logTeam()} by ${userId.logUser()}" }
            teamInfo.copy(
                state = TeamState.Active,
                expiration = ownerSubscription.expirationTimestamp
            )
        } ?: run {
            logger.error { "Team for ${userId.logUser()} not found and can't be activated" }
            return
        }
        // This runs even when the expiration did not change, so the owner's team id is always set
        // after a successful update.
        externalAuthUserManager.setUserTeamId(team.id, userId)
        if (!isExpirationUpdated) return
        team.allMembersId.filter { it != userId }.forEach {  //subscription activation for all team members except owner
            externalAuthUserManager.activateTeamMember(it, team.id, ownerSubscription.expirationTimestamp)
        }
    }

    /**
     * Only the state changes to Suspend; expiration and members' auth subscriptions are left as
     * they are, and a missing team is silently ignored.
     */
    override suspend fun deactivateTeamByUserId(userId: String) {
        logger.info { "Request to deactivate team by user id: ${userId.logUser()}" }
        teamsRepository.updateTeamByUserInternally(userId) { teamInfo ->
            logger.info { "Deactivate team ${teamInfo.id.logTeam()} by ${userId.logUser()}" }
            teamInfo.copy(
                state = TeamState.Suspend
            )
        }
    }

    /**
     * Counts below 1 are rejected. previousAvailableSeats stays 0 if the update callback never
     * runs, but then team is null and both branches do nothing.
     */
    override suspend fun setAvailableSeats(userId: String, count: Int) {
        if (count < 1) {
            logger.error { "Can't set less than 1 available seat for team by ${userId.logUser()}" }
            return
        }
        logger.info { "Set new number of available seats to users team: ${userId.logUser()}, count = $count" }
        var previousAvailableSeats = 0
        val team = teamsRepository.updateTeamByUserInternally(userId) { teamInfo ->
            previousAvailableSeats = teamInfo.availableSeats
            teamInfo.copy(availableSeats = count)
        }
        // Example: going from 3 to 5 seats gives 2, so up to two pending users are added; from 5
        // to 3 gives -2. An unchanged count gives 0 and goes to the trimming branch, which returns
        // early unless members exceed the limit.
        val newSeats = count - previousAvailableSeats
        if (newSeats > 0) {
            team?.let {
                addPendingUsersNewSeats(it, newSeats, userId)
            }
        } else {
            team?.let {
                deleteUsersOverLimit(it, count, userId)
            }
        }
    }

    private suspend fun addPendingUsersNewSeats(team: TeamInfo, newSeats: Int, actionedByUserId: String) {
        if (team.pendingEmails.isEmpty()) return
        logger.info { "Add pending users for team: ${team.id.logTeam()}" }
        // getUserByEmail is called for every pending email, and addresses with no account are
        // dropped before take. So the first newSeats emails that resolve to users get the seats,
        // in list order.
        val users = team.pendingEmails.mapNotNull {
            externalAuthUserManager.getUserByEmail(it).getOrNull()
        }.take(newSeats)
        users.forEach {
            val userId = it.userId
            logger.info { "Add pending user ${userId.logUser()} to team ${team.id.logTeam()}" }
            // addUserToTeam may refuse a user, for example one already in another team; the seat
            // is then not offered to the next pending email.
            addUserToTeam(userId, team.id, actionedByUserId)
        }
    }

    /**
     * Example: 5 members and a count of 3 removes the first 2 principals in read-permission order.
     * The acting user is excluded so the caller never removes themself.
     */
    private suspend fun deleteUsersOverLimit(team: TeamInfo, count: Int, actionedByUserId: String) {
        if (team.countMembers <= count) return
        val principals = team.permissions.read.toMutableList().apply {
            remove(actionedByUserId)
        }
        val toDeleteCount = team.countMembers - count
        val toDeleteUsers = principals.take(toDeleteCount)
        logger.info { "Delete users from ${team.id.logTeam()}: ${team.countMembers}/${team.availableSeats}" }
        toDeleteUsers.forEach {
            deleteUserFromTeam(it, team.id, actionedByUserId)
        }
        // User lookups happen after removal; a removed user the auth service cannot find gets no
        // pending entry and so cannot be re-added by a later seat increase.
        toDeleteUsers.mapNotNull {
            externalAuthUserManager.getUser(it).getOrNull()
        }.forEach {
            teamsRepository.addToPendingEmail(it.email, team.id)
        }
    }

    /**
     * Returns false without changes if the user already reads this team, belongs to another team,
     * or is unknown to the auth service. The member subscription uses the team's current
     * expiration, and the pending email is cleared only when that activation succeeds.
     */
    override suspend fun addUserToTeam(userId: String, teamId: String, actionedByUserId: String): Boolean {
        logger.info { "Start adding ${userId.logUser()} to ${teamId.logTeam()}" }
        val team = teamsRepository.getTeam(teamId)
        if (team.readingAllowed(setOf(userId))) {
            logger.info { "${userId.logUser()} already has an access to ${teamId.logTeam()}" }
            return false
        }
        val anotherTeam = teamsRepository.getTeamByUser(userId).getOrNull()
        if (anotherTeam != null) {
            logger.info { "${userId.logUser()} already has an access to another team ${anotherTeam.id.logTeam()}" }
            return false
        }
        val user = externalAuthUserManager.getUser(userId).getOrNull() ?: run {
            logger.error { "Can't add ${userId.logUser()}, not found in external auth service" }
            return false
        }
        val result = teamsRepository.addUserIntoTeam(
            userId = userId,
            teamId = teamId,
            principals = setOf(actionedByUserId)
        )
        if (result.isSuccess) {
            logger.info { "${userId.logUser()} added to ${teamId.logTeam()}" }
            val success = externalAuthUserManager.activateTeamMember(userId, teamId, team.expiration)
            if (success) {
                logger.info { "${userId.logUser()} Team Member subscription activated" }
                teamsRepository.removeFromPending(user.email)
            }
        }
        // Repository failures are logged, not thrown; the return value reflects only the
        // repository write, not whether the subscription was activated.
        result.exceptionOrNull()?.let { e ->
            logger.error { "Add ${userId.logUser()} to Team(teamId=$teamId) failed: ${e.message}" }
        }
        return result.isSuccess
    }

    /**
     * The team is fetched with the acting user as principal, and only its owner may invite.
     * Addresses must contain "@" and "." and are lowercased. Unknown addresses become pending, and
     * an auth registration is made only when the pending entry was newly stored.
     */
    override suspend fun inviteUsersByEmail(emails: List<String>, teamId: String, actionedByUserId: String): Result<TeamInviteResponse> {
        logger.info { "Request to invite user by email to team: ${teamId.logTeam()}" }
        val team = teamsRepository.getOrNullTeam(teamId, setOf(actionedByUserId)).getOrNull()
        if (team == null) {
            logger.error { "Can't invite users, team doesn't exists: $teamId" }
            return Result.failure(IllegalStateException("Team doesn't exists: $teamId"))
        }
        if (!team.isOwner(setOf(actionedByUserId))) {
            logger.error { "Can't invite users, only team owner can invite users: $teamId" }
            return Result.failure(IllegalAccessException("Only team owner can invite users"))
        }
        logger.info { "Invite users request ${teamId.logTeam()}: ${emails.size} users" }
        val errors = mutableListOf<TeamInviteError>()
        emails
            .filter { it.contains("@") && it.contains(".") }
            .map { it.lowercase() }
            .mapNotNull { email ->
                val user = externalAuthUserManager.getUserByEmail(email).getOrNull()
                if (user == null) {
                    val addedAsPending = teamsRepository.addToPendingEmail(email, teamId)
                    if (addedAsPending) externalAuthUserManager.registerUser(email, teamId)
                    null
                } else {
                    val subscriptionPlan = externalAuthUserManager.userSubscription(user.userId).getOrNull()?.plan
                    if (subscriptionPlan != null) {
                        // Users on NONE or SOLO_TRIAL may join; any other plan is reported as
                        // HAS_PAID_PLAN. A failed subscription lookup gives a null plan and lets
                        // the user through.
                        val canBeChanged = subscriptionPlan == SubscriptionPlan.NONE || subscriptionPlan == SubscriptionPlan.SOLO_TRIAL
                        if (!canBeChanged) {
                            logger.error { "User ${user.userId.logUser()} can't be added to ${teamId.logTeam()}, because of active plan $subscriptionPlan" }
                            errors.add(TeamInviteError(email, TeamInviteErrorReason.HAS_PAID_PLAN))
                            return@mapNotNull null
                        }
                    }
                    user
                }
            }
            .forEach {
                // Exceptions are caught per user so one failure does not stop the rest; a false
                // return from addUserToTeam is not reported in errors.
                try {
                    addUserToTeam(it.userId, teamId, actionedByUserId)
                } catch (e: Exception) {
                    logger.error { "Error while add user to team: ${e.message}" }
                }
            }
        // The team is read again after the additions so the response shows the new members; if
        // that read fails, the UI team info is null.
        return Result.success(TeamInviteResponse(teamId, teamsRepository.getOrNullTeam(teamId, setOf(actionedByUserId)).getOrNull()?.let { convertToUiTeamInfo(it) }, errors))
    }

    /**
     * Uses the same owner check and address filter as inviting; removeFromPending is given only
     * the email, with no team id.
     */
    override suspend fun removeInviteUsersByEmail(emails: List<String>, teamId: String, actionedByUserId: String) {
        logger.info { "Request to remove invite user by email in team: ${teamId.logTeam()}" }
        val team = teamsRepository.getOrNull(teamId)
        if (team == null) {
            logger.error { "Can't remove pending users, team doesn't exists: $teamId" }
            return
        }
        if (!team.isOwner(setOf(actionedByUserId))) {
            logger.error { "Can't remove pending users, only owner can remove pending users: $teamId" }
            return
        }
        logger.info { "Remove pending users from ${teamId.logTeam()}: ${emails.size} users" }
        emails
            .filter { it.contains("@") && it.contains(".") }
            .forEach {
                teamsRepository.removeFromPending(it)
            }
    }

    /**
     * The repository record for the user is created before any pending-invite lookup, and a
     * pending invite is accepted on the team owner's behalf.
     */
    override suspend fun onUserCreated(userId: String, email: String) {
        teamsRepository.newUser(userId)
        val team = teamsRepository.getUserPendingTeam(email) ?: return
        logger.info { "User created with pending invite: ${userId.logUser()} for ${team.id.logTeam()}" }
        // addUserToTeam already clears the pending email when activation succeeds; this second
        // removal also covers adds whose activation failed.
        val added = addUserToTeam(userId, team.id, team.owner)
        if (added) {
            logger.info { "User added by pending invite: ${userId.logUser()} for ${team.id.logTeam()}" }
            teamsRepository.removeFromPending(email)
        }
    }

    /**
     * No ownership or state check is made here; the repository delete is called directly.
     */
    override suspend fun forceDeleteTeam(teamId: String) {
        teamsRepository.delete(teamId)
    }

    companion object {
        private val logger = KotlinLogging.logger {}
    }

    /**
     * Only id, name, state, seats, pending emails and converted permissions are exposed; owner and
     * expiration stay internal.
     */
    override suspend fun convertToUiTeamInfo(team: TeamInfo): UiTeamInfo = with(team) {
        UiTeamInfo(
            id = id,
            name = name,
            state = state,
            availableSeats = availableSeats,
            pendingEmails = pendingEmails,
            permissions = uiConversionManager.getUserInfoPermissions(permissions),
        )
    }

    /**
     * A creation failure throws through getOrThrow. Seats are then applied by looking up the team
     * through userId, and a seat count below 1 leaves the seat limit unchanged. The team is read
     * again so the caller sees the seat change.
     */
    override suspend fun createTeam(userId: String, teamName: String, seats: Int): TeamInfo {
        logger.info { "Create team internally for user: ${userId.logUser()}, teamName: $teamName, seats: $seats" }
        val createdTeam = teamsRepository.createTeam(
            createTeamRequest = CreateTeamRequest(teamName),
            userId = userId,
        ).getOrThrow()
        setAvailableSeats(userId, seats)
        return teamsRepository.getTeam(createdTeam.id)
    }

    /**
     * Returns null when the user has no team or the lookup fails.
     */
    override suspend fun getTeamIdWithOwner(teamMemberUserId: String): TeamIdHolder? {
        return teamsRepository.getTeamByUser(teamMemberUserId).getOrNull()?.let {
            TeamIdHolder(
                userId = it.owner,
                teamId = it.id
            )
        }
    }

    /**
     * The auth-side member subscription is deactivated only after the repository removal succeeds;
     * failures are logged and nothing is returned to the caller.
     */
    override suspend fun deleteUserFromTeam(userId: String, teamId: String, actionedByUserId: String) {
        logger.info { "Delete user from ${teamId.logTeam()}: ${userId.logUser()}" }
        val result = teamsRepository.removeUserFromTeam(
            userId = userId,
            teamId = teamId,
            principals = setOf(actionedByUserId)
        )
        if (result.isSuccess) {
            logger.info { "${userId.logUser()} deleted from ${teamId.logTeam()}" }
            val success = externalAuthUserManager.deactivateTeamMember(userId)
            if (success) {
                logger.info { "${userId.logUser()} Team Member subscription deactivated" }
            }
        }
        result.exceptionOrNull()?.let { e ->
            logger.error { "Delete ${userId.logUser()} from ${teamId.logTeam()} failed: ${e.message}" }
        }
    }

    /**
     * Wraps raw ids so log lines mark which one is a user and which a team.
     */
    private fun String.logUser() = "User(userId=$this)"
    private fun String.logTeam() = "Team(teamId=$this)"
}
