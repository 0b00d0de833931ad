/*
 * Wraps either a Bluetooth socket or a TCP socket, so callers can get streams, close the socket
 * and size the send buffer without knowing the transport. The Bluetooth constructor fixes the type
 * tag itself. The TCP constructor takes the tag from the caller and also keeps the Wi-Fi P2P
 * manager and channel. Because of that, closing a TCP socket that was created with a channel also
 * removes the P2P group.
 */
package it.bribenia.walkietooth.misc;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.LocalSocket;
import android.net.wifi.p2p.WifiP2pManager;

import androidx.annotation.StringDef;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;

public class GenericSocket {

    public final static String SOCKET_BLUETOOTH = "bluetooth";
    public final static String SOCKET_WIFI = "wifi";
    public final static String SOCKET_WIFI_DIRECT = "wifi_direct";
    public final static String SOCKET_HOTSPOT_WIFI = "hotspot_wifi";

    /**
     * Limits the type tag to the four constants above for annotation-aware tooling. At runtime any
     * string is accepted.
     */
    @StringDef({SOCKET_BLUETOOTH, SOCKET_WIFI, SOCKET_WIFI_DIRECT, SOCKET_HOTSPOT_WIFI})
    public @interface SocketType {}
    
    private WifiP2pManager wifiP2pManager;
    private Object mSocket = null;
    /**
     * Stays null for Bluetooth sockets and for TCP sockets made without a channel, and that skips
     * group removal on close.
     */
    private WifiP2pManager.Channel mP2pChannel = null;
    @SocketType
    private String mSocketType;

    public GenericSocket(BluetoothSocket socket) {
        mSocket = socket;
        mSocketType = SOCKET_BLUETOOTH;
    }

    public GenericSocket(Socket socket, Context context, WifiP2pManager.Channel p2pChannel, @SocketType String socketType) {
        wifiP2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        mSocket = socket;
        mP2pChannel = p2pChannel;
        mSocketType = socketType;
    }

    public InputStream getInputStream() throws IOException {
        // Dispatch goes by the wrapped object's runtime type. Any other object, including null,
        // fails both instanceof checks and yields a plain IOException.
        if (mSocket instanceof Socket)
            return ((Socket) mSocket).getInputStream();
        else if (mSocket instanceof BluetoothSocket)
            return ((BluetoothSocket) mSocket).getInputStream();
        else
            throw new IOException();
    }

    public OutputStream getOutputStream() throws IOException {
        if (mSocket instanceof Socket)
            return ((Socket) mSocket).getOutputStream();
        else if (mSocket instanceof BluetoothSocket)
            return ((BluetoothSocket) mSocket).getOutputStream();
        else
            throw new IOException();
    }

    public void close() throws IOException {
        if (mSocket instanceof Socket) {
            ((Socket) mSocket).close();
            // The socket is closed first, then the P2P group is removed with no result listener,
            // so the outcome of the removal is never reported.
            if (mP2pChannel != null)
                wifiP2pManager.removeGroup(mP2pChannel, null);
        } else if (mSocket instanceof BluetoothSocket) {
            ((BluetoothSocket) mSocket).close();
        }
    }

    public void setSendBufferSize(int size) {
        if (mSocket instanceof BluetoothSocket) {
            // BluetoothSocket has no public setter; reach its underlying LocalSocket via reflection
            try {
                // Any failure along this path, from a missing field to the size call itself, is
                // swallowed and the method returns normally.
                Field socketField = BluetoothSocket.class.getDeclaredField("mSocket");
                socketField.setAccessible(true);
                LocalSocket socket = (LocalSocket) socketField.get(mSocket);
                socket.setSendBufferSize(size);
            } catch (Exception e) {}
        } else if (mSocket instanceof Socket) {
            try {
                ((Socket) mSocket).setSendBufferSize(size);
            } catch (Exception e) {
                // When the requested size is rejected, this falls back to 4096 bytes.
                try {
                    ((Socket) mSocket).setSendBufferSize(4096);
                } catch (Exception e1) {}
            }
        }
    }

    @SocketType
    public String getSocketType() {
        return mSocketType;
    }
}
