/*
 * Declares two suspending conversions: one turns stored permissions into their UI form, and the
 * other takes a permissions delta and returns a delta of the same type.
 */
package ai.garrovio.backend.dataflow.permissions

import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.UiPermissions

interface UiConversionManager {
    suspend fun getUserInfoPermissions(permissions: Permissions): UiPermissions
    suspend fun fixPermissionsDelta(permissionsDelta: PermissionsDelta): PermissionsDelta
}
