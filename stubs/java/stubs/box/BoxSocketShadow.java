/*
 * Part of the stand-in speaker box (see StandInBox), not a rebuild of any device: a
 * BluetoothSocket shadow whose streams lead to the box; any thread may use them, and close() ends
 * a blocked read. Sockets not made for a box behave as with Robolectric's own shadow.
 */
package stubs.box;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class BoxSocketShadow extends ShadowBluetoothSocket {
    StandInBox box;
    private StandInBox.SppLink link;

    @Implementation
    @Override
    protected void connect() throws IOException {
        if (box == null) {
            super.connect();
            return;
        }
        link = box.acceptSpp();
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        // This throws before connect(), as link is still null; Android's socket has its streams
        // from creation.
        return box == null ? super.getInputStream() : link.appIn;
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return box == null ? super.getOutputStream() : link.appOut;
    }

    @Implementation
    @Override
    protected boolean isConnected() {
        return box == null ? super.isConnected() : link != null && !link.appIn.isClosed();
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        if (box == null) {
            super.close();
        } else if (link != null) {
            link.close();
        }
    }
}
