/*
 * Drives the connect screen under Robolectric and checks each way of linking two phones: Bluetooth
 * server and client, Wi-Fi Direct, plain Wi-Fi server and client, and hotspot. Each test opens the
 * screen through the main screen's audio button, presses a mode button, and then feeds the
 * platform the broadcasts, results or socket connections a real phone would give. It then waits
 * for the communication screen to start with a socket left in SocketMediator. Real loopback
 * sockets on AUDIO_PORT act as the peer's side. DiscoveringWifiP2pManager keeps static fields that
 * a test and the shadow share, so closeSockets resets them after every test.
 */
package it.bribenia.walkietooth;

import static it.bribenia.walkietooth.TestSupport.await;
import static it.bribenia.walkietooth.TestSupport.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;

import it.bribenia.walkietooth.activities.CommunicationActivity;
import it.bribenia.walkietooth.activities.MainActivity;
import it.bribenia.walkietooth.fragments.ConnectFragment;
import it.bribenia.walkietooth.fragments.MainFragment;
import it.bribenia.walkietooth.misc.CircularProgressDrawable;
import it.bribenia.walkietooth.misc.GenericSocket;
import it.bribenia.walkietooth.misc.SocketMediator;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ConnectScreenTest {
    /**
     * Port the Wi-Fi and Wi-Fi Direct modes use for the peer's socket; the tests listen on it or
     * dial it on loopback, so it has to match the port the screen itself uses.
     */
    private static final int AUDIO_PORT = 2051;

    /**
     * Application context whose system services and preferences the activity under test also sees,
     * so setting them here changes what the screen reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private ConnectFragment fragment;

    /**
     * Runs after every test: without it, busy answers and peers in the shadow's static fields
     * would leak into the next test.
     */
    @After
    public void closeSockets() {
        DiscoveringWifiP2pManager.busyAnswers = 0;
        DiscoveringWifiP2pManager.peers.clear();
        if (activity != null) {
            // Leaving the connect screen closes any server socket it still holds.
            activity.getSupportFragmentManager().popBackStack();
            idle();
        }
        // Clears the socket the handoff stored, so the next test's assertNotNull in
        // awaitCommunication can only pass on its own socket.
        SocketMediator.setSocket(null);
    }

    /**
     * Grants the microphone first so the audio button can open the connect screen at once; the
     * fragment is kept for reflective access to its private server socket.
     */
    private void openConnectScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity = TestSupport.startMain();
        activity.findViewById(R.id.buttonConnectAudio).performClick();
        idle();
        fragment = (ConnectFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Runs the main looper for one second of its clock after the click, so work the click posts
     * has been handled before the test looks.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Waits until the communication screen is started and returns its intent. */
    private Intent awaitCommunication() {
        Intent[] started = new Intent[1];
        // getNextStartedActivity takes intents off the queue one at a time, so each poll drops any
        // other started intent, such as an enable request, and keeps going until the communication
        // screen's intent turns up.
        await(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(CommunicationActivity.class.getName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        // Every test here enters through the audio button and expects mode 0; the default of -1
        // makes a missing extra fail.
        assertEquals(0, started[0].getIntExtra(CommunicationActivity.EXTRA_MODE, -1));
        assertNotNull(SocketMediator.getSocket());
        // Closing the communication screen returns to the main screen.
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
        return started[0];
    }

    /**
     * Gives the shadowed WifiManager a connection with this address for the Wi-Fi modes to read;
     * with none set, the server shows the red snackbar instead of listening.
     */
    private void setWifiAddress(String address) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /**
     * Idles first so the snackbar's layout has been added to the decor view; the search returns
     * null when no snackbar is shown.
     */
    private Snackbar.SnackbarLayout snackbar() {
        idle();
        return TestSupport.find(activity.getWindow().getDecorView(), Snackbar.SnackbarLayout.class, v -> true);
    }

    /**
     * Matches the text by the Material library's own snackbar id, so passing the whole decor view
     * finds the message of the first snackbar in it.
     */
    private static String textOf(View root) {
        return TestSupport.find(root, TextView.class, v -> v.getId() == com.google.android.material.R.id.snackbar_text).getText().toString();
    }

    private static String latestAlert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * The waiting button's drawable is the progress ring, whose isRunning tells whether the screen
     * is still waiting for a peer.
     */
    private CircularProgressDrawable ring() {
        return (CircularProgressDrawable) ((FloatingActionButton) activity.findViewById(R.id.waitingView)).getDrawable();
    }

    @Test
    public void bluetoothServerAsksToEnableAndDiscoverThenHandsOnTheAcceptedClient() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter off, the first request the screen makes must be to enable it, before it
        // asks for discoverability.
        shadowOf(adapter).setEnabled(false);
        // This name comes back later as the username handed to the communication screen.
        adapter.setName("Phone A");
        openConnectScreen();
        click(R.id.buttonBluetoothServer);
        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());

        shadowOf(adapter).setEnabled(true);
        // Answering the enable request with RESULT_OK is what moves the screen on to the
        // discoverable request.
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult discoverable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.intent.getAction());
        assertEquals(45, discoverable.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

        // The platform returns the granted discoverable duration as the result code, so 45 here
        // means the request was accepted.
        shadowOf(activity).receiveResult(discoverable.intent, 45, null);
        assertTrue(ring().isRunning());
        // The server socket is set asynchronously, so the test polls until the fragment's field is
        // filled.
        await(() -> ReflectionHelpers.getField(fragment, "mServerSocket") != null);
        // The fragment's wrapper keeps the platform BluetoothServerSocket in mSocket; its
        // Robolectric shadow lets the test make a device connect.
        BluetoothServerSocket server = ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "mServerSocket"), "mSocket");
        // Hands a client to the waiting accept, as if a peer had connected.
        shadowOf(server).deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
        assertEquals("Phone A", awaitCommunication().getStringExtra(CommunicationActivity.EXTRA_USERNAME));
        assertEquals(GenericSocket.SOCKET_BLUETOOTH, SocketMediator.getSocket().getSocketType());
    }

    @Test
    public void bluetoothClientListsBondedAndFoundNamedDevicesOnceAndConnectsToThePick() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice bonded = ShadowBluetoothDevice.newInstance("00:00:00:00:00:01");
        shadowOf(bonded).setName("Bonded");
        // The bonded device is known before any scan, so it becomes the first list entry.
        shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(bonded));
        openConnectScreen();
        click(R.id.buttonBluetoothClient);
        // Scanning needs coarse location, so the client button first asks for it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Delivers the grant to the activity the way the platform would after the user accepts.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        BluetoothDevice found = ShadowBluetoothDevice.newInstance("00:00:00:00:00:02");
        shadowOf(found).setName("Found");
        BluetoothDevice nameless = ShadowBluetoothDevice.newInstance("00:00:00:00:00:03");
        BluetoothDevice bondedAgain = ShadowBluetoothDevice.newInstance("00:00:00:00:00:01");
        shadowOf(bondedAgain).setName("Bonded");
        // Sends Found twice, a nameless device, and a second object with the bonded address and
        // name, so the list has to skip repeats and unnamed devices.
        for (BluetoothDevice device : new BluetoothDevice[]{found, found, nameless, bondedAgain}) {
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        idle();
        ListView list = activity.findViewById(R.id.listViewDevices);
        // Only Bonded at index 0 and Found at index 1 remain; the second Found, the nameless
        // device and the second Bonded were not added.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Found", ((BluetoothDevice) list.getAdapter().getItem(1)).getName());

        // No peer is set up here; the test only needs the communication screen to start, with the
        // adapter's own name as the username.
        list.performItemClick(null, 1, 1);
        assertEquals(adapter.getName(), awaitCommunication().getStringExtra(CommunicationActivity.EXTRA_USERNAME));
    }

    @Test
    public void wifiDirectWithoutTheFeatureSaysUnsupported() {
        openConnectScreen();
        click(R.id.buttonWiFiDirect);
        // No Wi-Fi Direct feature is added in this test, so the screen stops at the unsupported
        // alert.
        assertEquals(activity.getString(R.string.wifi_unsupported), latestAlert());
    }

    /** Robolectric's Wi-Fi Direct shadow lacks discovery; this one answers it as a phone would. */
    @Implements(WifiP2pManager.class)
    public static class DiscoveringWifiP2pManager extends ShadowWifiP2pManager {
        /**
         * How many discoveries still fail with BUSY; after the last busy answer the next call
         * succeeds and leaves it at -1, which the retry test waits for.
         */
        static int busyAnswers;
        /**
         * Peers handed back by requestPeers; static so a test can fill it before the screen asks.
         */
        static final ArrayList<WifiP2pDevice> peers = new ArrayList<>();

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            // Post-decrement compares the old value: starting at 3, calls one to three are busy
            // and the fourth succeeds, ending at -1.
            boolean busy = busyAnswers-- > 0;
            // The answer is posted to the main looper, so the listener runs later, not inside the
            // screen's own call.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (busy) listener.onFailure(WifiP2pManager.BUSY); else listener.onSuccess();
            });
        }

        @Implementation
        protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
            // Answers at once with whatever peers the test has added.
            listener.onPeersAvailable(new WifiP2pDeviceList(peers));
        }

        /**
         * Does nothing and never calls the listener.
         */
        @Implementation
        protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        }
    }

    /**
     * Adds the Wi-Fi Direct feature so the screen gets past the unsupported check.
     */
    private void pressWifiDirect() {
        FeatureInfo wifiDirect = new FeatureInfo();
        wifiDirect.name = "android.hardware.wifi.direct";
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(wifiDirect);
        openConnectScreen();
        click(R.id.buttonWiFiDirect);
        // The shadow does not report Wi-Fi coming back on, so the broadcast that the screen waits for is sent here.
        activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        idle();
        // A non-null adapter shows the screen has reached its peer list.
        assertNotNull(((ListView) activity.findViewById(R.id.listViewDevices)).getAdapter());
    }

    /**
     * Sends a formed-group broadcast; owner decides whether the screen listens or dials the
     * owner's loopback address.
     */
    private void formGroup(boolean owner) throws Exception {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = owner;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
        idle();
    }

    @Test
    @Config(shadows = DiscoveringWifiP2pManager.class)
    public void wifiDirectListsPeersAndAMemberConnectsToTheGroupOwnersAddress() throws Exception {
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceName = "Peer";
        peer.deviceAddress = "02:00:00:00:00:01";
        DiscoveringWifiP2pManager.peers.add(peer);
        // The peer is only listed after the peers-changed broadcast makes the screen call
        // requestPeers.
        pressWifiDirect();
        activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        idle();
        ListView list = activity.findViewById(R.id.listViewDevices);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        idle();
        // While a connection is pending, the Wi-Fi Direct button stays disabled.
        assertFalse(activity.findViewById(R.id.buttonWiFiDirect).isEnabled());
        // The test's server acts as the group owner on the loopback owner address and is opened
        // before the group forms, so the screen's dial finds it listening.
        try (ServerSocket owner = new ServerSocket(AUDIO_PORT, 1, InetAddress.getLoopbackAddress())) {
            formGroup(false);
            // Bounds the accept so a screen that never dials fails the test instead of hanging it.
            owner.setSoTimeout(15000);
            try (Socket accepted = owner.accept()) {
                awaitCommunication();
                assertEquals(GenericSocket.SOCKET_WIFI_DIRECT, SocketMediator.getSocket().getSocketType());
            }
        }
    }

    @Test
    @Config(shadows = DiscoveringWifiP2pManager.class)
    public void wifiDirectRetriesABusyDiscoveryThreeTimesThenSaysBusy() {
        // Three busy answers are absorbed by retries: no alert shows, and the counter reaches -1
        // on the fourth, successful call.
        DiscoveringWifiP2pManager.busyAnswers = 3;
        pressWifiDirect();
        await(() -> DiscoveringWifiP2pManager.busyAnswers < 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Four busy answers use up the first try and three retries, leaving 0, so the busy alert
        // appears.
        DiscoveringWifiP2pManager.busyAnswers = 4;
        pressWifiDirect();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.wifi_is_busy), latestAlert());
        // Still 0, so no further discovery was made after the alert.
        assertEquals(0, DiscoveringWifiP2pManager.busyAnswers);
    }

    @Test
    @Config(shadows = DiscoveringWifiP2pManager.class)
    public void wifiDirectGroupOwnerListens() throws Exception {
        pressWifiDirect();
        // As group owner the screen listens on AUDIO_PORT, and the test connects as the member.
        formGroup(true);
        try (Socket member = connectWhenListening()) {
            awaitCommunication();
            assertEquals(GenericSocket.SOCKET_WIFI_DIRECT, SocketMediator.getSocket().getSocketType());
        }
    }

    /**
     * The screen opens its server socket asynchronously, so a refused attempt returns false and
     * await runs the looper and tries again.
     */
    private Socket connectWhenListening() {
        Socket[] socket = new Socket[1];
        await(() -> {
            try {
                socket[0] = new Socket(InetAddress.getLoopbackAddress(), AUDIO_PORT);
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        return socket[0];
    }

    @Test
    public void wifiServerWithoutAnAddressShowsARedSnackbarElseShowsItsAddressAndAcceptsAClient() throws Exception {
        openConnectScreen();
        // No Wi-Fi address has been set yet, so the screen must refuse to listen.
        click(R.id.buttonWiFiServer);
        Snackbar.SnackbarLayout bar = snackbar();
        assertEquals(activity.getString(R.string.check_wifi_connection), textOf(bar));
        // The snackbar background is set to a dark red, rgb(128, 0, 0).
        assertEquals(Color.rgb(128, 0, 0), ((ColorDrawable) bar.getBackground()).getColor());
        // The server button is enabled again, so the user can retry once Wi-Fi is up.
        assertTrue(activity.findViewById(R.id.buttonWiFiServer).isEnabled());

        setWifiAddress("127.0.0.1");
        activity.findViewById(R.id.buttonWiFiServer).performClick();
        // Robolectric caps endless animations, so the ring is checked before the clock moves on.
        assertTrue(ring().isRunning());
        // Once listening, the screen shows its own address in a snackbar.
        await(() -> textOf(activity.getWindow().getDecorView()).contains("127.0.0.1"));
        assertEquals(activity.getString(R.string.your_ip_address, "127.0.0.1"), textOf(activity.getWindow().getDecorView()));
        // While the server listens, the other modes are disabled.
        assertFalse(activity.findViewById(R.id.buttonBluetoothClient).isEnabled());
        try (Socket client = connectWhenListening()) {
            awaitCommunication();
            assertEquals(GenericSocket.SOCKET_WIFI, SocketMediator.getSocket().getSocketType());
        }
    }

    @Test
    public void dismissingTheAddressSnackbarStopsListeningAndTheRing() throws Exception {
        setWifiAddress("127.0.0.1");
        openConnectScreen();
        click(R.id.buttonWiFiServer);
        await(() -> ReflectionHelpers.getField(fragment, "mServerSocket") != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.waitingView).getVisibility());
        // Closes the wrapped server socket directly; the screen must then hide the ring and enable
        // the other buttons again.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(fragment, "mServerSocket"), "close");
        await(() -> activity.findViewById(R.id.waitingView).getVisibility() == View.INVISIBLE);
        assertFalse(ring().isRunning());
        assertTrue(activity.findViewById(R.id.buttonWiFiClient).isEnabled());
    }

    @Test
    public void wifiClientDialogUndoesBadEditsEnablesOkForAWholeAddressAndConnects() throws Exception {
        // The phone's own address is set; the test then types the peer's address.
        setWifiAddress("10.0.0.2");
        openConnectScreen();
        click(R.id.buttonWiFiClient);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText address = TestSupport.find(dialog.getWindow().getDecorView(), EditText.class, v -> true);
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // An empty field must not enable OK.
        assertFalse(ok.isEnabled());
        // 300 cannot start an address, so the edit is undone and the field is left empty.
        address.setText("300");
        assertEquals("", address.getText().toString());
        address.setText("1.");
        // An empty group between two dots is undone back to the last accepted text, "1.".
        address.setText("1..");
        assertEquals("1.", address.getText().toString());
        address.setText("127.0.0.1");
        // Four whole groups make a full address, which enables OK.
        assertTrue(ok.isEnabled());

        try (ServerSocket peer = new ServerSocket(AUDIO_PORT, 1, InetAddress.getLoopbackAddress())) {
            ok.performClick();
            idle();
            // The typed address is saved under last_ip, which the dialog offers the next time.
            assertEquals("127.0.0.1", PreferenceManager.getDefaultSharedPreferences(activity).getString("last_ip", null));
            peer.setSoTimeout(15000);
            try (Socket accepted = peer.accept()) {
                awaitCommunication();
            }
        }
    }

    @Test
    public void wifiClientFailureResetsTheScreenAndTheLastAddressIsOfferedAgain() throws Exception {
        setWifiAddress("10.0.0.2");
        // Saved before the screen opens, so the dialog starts filled with this address.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("last_ip", "127.0.0.1").apply();
        openConnectScreen();
        click(R.id.buttonWiFiClient);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText address = TestSupport.find(dialog.getWindow().getDecorView(), EditText.class, v -> true);
        assertEquals("127.0.0.1", address.getText().toString());
        // Nothing listens on the port, so the connection is refused.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // While dialing, the screen disables the other mode buttons.
        assertFalse(activity.findViewById(R.id.buttonWiFiServer).isEnabled());
        // After the refused connection the buttons come back and the ring is hidden.
        await(() -> activity.findViewById(R.id.buttonWiFiServer).isEnabled());
        await(() -> activity.findViewById(R.id.waitingView).getVisibility() == View.INVISIBLE);
        // A failed dial must not start the communication screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void hotspotServerAsksForTheWriteSettingsGrantThenSaysWhenTheHotspotCannotBeTurnedOn() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Denying the write-settings operation makes the hotspot button ask for that grant instead
        // of acting.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        openConnectScreen();
        click(R.id.buttonHotspotServer);
        assertEquals(activity.getString(R.string.hotspot_permission), latestAlert());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // With the grant allowed, the screen tries to turn the hotspot on; that fails here, and it
        // shows the cannot-enable alert.
        click(R.id.buttonHotspotServer);
        assertEquals(activity.getString(R.string.hotspot_cant_enable), latestAlert());
    }
}
