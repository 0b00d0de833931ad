/*
 * Wraps either a Bluetooth or a TCP server socket behind one close method, picking the cast by
 * runtime type.
 */
package it.bribenia.walkietooth.misc;

import android.bluetooth.BluetoothServerSocket;

import java.io.IOException;
import java.net.ServerSocket;

public class GenericServerSocket {
    private Object mSocket = null;

    public GenericServerSocket(BluetoothServerSocket socket) {
        mSocket = socket;
    }

    public GenericServerSocket(ServerSocket socket) {
        mSocket = socket;
    }

    public void close() throws IOException {
        // Anything that is not a ServerSocket is cast as a BluetoothServerSocket.
        if (mSocket instanceof ServerSocket)
            ((ServerSocket) mSocket).close();
        else
            ((BluetoothServerSocket) mSocket).close();
    }
}
