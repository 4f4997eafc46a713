/*
 * Holds the push service permission name, built from the application id.
 */
package app.banner;

public final class PushPermissions {
    public static final class GetuiPermission {
        public static final String PERMISSION_GETUI = "getui.permission.GetuiService.com.melledor.hippo";
    }
}
