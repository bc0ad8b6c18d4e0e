/*
 * Reports a PermissionManager result code, or an exception when a request returns no grant
 * results.
 */
package app.calnovo.plugin

interface PermissionCallback {
    fun onResult(code: Int)
    fun onError(exception: Exception)
}
