/*
 * Host stand-in, not part of the app: Robolectric runs the real JL_Application through this
 * subclass (robolectric.properties: application=). It does what a phone's system does for an
 * installed app and Robolectric does not: it grants the permissions that the manifest asks for
 * (at install, targetSdk 22) before the app's own onCreate runs, and it answers bindService for
 * each service that the manifest declares with that service's own binder.
 */
package stubs.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.jieli.bluetooth.chest.application.JL_Application;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

public class HostApplication extends JL_Application {
    @Override
    public void onCreate() {
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (info.requestedPermissions != null) {
            shadowOf(this).grantPermissions(info.requestedPermissions);
        }
        super.onCreate();
        if (info.services != null) {
            for (ServiceInfo serviceInfo : info.services) {
                bindServiceOnRequest(serviceInfo.name);
            }
        }
    }

    private void bindServiceOnRequest(String name) {
        try {
            Class<? extends Service> serviceClass = Class.forName(name).asSubclass(Service.class);
            Intent intent = new Intent(this, serviceClass);
            // Each service is created here at start, not on its first bind as on a phone.
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(this, serviceClass), Robolectric.setupService(serviceClass).onBind(intent));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
