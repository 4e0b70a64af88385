/*
 * The host's part of a phone, not part of the app: an Activity shadow whose getCurrentFocus()
 * answers the window's focused view, as a phone does. Robolectric's own shadow answers only what
 * its setCurrentFocus() was given, and Robolectric gives no view the window's focus. A phone gives
 * the first focusable view of a window the focus when it is laid out, and again when the focused
 * view is removed (for an app that targets an SDK below 28), so when no view has the focus this
 * gives it to that view before answering.
 */
package stubs.host;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class HostActivityShadow extends ShadowActivity {

    @Implementation
    @Override
    protected View getCurrentFocus() {
        // Unlike Activity.getCurrentFocus, which only reads focus, this may move it.
        Window window = realActivity.getWindow();
        View decor = window == null ? null : window.peekDecorView();
        if (decor == null) {
            return null;
        }
        if (decor.findFocus() == null) {
            decor.restoreDefaultFocus();
        }
        return decor.findFocus();
    }
}
