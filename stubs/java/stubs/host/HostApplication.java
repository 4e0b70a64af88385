/*
 * Host stand-in, not part of the app: Robolectric runs the real JL_Application through this
 * subclass (robolectric.properties: application=). A phone grants the permissions that the
 * manifest asks for when the app is installed (targetSdk 22); Robolectric grants none, so this
 * grants them before the app's own onCreate runs.
 */
package stubs.host;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jieli.bluetooth.chest.application.JL_Application;

import static org.robolectric.Shadows.shadowOf;

public class HostApplication extends JL_Application {
    @Override
    public void onCreate() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                shadowOf(this).grantPermissions(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
