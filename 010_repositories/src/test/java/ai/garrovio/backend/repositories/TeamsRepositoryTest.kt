/*
 * Runs the team repository against an embedded Netty server serving the sync server's team routes
 * on a port the system picks, through a client configured as the comment below says. A single test
 * walks through name checks, a duplicate name rejected with 409, renaming, invites and their
 * removal, and sharing through permission deltas. The server is stopped in finally, so a failed
 * assert still releases the port.
 */
package ai.garrovio.backend.repositories

import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.repositories.groups.team.TeamsRepositoryClient
import ai.garrovio.backend.repositories.groups.team.TeamsRepositoryLocal
import ai.garrovio.sentinel.services.sync.syncServerTeams
import ai.garrovio.types.api.auth.PermissionAction
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.User
import ai.garrovio.types.api.team.CreateTeamRequest
import ai.garrovio.types.api.team.TeamInvite
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.cbor.cbor
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The team calls of the embedded app, as it sends them to the sync server: here to its stand-in, on a free port. */
class TeamsRepositoryTest {

    @Test
    fun `teams are created under unique names, renamed, read back, invited to and shared`() = runBlocking<Unit> {
        // Port 0 lets the system choose a free port, which is read back from the running engine.
        val server = embeddedServer(Netty, port = 0) { syncServerTeams() }.start()
        try {
            // The first connector's resolved port is the one actually bound.
            val port = server.engine.resolvedConnectors().first().port
            // the sync server client as the app configures it: CBOR bodies, error statuses thrown
            val client = HttpClient(Java) {
                // With expectSuccess, answers with an error status throw; the asserts on errorCode
                // show them arriving as BackendException carrying the status.
                expectSuccess = true
                install(ContentNegotiation) { cbor() }
                defaultRequest {
                    url("http://127.0.0.1:$port")
                    contentType(ContentType.Application.Cbor)
                }
            }
            val teams = TeamsRepositoryLocal(TeamsRepositoryClient(client))

            assertTrue(teams.isTeamNameAvailable("Sales"))
            val sales = teams.createTeam(CreateTeamRequest("Sales"))
            val ops = teams.createTeam(CreateTeamRequest("Ops"))
            // Once a team holds the name it is no longer available.
            assertFalse(teams.isTeamNameAvailable("Sales"))
            // Creating a second team under an existing name is refused with 409.
            assertEquals(409, assertFailsWith<BackendException> { teams.createTeam(CreateTeamRequest("Ops")) }.errorCode)

            assertEquals("Sales & Marketing", teams.renameTeam(sales.id, "Sales & Marketing").name)
            // Renaming frees the old name for reuse.
            assertTrue(teams.isTeamNameAvailable("Sales"))
            // The user's team resolves to the team created first, not the later one.
            assertEquals(sales.id, teams.getUserTeam()?.id)
            assertEquals("Sales & Marketing", teams.getUserTeamName())

            teams.inviteUsersByEmail(TeamInvite(sales.id, listOf("ann@example.com", "bob@example.com")))
            teams.removeInviteUsersByEmail(TeamInvite(sales.id, listOf("ann@example.com")))
            // Removing invites from a team id that does not exist fails with 404.
            assertEquals(404, assertFailsWith<BackendException> { teams.removeInviteUsersByEmail(TeamInvite("no-team", listOf("bob@example.com"))) }.errorCode)
            // Of the two invited addresses only the one not removed is still pending.
            assertEquals(setOf("bob@example.com"), teams.getUserTeam()?.pendingEmails)

            val owner = ops.permissions.owner
            assertEquals(owner, teams.getUiPermissionsOrNull(ops.id)?.owner)
            val shared = teams.updatePermissions(ops.id, PermissionsDelta(setOf("u2", "u3"), PermissionAction.CAN_VIEW))
            // Gives edit to one viewer and to the owner's own id; the asserts below show the owner
            // unchanged and the viewer kept in the view list as well.
            teams.updatePermissions(ops.id, PermissionsDelta(setOf("u3", owner.id), PermissionAction.CAN_EDIT))
            assertEquals(listOf("u2", "u3"), shared.canView.map { (it as User).id })
            val permissions = teams.getUiPermissionsOrNull(ops.id)
            assertEquals(owner, permissions?.owner)
            assertEquals(listOf("u2", "u3"), permissions?.canView?.map { (it as User).id })
            // The view list still holds both users, while edit holds only the one granted it.
            assertEquals(listOf("u3"), permissions?.canEdit?.map { (it as User).id })
        } finally {
            // Stops the embedded server even when an assert above has failed.
            server.stop()
        }
    }
}
