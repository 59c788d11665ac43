/* Stand-in for the support library's ContextCompat: hands on to the framework's own calls. */
package android.support.v4.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }

    public static ComponentName startForegroundService(Context context, Intent intent) {
        // The support library calls startService below API 26; this stub always calls
        // startForegroundService.
        return context.startForegroundService(intent);
    }
}
