/*
 * Stand-in for the speaker box: NOT a rebuild of the real device, only a plain box that lets the
 * app's code run on a host (Robolectric tests, the launcher's start program). It speaks the wire
 * layout written at the top of src/main/jni/jlbluetooth.c and answers from the state its caller
 * gives it.
 *
 * Use, inside a Robolectric test (the shadows in this folder are registered for every test in
 * src/test/resources/robolectric.properties):
 *
 *   StandInBox.Config config = new StandInBox.Config();   // defaults below; change any field
 *   config.type = BluetoothDevice.DEVICE_TYPE_LE;          // CLASSIC (default): discovery + SPP;
 *                                                          // LE or DUAL: LE scan + GATT
 *   config.content = new File("stubs/box-content");        // served as SD card and USB disk
 *   StandInBox box = new StandInBox(config);
 *   BluetoothDevice device = box.putInRange();             // found, paired and connected from now
 *   ...
 *   box.leaveRange();                                      // drops the link, as a box switched off
 *
 * The phone's adapter must be on (shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)).
 * The box then answers startDiscovery (DISCOVERY_STARTED, ACTION_FOUND, DISCOVERY_FINISHED) and
 * startLeScan (onLeScan), bonds when asked (NONE -> BONDING -> BONDED broadcasts), takes one SPP
 * socket per connect, and serves GATT service AE00 (write AE01, notify AE02). A box belongs to the
 * test (application) that made it; StandInBox.reset() in a test's setup forgets every box.
 * Like a real box it pushes what changed: play states {1, mode, group, value}, {-124, mode} after a
 * mode change, attribute values after commands and inquiries. Its buttons: pushCommand(...).
 * For tests of the protocol: setAnswering(false) (a hung box), setWriteSize(n) (its bytes come in
 * pieces of n), received(command) (how many such commands came).
 */
package stubs.box;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInBox {

    /** What the box is and holds. */
    public static class Config {
        public String name = "Stand-in Box";
        public String address = "00:0B:0C:0D:0E:0F";
        /** BluetoothDevice.DEVICE_TYPE_CLASSIC, DEVICE_TYPE_LE or DEVICE_TYPE_DUAL */
        public int type = BluetoothDevice.DEVICE_TYPE_CLASSIC;
        /** In the box's order; mode k is {-124, k} and {1, k + 1, ...} on the wire */
        public List<String> modes = Arrays.asList("music.app", "bt_case.app", "radio.app",
                "linein.app", "udisk.app", "light.app");
        public int version = 1;
        public int volume = 8;
        public int maxVolume = 16;
        /** Six presets of ten bands, -12..12: popular, rock, rural, jazz, classical, custom */
        public int[][] eq = {
                {3, 2, 0, -1, -2, -1, 0, 2, 3, 3}, {5, 4, 2, 0, -1, 0, 2, 4, 5, 5},
                {2, 1, 0, 1, 2, 2, 1, 0, 1, 2}, {3, 2, 1, 2, -1, -1, 0, 1, 2, 3},
                {4, 3, 2, 1, -1, -1, 0, 2, 3, 4}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
        /** Folder served as SD card and USB disk; null: no card, no disk */
        public File content = new File("stubs/box-content");
        /** Radio, in tenths of MHz (875 = 87.5 MHz) */
        public int frequency = 875;
        public int[] channels = {875, 918, 1017};
        /** The stations a scan finds */
        public int[] stations = {875, 918, 965, 1017, 1069};
        public boolean lineInPlaying;
        public boolean usbPlaying;
        /** 0 off, 1 white, 2 colour, 3 colour blink, 0xff00 | n scene n */
        public int lightMode;
        public int brightness = 100;
        public int effects = 1;
        public int white = 255;
        public int red = 255;
        public int green;
        public int blue;
    }

    static final UUID SERVICE = UUID.fromString("0000AE00-0000-1000-8000-00805F9B34FB");
    static final UUID WRITE = UUID.fromString("0000AE01-0000-1000-8000-00805F9B34FB");
    static final UUID NOTIFY = UUID.fromString("0000AE02-0000-1000-8000-00805F9B34FB");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    private static final int TOTAL_TIME = 180;
    private static final int[] DEVICES = {0, 2}; // SD card 1, USB disk

    private static final Map<String, StandInBox> inRange = new HashMap<>();

    private final Config config;
    private final Application application = RuntimeEnvironment.getApplication();
    private BluetoothDevice device;

    private int mode;
    private int volume;
    private final int[][] eq;
    private int eqCurrent = 1;
    private final Node root;
    private final List<Node> files = new ArrayList<>();
    private final Map<Integer, Node> clusters = new HashMap<>();
    private int deviceIndex;
    private int file;
    private int usbFile;
    private int time;
    private boolean musicPlaying;
    private int playMode = 1;
    private int frequency;
    private final List<Integer> channels = new ArrayList<>();
    private boolean radioPlaying;
    private boolean lineInPlaying;
    private boolean usbPlaying;
    private int lightMode, brightness, effects, white, red, green, blue;

    private boolean answering = true;
    private int writeSize = Integer.MAX_VALUE;
    private final Map<Integer, Integer> received = new HashMap<>();
    private final ByteArrayOutputStream fromApp = new ByteArrayOutputStream();
    private final ByteArrayOutputStream toApp = new ByteArrayOutputStream();
    private SppLink spp;
    private GattLink gatt;

    public StandInBox(Config config) {
        this.config = config;
        volume = config.volume;
        eq = copy(config.eq);
        root = config.content == null ? null : new Node(config.content, null);
        frequency = config.frequency;
        for (int channel : config.channels) channels.add(channel);
        lineInPlaying = config.lineInPlaying;
        usbPlaying = config.usbPlaying;
        lightMode = config.lightMode;
        brightness = config.brightness;
        effects = config.effects;
        white = config.white;
        red = config.red;
        green = config.green;
        blue = config.blue;
    }

    /** Forgets every box; call it in each test's setup */
    public static synchronized void reset() {
        inRange.clear();
    }

    /** The box in range at address, made in the running test */
    static synchronized StandInBox at(String address) {
        StandInBox box = inRange.get(address);
        return box != null && box.application == RuntimeEnvironment.getApplication() ? box : null;
    }

    static synchronized List<StandInBox> all() {
        List<StandInBox> boxes = new ArrayList<>();
        for (StandInBox box : inRange.values()) {
            if (box.application == RuntimeEnvironment.getApplication()) boxes.add(box);
        }
        return boxes;
    }

    /** Switches the box on: from now on it can be found, paired and connected */
    public BluetoothDevice putInRange() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(config.address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(config.name);
        shadow.setType(config.type);
        shadow.setGattConnectionInterceptor(gatt -> new GattLink(gatt));
        synchronized (StandInBox.class) {
            inRange.put(config.address, this);
        }
        return device;
    }

    /** Switches the box off: the link drops */
    public void leaveRange() {
        synchronized (StandInBox.class) {
            inRange.remove(config.address);
        }
        disconnect();
    }

    /** Drops the link from the box's side */
    public synchronized void disconnect() {
        if (spp != null) spp.close();
        if (gatt != null) gatt.close();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** false: the box takes commands but answers none */
    public synchronized void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** The box writes what it sends in pieces of at most this many bytes (default: all at once) */
    public synchronized void setWriteSize(int writeSize) {
        this.writeSize = writeSize;
    }

    /** Sends the app a command from the box, as its buttons do: {1, mode, 2, action} in phone music */
    public synchronized void pushCommand(int... command) {
        push(command);
        flush();
    }

    /** How many commands starting with this byte the box got */
    public synchronized int received(int command) {
        Integer count = received.get((int) (byte) command);
        return count == null ? 0 : count;
    }

    String name() {
        return config.name;
    }

    boolean isClassic() {
        return config.type != BluetoothDevice.DEVICE_TYPE_LE;
    }

    boolean isLe() {
        return config.type != BluetoothDevice.DEVICE_TYPE_CLASSIC;
    }

    // ---- links ----

    synchronized SppLink acceptSpp() throws IOException {
        if (at(config.address) != this || !isClassic()) throw new IOException("box out of range");
        if (spp != null) spp.close();
        spp = new SppLink();
        return spp;
    }

    /** The box's end of an SPP socket: app writes go to the box, box writes to appIn */
    class SppLink {
        final Pipe appIn = new Pipe();
        final OutputStream appOut = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (appIn.isClosed()) throw new IOException("socket closed");
                fromApp(Arrays.copyOfRange(b, off, off + len));
            }
        };

        void close() {
            appIn.close();
            synchronized (StandInBox.this) {
                if (spp == this) spp = null;
            }
        }
    }

    /** A pipe any thread may read or close; close() ends a blocked read. A read takes one write at most. */
    static class Pipe extends InputStream {
        private final LinkedList<byte[]> writes = new LinkedList<>();
        private boolean closed;

        synchronized void feed(byte[] data) {
            writes.add(data);
            notifyAll();
        }

        synchronized boolean isClosed() {
            return closed;
        }

        @Override
        public synchronized int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            while (writes.isEmpty() && !closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            // Once the pipe is closed and its queued writes are read, this gives -1; a real
            // BluetoothSocket stream instead throws an IOException when its socket is closed.
            if (writes.isEmpty()) return -1;
            byte[] head = writes.removeFirst();
            int n = Math.min(len, head.length);
            System.arraycopy(head, 0, b, off, n);
            if (n < head.length) writes.addFirst(Arrays.copyOfRange(head, n, head.length));
            return n;
        }

        @Override
        public synchronized void close() {
            closed = true;
            notifyAll();
        }
    }

    /** The box's side of a GATT connection: wraps the app's callback to see its writes */
    class GattLink extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic notify;
        int mtu = 23;

        GattLink(BluetoothGatt gatt) {
            this.gatt = gatt;
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            app = shadow.getGattCallback();
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(notify);
            shadow.setGattCallback(this);
            // after connectGatt has returned, as a real link comes up later
            new Handler(Looper.getMainLooper()).post(() -> {
                synchronized (StandInBox.this) {
                    if (at(config.address) != StandInBox.this || !isLe()) return;
                    if (StandInBox.this.gatt != null) StandInBox.this.gatt.close();
                    StandInBox.this.gatt = this;
                }
                shadow.notifyConnection(config.address);
            });
        }

        void send(byte[] data) {
            for (int at = 0; at < data.length; at += mtu - 3) {
                byte[] piece = Arrays.copyOfRange(data, at, Math.min(data.length, at + mtu - 3));
                notify.setValue(piece);
                // The app's callback runs right here on whatever thread made the box send, while
                // Android delivers GATT callbacks on its own Bluetooth binder thread.
                app.onCharacteristicChanged(gatt, notify, piece);
            }
        }

        void close() {
            synchronized (StandInBox.this) {
                if (StandInBox.this.gatt == this) StandInBox.this.gatt = null;
            }
            new Handler(Looper.getMainLooper()).post(() ->
                    ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(config.address));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (StandInBox.this) {
                    if (StandInBox.this.gatt == this) StandInBox.this.gatt = null;
                }
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            this.mtu = mtu;
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, status);
            if (WRITE.equals(c.getUuid()) && StandInBox.this.gatt == this) fromApp(c.getValue());
        }
    }

    // ---- the wire ----

    /** Bytes from the app, as they come; every complete command is handled and answered */
    synchronized void fromApp(byte[] data) {
        fromApp.write(data, 0, data.length);
        byte[] buf = fromApp.toByteArray();
        int at = 0;
        while (buf.length - at >= 10) {
            if ((buf[at] & 0xFF) != 0xFE || (buf[at + 1] & 0xFF) != 0xDC || (buf[at + 2] & 0xFF) != 0xBA) {
                at++;
                continue;
            }
            int n = buf[at + 5] & 0xFF, m = (buf[at + 6] & 0xFF) << 8 | buf[at + 7] & 0xFF;
            int total = 10 + n + m;
            if (buf.length - at < total) break;
            int sum = 0;
            for (int i = at + 3; i < at + 8 + n + m; i++) sum += buf[i];
            if ((sum & 0xFF) != (buf[at + total - 2] & 0xFF) || (buf[at + total - 1] & 0xFF) != 0xEF) {
                at++;
                continue;
            }
            if (buf[at + 3] == 0 && n > 0) { // a command
                byte[] command = Arrays.copyOfRange(buf, at + 8, at + 8 + n);
                received.merge((int) command[0], 1, Integer::sum);
                if (answering) handle(buf[at + 4] & 0xFF, command, Arrays.copyOfRange(buf, at + 8 + n, at + 8 + n + m));
            }
            at += total;
        }
        fromApp.reset();
        fromApp.write(buf, at, buf.length - at);
        flush();
    }

    /** Sends the app what the box has to send */
    private void flush() {
        byte[] out = toApp.toByteArray();
        toApp.reset();
        for (int i = 0; i < out.length; i += writeSize) {
            byte[] piece = Arrays.copyOfRange(out, i, (int) Math.min(out.length, (long) i + writeSize));
            if (spp != null) spp.appIn.feed(piece);
            if (gatt != null) gatt.send(piece);
        }
    }

    private void packet(int type, int seq, byte[] command, byte[] payload) {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(0xFE);
        p.write(0xDC);
        p.write(0xBA);
        p.write(type);
        p.write(seq);
        p.write(command.length);
        p.write(payload.length >> 8);
        p.write(payload.length);
        p.write(command, 0, command.length);
        p.write(payload, 0, payload.length);
        int sum = 0;
        for (byte b : Arrays.copyOfRange(p.toByteArray(), 3, p.size())) sum += b;
        p.write(sum);
        p.write(0xEF);
        toApp.write(p.toByteArray(), 0, p.size());
    }

    private void reply(int seq, int status, int value, byte[] payload) {
        packet(1, seq, new byte[]{(byte) status, (byte) value}, payload);
    }

    private void push(byte[] command, byte[] payload) {
        packet(2, 0, command, payload);
    }

    private void push(int... command) {
        byte[] bytes = new byte[command.length];
        for (int i = 0; i < command.length; i++) bytes[i] = (byte) command[i];
        push(bytes, new byte[0]);
    }

    /** {1, mode + 1, 0, 0} and the values of ids (all of the mode's when ids is empty) */
    private void pushAttributes(int mode, String... ids) {
        Map<String, byte[]> all = attributes(mode);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (String id : ids.length == 0 ? all.keySet().toArray(new String[0]) : ids) {
            byte[] value = all.get(id);
            if (value == null) continue;
            b.write(id.getBytes(StandardCharsets.US_ASCII), 0, 4);
            b.write(value.length >> 8);
            b.write(value.length);
            b.write(value, 0, value.length);
        }
        push(new byte[]{1, (byte) (mode + 1), 0, 0}, b.toByteArray());
    }

    private static byte[] ints(int... values) {
        byte[] b = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            for (int k = 0; k < 4; k++) b[i * 4 + k] = (byte) (values[i] >> (24 - 8 * k));
        }
        return b;
    }

    private static int int32(byte[] b, int at) {
        return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | b[at + 3] & 0xFF;
    }

    private static byte[] name(String name) {
        byte[] text = name.getBytes(StandardCharsets.UTF_16LE);
        byte[] b = new byte[text.length + 1]; // encoding 0: UTF-16LE
        System.arraycopy(text, 0, b, 1, text.length);
        return b;
    }

    /** The common attributes and those of mode (an index into the box's modes) */
    private Map<String, byte[]> attributes(int mode) {
        Map<String, byte[]> a = new LinkedHashMap<>();
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        for (String m : config.modes) {
            names.write(m.length());
            names.write(m.getBytes(StandardCharsets.US_ASCII), 0, m.length());
        }
        a.put("MODI", names.toByteArray());
        a.put("MVOL", ints(config.maxVolume));
        a.put("CVOL", ints(volume));
        a.put("EQSL", ints(0x3F));
        byte[] values = new byte[60];
        for (int i = 0; i < 60; i++) values[i] = (byte) eq[i / 10][i % 10];
        a.put("EQVL", values);
        a.put("EQCU", ints(eqCurrent));
        switch (mode >= 0 && mode < config.modes.size() ? config.modes.get(mode) : "") {
            case "music.app":
                a.put("CDEV", ints(DEVICES[deviceIndex]));
                if (!files.isEmpty()) {
                    a.put("CLUS", ints(files.get(file).cluster));
                    a.put("FILN", name(files.get(file).name));
                    a.put("CURF", ints(file + 1));
                }
                a.put("TOTF", ints(files.size()));
                a.put("CURT", ints(time));
                a.put("SATT", ints(0));
                a.put("TOTT", ints(TOTAL_TIME));
                a.put("PLMD", ints(31));
                a.put("PLCU", ints(playMode));
                break;
            case "udisk.app":
                if (!files.isEmpty()) {
                    a.put("CLUS", ints(files.get(usbFile).cluster));
                    a.put("FILN", name(files.get(usbFile).name));
                }
                break;
            case "radio.app":
                a.put("FMCP", ints(frequency));
                a.put("FMCF", ints(channels.indexOf(frequency) + 1));
                int[] list = new int[channels.size()];
                for (int i = 0; i < list.length; i++) list[i] = channels.get(i);
                a.put("FMTF", ints(list));
                break;
            case "light.app":
                a.put("LMOD", ints(lightMode));
                a.put("LBRI", ints(brightness));
                a.put("LEFF", ints(effects));
                a.put("LWHI", ints(white));
                a.put("LRED", ints(red));
                a.put("LGRR", ints(green));
                a.put("LBLU", ints(blue));
                break;
            default:
                break;
        }
        return a;
    }

    // ---- commands ----

    private void handle(int seq, byte[] c, byte[] payload) {
        int status = 0, value = 0;
        byte[] data = new byte[0];
        int current = mode;
        switch (c[0]) {
            case -128: // version
                value = config.version;
                break;
            case -123: // mode get
                data = new byte[]{(byte) mode};
                break;
            case -124: // mode set
                if (c.length < 2 || c[1] < 0 || c[1] >= config.modes.size()) {
                    status = 1;
                } else if (root == null && (config.modes.get(c[1]).equals("music.app") || config.modes.get(c[1]).equals("udisk.app"))) {
                    status = 1;
                    value = 32; // no card / disk
                } else {
                    mode = c[1];
                }
                break;
            case -127: // volume up
            case -126: // volume down
            case -125: // volume set
                int target = c[0] == -125 ? (c.length > 1 ? c[1] : volume) : volume + (c[0] == -127 ? 1 : -1);
                volume = Math.max(0, Math.min(config.maxVolume, target));
                break;
            case -120: // EQ
                status = eq(c) ? 0 : 1;
                break;
            case -112: // inquiry: nothing new
                break;
            case 1:
                if (c.length >= 3 && c[2] == 1) { // attribute inquiry
                    inquiry(seq, c[1], payload);
                    return;
                }
                if (c.length < 3 || c[1] < 1 || c[1] > config.modes.size()) {
                    status = 1;
                    break;
                }
                int mark = toApp.size();
                reply(seq, 0, 0, new byte[0]); // the pushes follow the reply
                int[] failed = modeCommand(c[1] - 1, c, payload);
                if (failed != null) { // refused before any push: the reply says so instead
                    byte[] before = toApp.toByteArray();
                    toApp.reset();
                    toApp.write(before, 0, mark);
                    reply(seq, failed[0], failed[1], new byte[0]);
                }
                return;
            default:
                status = 1;
                break;
        }
        reply(seq, status, value, data);
        if (status != 0) return;
        switch (c[0]) {
            case -124:
                push(-124, mode);
                playState(mode);
                break;
            case -127:
            case -126:
            case -125:
                pushAttributes(current, "CVOL");
                break;
            case -120:
                if (c[1] == 0 || c[1] == 4) pushAttributes(current, "EQCU"); // select, next
                if (c[1] == 1 || c[1] == 3) pushAttributes(current, "EQSL", "EQVL"); // set, reset
                break;
            default:
                break;
        }
    }

    private boolean eq(byte[] c) {
        if (c.length < 2) return false;
        int index = c.length > 2 ? Integer.numberOfTrailingZeros(c[2] & 0xFF) : -1;
        switch (c[1]) {
            case 0: // select
                if (index >= 6) return false;
                eqCurrent = 1 << index;
                return true;
            case 1: // set
                if (c.length < 13) return false;
                if (index >= 6) index = Integer.numberOfTrailingZeros(eqCurrent);
                for (int i = 0; i < 10; i++) eq[index][i] = c[3 + i];
                return true;
            case 2: // save: the presets are kept as they are
                return true;
            case 3: // reset
                if (index >= 6) return false;
                eq[index] = config.eq[index].clone();
                return true;
            case 4: // next
                eqCurrent = 1 << (Integer.numberOfTrailingZeros(eqCurrent) + 1) % 6;
                return true;
            default:
                return false;
        }
    }

    /** {1, m, 1} + ids: the values of ids, or all (no ids), of mode m (1-based) */
    private void inquiry(int seq, int m, byte[] payload) {
        if (m < 1 || m > config.modes.size()) {
            reply(seq, 1, 0, new byte[0]);
            return;
        }
        String[] ids = new String[payload.length / 4];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new String(payload, i * 4, 4, StandardCharsets.US_ASCII);
        }
        reply(seq, 0, 0, new byte[0]);
        pushAttributes(m - 1, ids);
    }

    /** {1, m + 1, group, ...}: pushes what changed; returns {status, value} when it fails */
    private int[] modeCommand(int m, byte[] c, byte[] payload) {
        int group = c[2], sub = c.length > 3 ? c[3] : 0;
        switch (config.modes.get(m)) {
            case "music.app":
                return music(m, group, sub, c, payload);
            case "radio.app":
                return radio(m, group, sub, c);
            case "linein.app":
                if (group != 2 || sub < 0 || sub > 1) return new int[]{1, 0};
                lineInPlaying = sub == 0;
                playState(m);
                return null;
            case "udisk.app":
                if (group != 2 || sub < 0 || sub > 3) return new int[]{1, 0};
                if (files.isEmpty()) return new int[]{1, 32};
                if (sub >= 2) {
                    usbFile = (usbFile + (sub == 2 ? files.size() - 1 : 1)) % files.size();
                    pushAttributes(m, "CLUS", "FILN");
                }
                usbPlaying = sub != 1;
                playState(m);
                return null;
            case "light.app":
                return light(m, group, sub, payload);
            default:
                return new int[]{1, 0};
        }
    }

    private int[] music(int m, int group, int sub, byte[] c, byte[] payload) {
        switch (group) {
            case -2: { // folder listing
                Node folder = payload.length >= 9 ? clusters.get(int32(payload, payload.length - 4)) : null;
                if (folder == null || folder.children == null) return new int[]{1, 0};
                int start = Math.max(1, (payload[0] & 0xFF) << 8 | payload[1] & 0xFF);
                int count = (payload[2] & 0xFF) << 8 | payload[3] & 0xFF;
                List<Node> page = new ArrayList<>();
                page.add(folder);
                for (int i = start - 1; i < folder.children.size() && i < start - 1 + count; i++) {
                    page.add(folder.children.get(i));
                }
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.write(start >> 8);
                b.write(start);
                b.write(page.size() >> 8);
                b.write(page.size());
                for (Node node : page) {
                    byte[] text = node.name.getBytes(StandardCharsets.UTF_16LE);
                    b.write(node.children == null ? 1 : 0);
                    b.write(ints(node.cluster), 0, 4);
                    b.write(0); // UTF-16LE
                    b.write(text.length);
                    b.write(text, 0, text.length);
                }
                push(new byte[]{1, (byte) (m + 1), -2, 0}, b.toByteArray());
                return null;
            }
            case -3: { // play a file
                Node node = payload.length >= 4 ? clusters.get(int32(payload, payload.length - 4)) : null;
                if (node == null || node.children != null) return new int[]{1, 0};
                play(m, files.indexOf(node));
                return null;
            }
            case 3: // play control
                if (files.isEmpty()) return new int[]{1, 32};
                if (sub == 0 || sub == 1) {
                    musicPlaying = sub == 0;
                    playState(m);
                } else if (sub == 2 || sub == 3) {
                    time = Math.max(0, Math.min(TOTAL_TIME, time + (sub == 2 ? 10 : -10)));
                    pushAttributes(m, "CURT");
                } else {
                    return new int[]{1, 0};
                }
                return null;
            case 2: // previous / next file
                if (files.isEmpty()) return new int[]{1, 32};
                if (sub != 0 && sub != 1) return new int[]{1, 0};
                play(m, (file + (sub == 0 ? files.size() - 1 : 1)) % files.size());
                return null;
            case 6: // device: previous, next, set
                if (sub == 2) {
                    int wanted = c.length > 4 ? c[4] : -1;
                    int index = wanted == DEVICES[0] ? 0 : wanted == DEVICES[1] ? 1 : -1;
                    if (index < 0 || root == null) return new int[]{1, 32};
                    deviceIndex = index;
                } else if (sub == 0 || sub == 1) {
                    if (root == null) return new int[]{1, 32};
                    deviceIndex = 1 - deviceIndex;
                } else {
                    return new int[]{1, 0};
                }
                file = 0;
                time = 0;
                pushAttributes(m, "CDEV", "CLUS", "FILN", "CURF", "TOTF", "CURT", "TOTT");
                return null;
            case 7: // play mode: one of 1, 2, 4, 8, 16, or 0xFF for the next one
                int wanted = sub & 0xFF;
                if (wanted == 0xFF) {
                    playMode = playMode == 16 ? 1 : playMode << 1;
                } else if (Integer.bitCount(wanted) == 1 && wanted <= 16) {
                    playMode = wanted;
                } else {
                    return new int[]{1, 0};
                }
                pushAttributes(m, "PLCU");
                return null;
            default:
                return new int[]{1, 0};
        }
    }

    private void play(int m, int index) {
        file = index;
        time = 0;
        musicPlaying = true;
        pushAttributes(m, "CLUS", "FILN", "CURF", "TOTF", "CURT", "SATT", "TOTT");
        playState(m);
    }

    private int[] radio(int m, int group, int sub, byte[] c) {
        int arg = c.length > 5 ? (c[4] & 0xFF) << 8 | c[5] & 0xFF : -1;
        if (group == 2) { // scan
            if (sub == 0) {
                channels.clear();
                for (int station : config.stations) channels.add(station);
                if (!channels.isEmpty()) frequency = channels.get(0);
                pushAttributes(m, "FMTF", "FMCF", "FMCP");
            } else if (sub == 1 || sub == 2) {
                int found = frequency;
                for (int station : config.stations) {
                    if (sub == 1 ? station > frequency && (found == frequency || station < found)
                            : station < frequency && (found == frequency || station > found)) found = station;
                }
                frequency = found;
                pushAttributes(m, "FMCP", "FMCF");
            } else if (sub != 3 && sub != 5) {
                return new int[]{1, 0};
            }
            return null;
        }
        if (group != 3) return new int[]{1, 0};
        int channel = channels.indexOf(frequency); // -1: not a saved channel
        switch (sub) {
            case 0: // previous channel
            case 1: // next channel
                if (channels.isEmpty()) return new int[]{1, 0};
                channel = sub == 0 ? (channel <= 0 ? channels.size() - 1 : channel - 1) : (channel + 1) % channels.size();
                frequency = channels.get(channel);
                break;
            case 2: // previous frequency
            case 3: // next frequency
                frequency = Math.max(875, Math.min(1080, frequency + (sub == 2 ? -1 : 1)));
                break;
            case 4: // save frequency as a channel
                if (arg < 875 || arg > 1080) return new int[]{1, 0};
                if (!channels.contains(arg)) channels.add(arg);
                pushAttributes(m, "FMTF", "FMCF");
                return null;
            case 5: // remove channel
                if (arg < 1 || arg > channels.size()) return new int[]{1, 0};
                channels.remove(arg - 1);
                pushAttributes(m, "FMTF", "FMCF");
                return null;
            case 6: // select channel
                if (arg < 1 || arg > channels.size()) return new int[]{1, 0};
                frequency = channels.get(arg - 1);
                break;
            case 7: // select frequency
                if (arg < 875 || arg > 1080) return new int[]{1, 0};
                frequency = arg;
                break;
            case 8: // play
            case 9: // pause
                radioPlaying = sub == 8;
                playState(m);
                return null;
            default:
                return new int[]{1, 0};
        }
        pushAttributes(m, "FMCP", "FMCF");
        return null;
    }

    private int[] light(int m, int group, int sub, byte[] payload) {
        boolean wasOn = lightMode != 0;
        if (group == 2) { // off, white, colour, colour blink; with the values given
            if (sub < 0 || sub > 3) return new int[]{1, 0};
            lightMode = sub;
            for (int at = 0; at + 10 <= payload.length; at += 6 + ((payload[at + 4] & 0xFF) << 8 | payload[at + 5] & 0xFF)) {
                int v = int32(payload, at + 6);
                switch (new String(payload, at, 4, StandardCharsets.US_ASCII)) {
                    case "LBRI": brightness = v; break;
                    case "LEFF": effects = v; break;
                    case "LWHI": white = v; break;
                    case "LRED": red = v; break;
                    case "LGRR": green = v; break;
                    case "LBLU": blue = v; break;
                    default: break;
                }
            }
            pushAttributes(m, "LMOD", "LBRI", "LEFF", "LWHI", "LRED", "LGRR", "LBLU");
        } else if (group == 3) { // scene
            if (sub < 0 || sub > 5) return new int[]{1, 0};
            lightMode = 0xff00 | sub;
            pushAttributes(m, "LMOD");
        } else {
            return new int[]{1, 0};
        }
        if (wasOn != (lightMode != 0)) push(-119, lightMode != 0 ? 1 : 0);
        return null;
    }

    /** {1, m + 1, group, value}: the play state of mode m, for the modes that play */
    private void playState(int m) {
        switch (config.modes.get(m)) {
            case "music.app": push(1, m + 1, 3, musicPlaying ? 0 : 1); break;
            case "radio.app": push(1, m + 1, 3, radioPlaying ? 8 : 9); break;
            case "linein.app": push(1, m + 1, 2, lineInPlaying ? 0 : 1); break;
            case "udisk.app": push(1, m + 1, 2, usbPlaying ? 0 : 1); break;
            default: break;
        }
    }

    private static int[][] copy(int[][] a) {
        int[][] b = new int[a.length][];
        for (int i = 0; i < a.length; i++) b[i] = a[i].clone();
        return b;
    }

    /** A folder (children != null) or file of the content folder, with its cluster number */
    private class Node {
        final String name;
        final int cluster;
        final List<Node> children;

        Node(File f, Node parent) {
            cluster = parent == null ? 0 : clusters.size();
            name = parent == null ? "ROOT" : f.getName();
            clusters.put(cluster, this);
            if (f.isDirectory()) {
                children = new ArrayList<>();
                File[] list = f.listFiles();
                if (list == null) list = new File[0];
                // folders first, then by name
                Arrays.sort(list, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareTo(b.getName()));
                for (File child : list) children.add(new Node(child, this));
            } else {
                children = null;
                files.add(this);
            }
        }
    }
}
