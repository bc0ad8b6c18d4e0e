/*
 * Gives handlers access to the permission and service managers that the plugin owns.
 */
package app.calnovo.plugin

interface ManagerProvider {
    val serviceManager: ServiceManager
    val permissionManager: PermissionManager
}
