/*
 * Stand-in glue under Robolectric: a shadow of BluetoothDevice whose RFCOMM socket is served by the dongle
 * stand-in (DongleStandIn) instead of a radio.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

@Implements(BluetoothDevice.class)
public class DongleShadow extends ShadowBluetoothDevice {

    /** The stand-in that serves the next socket. */
    public static DongleStandIn dongle;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        // A new socket each time: the superclass hands out one socket until the test ends.
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = shadowOf(socket);
        PipedOutputStream toApp = shadow.getInputStreamFeeder();
        PipedInputStream fromApp = shadow.getOutputStreamSink();
        dongle.attach(fromApp, toApp);
        return socket;
    }
}
