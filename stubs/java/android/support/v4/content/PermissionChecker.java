/*
 * Stand-in for android.support.v4.content.PermissionChecker (support-v4, not served here): a
 * permission counts as granted when the framework grants it to this process and the app op that
 * goes with it (if any) is allowed for this package.
 */
package android.support.v4.content;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public final class PermissionChecker {
    public static final int PERMISSION_GRANTED = PackageManager.PERMISSION_GRANTED;
    public static final int PERMISSION_DENIED = PackageManager.PERMISSION_DENIED;
    public static final int PERMISSION_DENIED_APP_OP = PackageManager.PERMISSION_DENIED - 1;

    private PermissionChecker() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        int uid = Process.myUid();
        if (context.checkPermission(permission, Process.myPid(), uid) == PackageManager.PERMISSION_DENIED) {
            return PERMISSION_DENIED;
        }
        String op = AppOpsManager.permissionToOp(permission);
        if (op == null) return PERMISSION_GRANTED;
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        // Only checks the op; support-v4 notes it through noteProxyOp instead.
        if (appOps != null && appOps.unsafeCheckOpNoThrow(op, uid, context.getPackageName()) != AppOpsManager.MODE_ALLOWED) {
            return PERMISSION_DENIED_APP_OP;
        }
        return PERMISSION_GRANTED;
    }
}
