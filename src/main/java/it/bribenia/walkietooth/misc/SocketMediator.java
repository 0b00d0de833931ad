/*
 * Holds one shared socket in a static field so that separate parts of the app can pass the
 * connection between them.
 */
package it.bribenia.walkietooth.misc;

import androidx.annotation.Nullable;

import java.io.IOException;

public class SocketMediator {
    private static GenericSocket mSocket;

    public static void setSocket(@Nullable GenericSocket socket) {
        // Only clearing the socket closes the old one. Replacing it with another non-null socket
        // does not close the previous socket.
        if (socket == null && mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {}
        }

        mSocket = socket;
    }

    public static GenericSocket getSocket() {
        return mSocket;
    }
}
