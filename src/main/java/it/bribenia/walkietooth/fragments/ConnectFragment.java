/*
 * Lets the user set up one peer-to-peer socket over Bluetooth RFCOMM, Wi-Fi Direct, a shared Wi-Fi
 * network or a Wi-Fi hotspot, then hands that socket to the hosting MainActivity to start audio or
 * camera communication. A click first goes through onClick, which gets Bluetooth or Wi-Fi switched
 * on when needed and remembers the button in pressedButton. onActivityResult or the Wi-Fi state
 * receiver later replays that click. onClickManaged then either listens (server buttons) or
 * connects (client buttons), with the blocking socket work on background threads. Receivers
 * registered between onStart and onStop fill the device list and react to a formed Wi-Fi Direct
 * group. startWaiting and startAnimatingView mark an attempt in progress, stopWaiting and
 * stopAnimatingViews undo them on failure, and setSocketAndStartCommunication finishes a success.
 */
package it.bribenia.walkietooth.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import it.bribenia.walkietooth.R;
import it.bribenia.walkietooth.activities.MainActivity;
import it.bribenia.walkietooth.misc.CircularProgressDrawable;
import it.bribenia.walkietooth.misc.GenericServerSocket;
import it.bribenia.walkietooth.misc.GenericSocket;
import it.bribenia.walkietooth.tethering.ConnectedDevice;
import it.bribenia.walkietooth.tethering.TetheringManager;
import it.bribenia.walkietooth.utils.UtilsAndConstants;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ServerSocketFactory;

/**
 * Acts as the click listener for all seven connection buttons wired up in onCreateView. Several of
 * its fields are written from worker threads and read on the UI thread.
 */
public class ConnectFragment extends Fragment implements View.OnClickListener {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_ACCESS_COARSE_LOCATION_PERMISSION = 0;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 1;
    /**
     * Each channel name is both the RFCOMM service name and the seed of UUID.nameUUIDFromBytes. A
     * server and a client in the same mode therefore derive the same service UUID, and a client in
     * the other mode does not find the server.
     */
    private static final String BLUETOOTH_CHANNEL_NAME_AUDIO = "it.bribenia.walkietooth.audio";
    private static final String BLUETOOTH_CHANNEL_NAME_CAMERA = "it.bribenia.walkietooth.camera";
    /**
     * The string hash goes through Math.abs and is masked to the low 16 bits, because a Fragment's
     * startActivityForResult only accepts request codes that fit in 16 bits. The mask also clears
     * the sign in the one case where Math.abs stays negative.
     */
    private static final int REQUEST_ENABLE_BT = Math.abs("REQUEST_ENABLE_BT".hashCode())&0xFFFF;
    private static final int REQUEST_ENABLE_DISCOVERABLE = Math.abs("REQUEST_ENABLE_DISCOVERABLE".hashCode())&0xFFFF;
    /**
     * TCP ports used by both the listening and the connecting side of the Wi-Fi, Wi-Fi Direct and
     * hotspot transports. The choice between them depends on mMode.
     */
    private static final int WIFI_AUDIO_PORT = 2051;
    private static final int WIFI_CAMERA_PORT = 2052;
    private static final String ARGUMENT_MODE = "mode";

    /**
     * This is only a default. onAttach overwrites it from the fragment arguments.
     */
    private int mMode = UtilsAndConstants.MODE_AUDIO;

    /**
     * Set at the top of every onClickManaged branch, before any socket is created, and passed to
     * GenericSocket for the TCP-based transports.
     */
    private @GenericSocket.SocketType String mSocketType;

    /**
     * mWifiDeviceName is filled by the WIFI_P2P_THIS_DEVICE_CHANGED broadcast and is used as the
     * username for TCP sockets. It stays null until that broadcast arrives.
     */
    private String mChannelName, mWifiDeviceName;

    private View buttonBluetoothServer, buttonBluetoothClient, buttonWiFiDirect, buttonWiFiServer,
                 buttonWiFiClient, buttonHotspotServer, buttonHotspotClient, waitingView,
                 fragmentView;
    private ListView listViewDevices;

    /**
     * Every use calls get() without a null check, so these calls assume the fragment is still
     * attached to its activity.
     */
    private WeakReference<MainActivity> mActivity;
    private Typeface robotoTypeface;
    private DisplayMetrics mDisplayMetrics;

    /**
     * One animator is shared by all buttons. startAnimatingView cancels the previous one before
     * creating a new one, so at most one button swings at a time.
     */
    private ObjectAnimator mWaitingAnimator;
    /**
     * Holds the socket currently listening for a peer, so that closeServerSocket, the Wi-Fi server
     * snackbar and onDestroy can close it. Listener threads assign it, and it is replaced each
     * time a new server starts.
     */
    private GenericServerSocket mServerSocket = null;

    private BroadcastReceiver bluetoothDeviceFoundReceiver,wifiP2pReceiver,wifiStatusReceiver;

    /**
     * Replaced as a whole by the peer-list callback. The Wi-Fi Direct adapter reads this field on
     * every call, so it always sees the latest list.
     */
    private ArrayList<WifiP2pDevice> wifiDevices = new ArrayList<>();
    /**
     * contains is overridden to compare by hardware address rather than object identity. This lets
     * the discovery receiver skip a device that is already listed as bonded or was found earlier.
     * Non-device arguments return false, and listed entries with a null address never match.
     */
    private ArrayList<BluetoothDevice> bluetoothDevices = new ArrayList<BluetoothDevice>() {
        @Override
        public boolean contains(Object o) {
            if (!(o instanceof BluetoothDevice))
                return false;
            BluetoothDevice device = (BluetoothDevice)o;
            for (BluetoothDevice listed : this) {
                if (listed.getAddress()!=null && listed.getAddress().equals(device.getAddress()))
                    return true;
            }
            return false;
        }
    };
    /**
     * The button whose click is on hold until Bluetooth or Wi-Fi comes on. It is cleared after the
     * replay, and after every activity result.
     */
    private View pressedButton = null;

    /**
     * Stays null until the Wi-Fi Direct button is handled. The peers receiver and onDestroy check
     * for null before using it.
     */
    private WifiP2pManager.Channel mWifiP2pChannel = null;
    private WifiP2pManager mWifiP2pManager;
    private WifiManager mWifiManager;


    /**
     * The mode is stored in the arguments Bundle rather than a field, so it survives the fragment
     * being recreated. onAttach reads it back.
     */
    public static ConnectFragment newInstance(int mode) {
        ConnectFragment fragment = new ConnectFragment();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_MODE,mode);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * The framework needs a public no-argument constructor to recreate the fragment. Configuration
     * goes through newInstance instead.
     */
    public ConnectFragment() {}


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast assumes the host is a MainActivity. Any other host throws ClassCastException
        // here.
        mActivity = new WeakReference<>((MainActivity)getActivity());
        // MODE_AUDIO selects audio, and any other value selects the camera channel name.
        mMode = getArguments().getInt(ARGUMENT_MODE,UtilsAndConstants.MODE_AUDIO);
        mChannelName = mMode == UtilsAndConstants.MODE_AUDIO ? BLUETOOTH_CHANNEL_NAME_AUDIO : BLUETOOTH_CHANNEL_NAME_CAMERA;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The WifiManager comes from the application context. WifiP2pManager is only fetched when
        // the device reports the Wi-Fi Direct feature, so mWifiP2pManager stays null otherwise,
        // and onClick checks for that before showing the unsupported alert.
        mWifiManager = (WifiManager) mActivity.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (this.isWifiDirectSupported(mActivity.get())) {
            mWifiP2pManager = (WifiP2pManager) mActivity.get().getSystemService(Context.WIFI_P2P_SERVICE);
        }
        // The tethering singleton is initialised here, before either hotspot branch of
        // onClickManaged calls getInstance.
        TetheringManager.getInstance().initialize(mActivity.get().getApplicationContext());
        mDisplayMetrics = mActivity.get().getResources().getDisplayMetrics();
        robotoTypeface = Typeface.createFromAsset(mActivity.get().getAssets(),"font/roboto.ttf");
        // Collects devices found by Bluetooth discovery. Devices with a null or empty name are
        // dropped, and so are devices whose address is already listed. The list only refreshes
        // once the client branch has installed an adapter.
        bluetoothDeviceFoundReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (!bluetoothDevices.contains(device) && device.getName() != null && !device.getName().isEmpty()) {
                        bluetoothDevices.add(device);
                        if (listViewDevices.getAdapter() != null)
                            ((BaseAdapter) listViewDevices.getAdapter()).notifyDataSetChanged();
                    }
                }
            }
        };
        // Handles three Wi-Fi Direct broadcasts: this device's name, changes to the peer list, and
        // group formation.
        wifiP2pReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                    WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                    mWifiDeviceName = device.deviceName;
                } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                    // Peer changes that arrive before the Wi-Fi Direct button has created a
                    // channel are ignored, since requestPeers needs one.
                    if (mWifiP2pChannel == null) {
                        return;
                    }
                    try {
                        // The peer list is fetched asynchronously. An IllegalArgumentException
                        // from requestPeers is swallowed and the update is dropped.
                        mWifiP2pManager.requestPeers(mWifiP2pChannel, new WifiP2pManager.PeerListListener() {
                            @Override
                            public void onPeersAvailable(WifiP2pDeviceList peers) {
                                // A fresh list is built from the peers' collection instead of
                                // clearing and refilling the old one.
                                wifiDevices = new ArrayList<>(peers.getDeviceList());
                                ((BaseAdapter)listViewDevices.getAdapter()).notifyDataSetChanged();
                            }
                        });
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                    // Nothing happens until a group has formed. After that, the group owner
                    // listens and the other peer connects to the owner's address. Both use the
                    // current mode's port, so for example two audio-mode phones meet on 2051.
                    WifiP2pInfo p2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                    if (!p2pInfo.groupFormed)
                        return;
                    if (p2pInfo.isGroupOwner) {
                        waitWiFiConnection(buttonWiFiDirect);
                    } else {
                        connectWiFi(p2pInfo.groupOwnerAddress.getHostAddress(),buttonWiFiDirect);
                    }
                }
            }
        };
        // Completes a Wi-Fi Direct, Wi-Fi server or Wi-Fi client click that was held until Wi-Fi
        // reported the enabled state.
        wifiStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                    if (state == WifiManager.WIFI_STATE_ENABLED) {
                        // The held click is replayed through onClickManaged rather than onClick,
                        // because onClick would toggle Wi-Fi again and wait for yet another state
                        // change.
                        if (pressedButton == buttonWiFiDirect || pressedButton == buttonWiFiServer || pressedButton == buttonWiFiClient) {
                            onClickManaged(pressedButton);
                            pressedButton = null;
                        }
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, picks the background for the mode, wires the buttons to this
        // listener and prepares the progress drawable of the waiting view.
        fragmentView = inflater.inflate(R.layout.fragment_connect, container, false);
        AppCompatImageView backgroundImageView = fragmentView.findViewById(R.id.imageViewConnectBackground);
        // Modes other than MODE_AUDIO and MODE_CAMERA keep the layout's default background.
        if (mMode==UtilsAndConstants.MODE_AUDIO)
            backgroundImageView.setImageResource(R.drawable.ic_mic_big);
        else if (mMode==UtilsAndConstants.MODE_CAMERA)
            backgroundImageView.setImageResource(R.drawable.ic_camera_big);
        buttonBluetoothServer = fragmentView.findViewById(R.id.buttonBluetoothServer);
        buttonBluetoothClient = fragmentView.findViewById(R.id.buttonBluetoothClient);
        buttonWiFiDirect = fragmentView.findViewById(R.id.buttonWiFiDirect);
        buttonWiFiServer = fragmentView.findViewById(R.id.buttonWiFiServer);
        buttonWiFiClient = fragmentView.findViewById(R.id.buttonWiFiClient);
        buttonHotspotServer = fragmentView.findViewById(R.id.buttonHotspotServer);
        buttonHotspotClient = fragmentView.findViewById(R.id.buttonHotspotClient);
        listViewDevices = fragmentView.findViewById(R.id.listViewDevices);
        waitingView = fragmentView.findViewById(R.id.waitingView);
        buttonBluetoothServer.setOnClickListener(this);
        buttonBluetoothClient.setOnClickListener(this);
        buttonWiFiDirect.setOnClickListener(this);
        buttonWiFiServer.setOnClickListener(this);
        buttonWiFiClient.setOnClickListener(this);
        buttonHotspotServer.setOnClickListener(this);
        buttonHotspotClient.setOnClickListener(this);
        // Without a Bluetooth adapter both Bluetooth buttons are disabled, because onClick calls
        // methods on getDefaultAdapter() for those buttons.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            buttonBluetoothServer.setEnabled(false);
            buttonBluetoothClient.setEnabled(false);
        }
        // getColor with a theme argument exists from API 23 (M). Older versions use the
        // one-argument form.
        int color = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.blue, null) : getResources().getColor(R.color.blue);
        // The stroke width converts 2 dp to pixels, so a density of 3.0 gives 6 px. The drawable
        // is started and stopped by startWaiting and stopWaiting.
        CircularProgressDrawable progressDrawable = new CircularProgressDrawable(color,2*mDisplayMetrics.density);
        ((FloatingActionButton)waitingView).setImageDrawable(progressDrawable);
        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers the three receivers for as long as the fragment is started. The discovery
        // started and finished actions are in the filter, but the receiver only acts on
        // ACTION_FOUND.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mActivity.get().registerReceiver(bluetoothDeviceFoundReceiver, filter);
        filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        mActivity.get().registerReceiver(wifiP2pReceiver,filter);
        mActivity.get().registerReceiver(wifiStatusReceiver,new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters exactly the three receivers that onStart registered. The two methods must
        // stay paired, or unregisterReceiver throws for a receiver that was never registered.
        mActivity.get().unregisterReceiver(bluetoothDeviceFoundReceiver);
        mActivity.get().unregisterReceiver(wifiP2pReceiver);
        mActivity.get().unregisterReceiver(wifiStatusReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes any listener still waiting for a peer. Peer discovery is stopped only when a
        // channel exists and the API is at least 16, where stopPeerDiscovery was introduced.
        closeServerSocket();
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN && mWifiP2pChannel!=null) {
            mWifiP2pManager.stopPeerDiscovery(mWifiP2pChannel,null);
        }
    }

    /**
     * The close runs on a separate thread, so the caller never blocks on it, whether that is the
     * UI thread or a listener thread. An IOException from close is ignored.
     */
    private void closeServerSocket() {
        if (mServerSocket!=null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mServerSocket.close();
                    } catch (IOException e) {
                    }
                }
            }).start();
        }
    }

    @Override
    public void onClick(View v) {
        // A Bluetooth button pressed while the adapter is off starts the system enable prompt. The
        // button is remembered, and onActivityResult replays the click once the user agrees.
        if ((v.getId() == R.id.buttonBluetoothServer || v.getId() == R.id.buttonBluetoothClient) && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            pressedButton = v;
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        } else if (v.getId() == R.id.buttonWiFiDirect && mWifiP2pManager==null) {
            UtilsAndConstants.showAlert(mActivity.get(),R.string.wifi_unsupported,null,null);
        } else if (v.getId() == R.id.buttonWiFiDirect) {
            // toggling Wi-Fi; the state receiver resumes the click once it is enabled again
            mWifiManager.setWifiEnabled(false);
            mWifiManager.setWifiEnabled(true);
            pressedButton = v;
        } else
            onClickManaged(v);
    }

    /**
     * Runs the actual connection flow for a button once its radio is on. Each branch first records
     * the socket type, then either opens a listener or starts a connection to a chosen peer.
     */
    private void onClickManaged(final View v) {
        switch (v.getId()) {
            case R.id.buttonBluetoothServer:
                mSocketType = GenericSocket.SOCKET_BLUETOOTH;
                stopAnimatingViews();
                hideDevicesList();
                // Asks the user to make the device discoverable for the configured duration.
                // Listening only starts in onActivityResult, after the user accepts.
                Intent serverIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                serverIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, UtilsAndConstants.DISCOVERABLE_DURATION);
                startActivityForResult(serverIntent, REQUEST_ENABLE_DISCOVERABLE);
                break;
            case R.id.buttonBluetoothClient:
                mSocketType = GenericSocket.SOCKET_BLUETOOTH;
                // Without coarse location, Bluetooth discovery returns no results. The permission
                // is requested, and onRequestPermissionsResult re-enters this branch when it is
                // granted.
                if (ActivityCompat.checkSelfPermission(mActivity.get(),Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},REQUEST_ACCESS_COARSE_LOCATION_PERMISSION);
                } else {
                    // The adapter reads bluetoothDevices by index on every call. getView builds a
                    // new TextView each time instead of reusing the recycled view.
                    listViewDevices.setAdapter(new BaseAdapter() {
                        @Override
                        public int getCount() {
                            return bluetoothDevices.size();
                        }

                        @Override
                        public BluetoothDevice getItem(int i) {
                            return bluetoothDevices.get(i);
                        }

                        @Override
                        public long getItemId(int i) {
                            return i;
                        }

                        @Override
                        public View getView(int i, View view, ViewGroup viewGroup) {
                            BluetoothDevice device = bluetoothDevices.get(i);
                            TextView tv = new TextView(mActivity.get());
                            tv.setText(device.getName());
                            tv.setTextColor(getResources().getColor(android.R.color.black));
                            // Padding is 10 dp in pixels, for example 20 px at a density of 2.0.
                            int padding = (int) (10 * mDisplayMetrics.density);
                            tv.setPadding(padding, padding, padding, padding);
                            tv.setTypeface(robotoTypeface);
                            return tv;
                        }
                    });
                    listViewDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // Discovery is cancelled before connecting, because a discovery still
                            // running slows down an RFCOMM connect.
                            final BluetoothDevice device = bluetoothDevices.get(i);
                            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    BluetoothSocket socket = null;
                                    try {
                                        socket =
                                                device.createRfcommSocketToServiceRecord(UUID.nameUUIDFromBytes(mChannelName.getBytes()));
                                        // connect blocks until the link is up or fails, which is
                                        // why this runs off the UI thread.
                                        socket.connect();
                                        setSocketAndStartCommunication(buttonBluetoothClient, new GenericSocket(socket), BluetoothAdapter.getDefaultAdapter().getName());
                                    } catch (IOException e) {
                                        // the failed socket is closed, and the waiting screen is reset later
                                        try {
                                            if (socket != null) socket.close();
                                        } catch (IOException ignored) {
                                        }
                                    }
                                    // The reset sits after the try block, so it runs after both
                                    // success and failure. On success the hand-off itself happens
                                    // in the zoom animation that setSocketAndStartCommunication
                                    // posts.
                                    mActivity.get().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            stopWaiting();
                                        }
                                    });
                                }
                            }).start();
                            // The waiting screen starts on the UI thread right after the worker
                            // thread has been launched.
                            startWaiting();
                        }
                    });
                    // Discovery is restarted from a known state: any running scan is cancelled and
                    // the list is reset to the bonded devices. A new scan then starts, and its
                    // finds arrive through bluetoothDeviceFoundReceiver.
                    showDevicesList();
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    bluetoothDevices.clear();
                    bluetoothDevices.addAll(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
                    ((BaseAdapter)listViewDevices.getAdapter()).notifyDataSetChanged();
                    BluetoothAdapter.getDefaultAdapter().startDiscovery();
                    startAnimatingView(buttonBluetoothClient);
                }
                break;
            case R.id.buttonWiFiDirect:
                mSocketType = GenericSocket.SOCKET_WIFI_DIRECT;
                // The adapter reads the wifiDevices field on every call, so it follows each
                // replacement made by the peer-list callback.
                listViewDevices.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return wifiDevices.size();
                    }

                    @Override
                    public WifiP2pDevice getItem(int i) {
                        return wifiDevices.get(i);
                    }

                    @Override
                    public long getItemId(int i) {
                        return i;
                    }

                    @Override
                    public View getView(int i, View view, ViewGroup viewGroup) {
                        WifiP2pDevice device = wifiDevices.get(i);
                        TextView tv = new TextView(mActivity.get());
                        tv.setText(device.deviceName);
                        tv.setTextColor(getResources().getColor(android.R.color.black));
                        int padding = (int) (10 * mDisplayMetrics.density);
                        tv.setPadding(padding, padding, padding, padding);
                        tv.setTypeface(robotoTypeface);
                        return tv;
                    }
                });
                listViewDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Connects using push-button WPS setup. onSuccess only means the framework
                        // accepted the request. The server or client role is decided later, when
                        // the group-formed broadcast reaches wifiP2pReceiver.
                        WifiP2pDevice device = wifiDevices.get(i);
                        final WifiP2pConfig config = new WifiP2pConfig();
                        config.deviceAddress = device.deviceAddress;
                        config.wps.setup = WpsInfo.PBC;
                        mWifiP2pManager.connect(mWifiP2pChannel, config, new WifiP2pManager.ActionListener() {
                            @Override
                            public void onSuccess() {
                                startWaiting();
                            }

                            @Override
                            public void onFailure(int i) {
                                stopWaiting();
                            }
                        });
                    }
                });
                // A new channel is created on the main looper each time this branch runs,
                // replacing any earlier one. Listener callbacks therefore run on the main thread.
                mWifiP2pChannel = mWifiP2pManager.initialize(mActivity.get(), Looper.getMainLooper(), null);
                wifiDevices.clear();
                ((BaseAdapter)listViewDevices.getAdapter()).notifyDataSetChanged();
                // Peers do not come back from this call. They arrive through the peers-changed
                // broadcast, which calls requestPeers.
                mWifiP2pManager.discoverPeers(mWifiP2pChannel, new WifiP2pManager.ActionListener() {
                    // The same listener instance is passed again on each retry, so this counter
                    // spans all attempts of a single press.
                    AtomicInteger mNumRetries = new AtomicInteger(0);
                    @Override
                    public void onSuccess() {
                        mNumRetries.set(0);
                        startAnimatingView(buttonWiFiDirect);
                        showDevicesList();
                    }

                    @Override
                    public void onFailure(int i) {
                        // retry a few times while the framework reports busy
                        if (i==WifiP2pManager.BUSY && mNumRetries.getAndIncrement()<3) {
                            // getAndIncrement returns the old value, so BUSY failures seen with
                            // the counter at 0, 1 and 2 retry. The fourth consecutive BUSY, with
                            // the counter at 3, falls through to the alert: at most four attempts
                            // in total.
                            final WifiP2pManager.ActionListener thisListener = this;
                            new Thread() {
                                @SuppressLint("NewApi")
                                @Override
                                public void run() {
                                    try {
                                        // The one-second pause happens on its own thread, so the
                                        // main looper that delivers the callbacks is never
                                        // blocked.
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        return;
                                    }
                                    mWifiP2pManager.discoverPeers(mWifiP2pChannel, thisListener);
                                }
                            }.start();
                        } else {
                            // Any failure other than BUSY, or BUSY after the retries run out, ends
                            // the attempt. The counter resets so a later press starts counting
                            // from zero.
                            UtilsAndConstants.showAlert(mActivity.get(),R.string.wifi_is_busy,null,null);
                            stopAnimatingViews();
                            mNumRetries.set(0);
                        }
                    }
                });
                break;
            case R.id.buttonWiFiServer:
                // The server needs an address on the current Wi-Fi network. The address is shown
                // in an indefinite snackbar so the other user can type it into the client dialog.
                mSocketType = GenericSocket.SOCKET_WIFI;
                hideDevicesList();
                stopAnimatingViews();
                String myIpAddress = getMyIpAddress();
                if (myIpAddress==null) {
                    Snackbar snackbar = Snackbar.make(fragmentView,R.string.check_wifi_connection,Snackbar.LENGTH_LONG);
                    snackbar.show();
                    // A dark red background marks the snackbar as an error.
                    snackbar.getView().setBackgroundColor(Color.rgb(128,0,0));
                    return;
                }
                startAnimatingView(buttonWiFiServer);
                Snackbar snackbar = Snackbar.make(fragmentView,mActivity.get().getString(R.string.your_ip_address,myIpAddress),Snackbar.LENGTH_INDEFINITE);
                snackbar.show();
                snackbar.getView().setBackgroundColor(mActivity.get().getResources().getColor(R.color.blue));
                // Dismissing the snackbar closes the listener. accept in waitWiFiConnection then
                // throws, and its catch resets the buttons and the waiting view.
                snackbar.setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        if (mServerSocket!=null)
                            try {
                                mServerSocket.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                    }
                });
                // The waiting screen goes up before the listener thread starts, and listening uses
                // the port chosen by mode.
                startWaiting();
                waitWiFiConnection(buttonWiFiServer);
                break;
            case R.id.buttonWiFiClient:
                mSocketType = GenericSocket.SOCKET_WIFI;
                hideDevicesList();
                stopAnimatingViews();
                if (getMyIpAddress()==null) {
                    // This reuses the snackbar variable declared in the Wi-Fi server case. A
                    // declaration inside a switch is in scope for all later cases but not
                    // initialised there, so each later case assigns it before use.
                    snackbar = Snackbar.make(fragmentView,R.string.check_wifi_connection,Snackbar.LENGTH_LONG);
                    snackbar.show();
                    snackbar.getView().setBackgroundColor(Color.rgb(128,0,0));
                } else {
                    showWifiClientIpInsertionAlert();
                }
                break;
            case R.id.buttonHotspotServer:
                mSocketType = GenericSocket.SOCKET_HOTSPOT_WIFI;
                hideDevicesList();
                stopAnimatingViews();
                // On API 23 and later, turning tethering on needs the write-settings permission.
                // When tethering is off and the permission is missing, the alert offers the system
                // page for granting it. The branch then returns, so nothing resumes by itself
                // after the user comes back.
                if (!TetheringManager.getInstance().isWifiTetheringEnabled() &&
                        Build.VERSION.SDK_INT>=Build.VERSION_CODES.M &&
                        !Settings.System.canWrite(mActivity.get())) {
                    UtilsAndConstants.showAlert(mActivity.get(), R.string.hotspot_permission, android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + mActivity.get().getPackageName()));
                            startActivity(intent);
                        }
                    }, android.R.string.cancel, null, null);
                    return;
                }
                // success stays true when tethering is already on. Enabling is only attempted when
                // it is off.
                boolean success = true;
                if (!TetheringManager.getInstance().isWifiTetheringEnabled())
                    success = TetheringManager.getInstance().setWifiTetheringEnabled(true);
                if (!success) {
                    // When enabling fails, the alert offers the system tethering settings screen.
                    // An ActivityNotFoundException, raised when that component does not exist, is
                    // ignored.
                    UtilsAndConstants.showAlert(mActivity.get(), R.string.hotspot_cant_enable, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_MAIN, null);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.TetherSettings"));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException anfe) { /* nothing */ }
                        }
                    },null);
                    return;
                }
                // Once the hotspot is on, the fragment listens like the Wi-Fi server, but without
                // showing its address.
                startAnimatingView(buttonHotspotServer);
                startWaiting();
                waitWiFiConnection(buttonHotspotServer);
                break;
            case R.id.buttonHotspotClient:
                mSocketType = GenericSocket.SOCKET_HOTSPOT_WIFI;
                // A null gateway is treated as having no usable Wi-Fi connection. Otherwise the
                // client connects to the gateway's IP address on the port for the current mode.
                ConnectedDevice gatewayDevice = TetheringManager.getInstance().getGatewayDevice();
                if (gatewayDevice == null) {
                    snackbar = Snackbar.make(fragmentView,R.string.check_wifi_connection,Snackbar.LENGTH_LONG);
                    snackbar.show();
                    snackbar.getView().setBackgroundColor(Color.rgb(128,0,0));
                    return;
                }
                startAnimatingView(buttonHotspotClient);
                startWaiting();
                connectWiFi(gatewayDevice.getIpAddress(),buttonHotspotClient);
        }
    }

    /**
     * Handles both the Bluetooth enable prompt and the discoverability prompt.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful enable replays the remembered click through onClick. The adapter now
        // reports enabled, so the click reaches onClickManaged.
        if (pressedButton != null && requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            onClick(pressedButton);
        } else if (requestCode == REQUEST_ENABLE_DISCOVERABLE && resultCode > 0) {
            startAnimatingView(buttonBluetoothServer);
            startWaiting();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        BluetoothServerSocket socket =
                                BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord(mChannelName, UUID.nameUUIDFromBytes(mChannelName.getBytes()));
                        // Stored before blocking in accept, so that closeServerSocket or onDestroy
                        // can interrupt the wait by closing it.
                        mServerSocket = new GenericServerSocket(socket);
                        // The timeout is in milliseconds, so the configured number of seconds is
                        // multiplied by 1000. A timeout makes accept throw, which takes the reset
                        // path below.
                        BluetoothSocket client = socket.accept(UtilsAndConstants.SERVER_CONNECTION_DURATION * 1000);
                        // Only one client is served, so the listener is closed as soon as accept
                        // returns.
                        closeServerSocket();
                        setSocketAndStartCommunication(buttonBluetoothServer, new GenericSocket(client), BluetoothAdapter.getDefaultAdapter().getName());
                    } catch (IOException e) {
                        // something happened to the server socket
                        closeServerSocket();
                        // View changes must run on the UI thread, while this catch runs on the
                        // worker thread.
                        mActivity.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopAnimatingViews();
                                stopWaiting();
                            }
                        });
                    }
                }
            }).start();
        }
        // Cleared after every result, including a refused enable prompt, so a stale button is
        // never replayed later.
        pressedButton = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ACCESS_COARSE_LOCATION_PERMISSION:
                // Exactly one permission was requested, so exactly one result is expected. An
                // empty array, which the platform delivers when the request is interrupted, does
                // not count as a grant.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    onClickManaged(buttonBluetoothClient);
                break;
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    onClickManaged(buttonHotspotServer);
                break;
        }
    }

    /**
     * Can be called from worker threads. The zoom-in is loaded here, but it is started through
     * post on the button's UI thread. Only when it ends are the socket and username given to the
     * activity and communication started, so the hand-off always waits for the animation.
     */
    private void setSocketAndStartCommunication(final View buttonToAnimate, final GenericSocket socket, final String username) {
        final Animation zoomin = AnimationUtils.loadAnimation(mActivity.get(),R.anim.zoom_in);
        zoomin.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                mActivity.get().setSocket(socket);
                mActivity.get().startCommunication(mMode,username);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        buttonToAnimate.post(new Runnable() {
            @Override
            public void run() {
                // Fill-after keeps the button in its zoomed state after the animation, instead of
                // snapping back before the next screen appears.
                zoomin.setFillEnabled(true);
                zoomin.setFillAfter(true);
                buttonToAnimate.startAnimation(zoomin);
            }
        });
    }

    /**
     * Calls from other threads are reposted to the main looper and return at once. The method then
     * swings the view's rotation between -30 and 30 degrees, reversing every 500 ms with no end,
     * until stopAnimatingViews cancels it.
     */
    private void startAnimatingView(final View view) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    startAnimatingView(view);
                }
            });
            return;
        }
        stopAnimatingViews();
        mWaitingAnimator = new ObjectAnimator();
        mWaitingAnimator.setDuration(500);
        mWaitingAnimator.setPropertyName("rotation");
        mWaitingAnimator.setFloatValues(-30f,30f);
        mWaitingAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mWaitingAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mWaitingAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mWaitingAnimator.setTarget(view);
        mWaitingAnimator.start();
    }

    /**
     * Does nothing before the first animation exists. Otherwise it moves itself to the main thread
     * like startAnimatingView.
     */
    private void stopAnimatingViews() {
        if (mWaitingAnimator==null)
            return;
        if (Looper.getMainLooper() != Looper.myLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    stopAnimatingViews();
                }
            });
            return;
        }
        // Cancelling leaves the view at whatever angle it had reached, so every button's rotation
        // is reset to 0, since it is not tracked which one was animated.
        mWaitingAnimator.cancel();
        buttonBluetoothServer.setRotation(0f);
        buttonBluetoothClient.setRotation(0f);
        buttonWiFiDirect.setRotation(0f);
        buttonWiFiServer.setRotation(0f);
        buttonWiFiClient.setRotation(0f);
        buttonHotspotServer.setRotation(0f);
        buttonHotspotClient.setRotation(0f);
    }

    /**
     * Posts itself to the UI thread so that any caller may use it. The list grows from its current
     * measured height to 200 dp over 400 ms, for example to 400 px at a density of 2.0.
     */
    private void showDevicesList() {
        mActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ValueAnimator listAnimator = ValueAnimator.ofInt(listViewDevices.getMeasuredHeight(), (int)(200 * mDisplayMetrics.density));
                listAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        // Each frame writes the animated value into the layout height and
                        // reapplies the params so the list relayouts.
                        int val = (Integer)valueAnimator.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = listViewDevices.getLayoutParams();
                        layoutParams.height = val;
                        listViewDevices.setLayoutParams(layoutParams);
                    }
                });
                listAnimator.setDuration(400);
                listAnimator.start();
            }
        });
    }

    /**
     * Mirrors showDevicesList down to a height of 0, but runs on the caller's thread. All its
     * callers are onClickManaged branches.
     */
    private void hideDevicesList() {
        ValueAnimator listAnimator = ValueAnimator.ofInt(listViewDevices.getMeasuredHeight(), 0);
        listAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer)valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = listViewDevices.getLayoutParams();
                layoutParams.height = val;
                listViewDevices.setLayoutParams(layoutParams);
            }
        });
        listAnimator.setDuration(400);
        listAnimator.start();
    }

    /**
     * Shows a dialog for typing the server's IP address. A first text watcher rejects edits that
     * cannot become a valid address, and a second one enables OK only for a complete address. The
     * field is prefilled with the address last used.
     */
    private void showWifiClientIpInsertionAlert() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity.get());
        final EditText editText = new EditText(mActivity.get());
        editText.setGravity(Gravity.CENTER_HORIZONTAL);
        editText.addTextChangedListener(new TextWatcher() {

            // The last text that passed validation, which a rejected edit is restored to.
            public String currentValidText = editText.getText().toString();

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                String newText = s.toString();

                // noinspection SimplifiableIfStatement
                boolean isValidIp;
                // Empty text is allowed so the user can clear the field completely.
                if (newText.isEmpty()) {
                    isValidIp = true;
                } else {
                    // accepts partially typed addresses, each octet at most 255
                    isValidIp = newText.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?$");
                    if (isValidIp) {
                        String parts[] = newText.split("\\.");
                        for(String part : parts) {
                            int octet = Integer.valueOf(part);
                            if(octet > 255){
                                isValidIp = false;
                                break;
                            }
                        }
                    }
                }

                if (isValidIp) {
                    currentValidText = newText;
                } else {
                    // The watcher is detached while the old text is restored, so setText does not
                    // call it again recursively. The cursor then goes back to where the rejected
                    // edit began.
                    editText.removeTextChangedListener(this);
                    editText.setText(currentValidText);
                    editText.addTextChangedListener(this);
                    editText.setSelection(start);
                }

            }
        });
        // The positive button only exists once the dialog is shown, which is why show() comes
        // before getButton.
        final Button okButton = new AlertDialog.Builder(mActivity.get())
                .setTitle(R.string.insert_ip_address)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startAnimatingView(buttonWiFiClient);
                        String ip = editText.getText().toString();
                        // The address is saved, so the next dialog starts with it, and then
                        // connected to on the port for the current mode.
                        prefs.edit().putString(UtilsAndConstants.PREF_LAST_IP_ADDRESS,ip).apply();
                        startWaiting();
                        connectWiFi(ip,buttonWiFiClient);
                    }
                })
                .show().getButton(DialogInterface.BUTTON_POSITIVE);
        // OK starts disabled. The second watcher turns it on once a complete address is present.
        okButton.setEnabled(false);
        okButton.setTextColor(mActivity.get().getResources().getColor(R.color.blue));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                okButton.setEnabled(text.matches("^(?:[0-9]{1,3}\\.){3}[0-9]{1,3}$"));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The saved address is set only after both watchers are attached, so it goes through
        // validation and enables OK if it is complete. The cursor is then placed at its end.
        editText.setText(prefs.getString(UtilsAndConstants.PREF_LAST_IP_ADDRESS,""));
        editText.setSelection(editText.getText().length());
    }

    /**
     * Does nothing while the waiting view is already showing. Otherwise it disables every button
     * and the list, then slides the waiting view up from half the screen height to its place in
     * 200 ms. With heightPixels 1920 it starts 960 px lower.
     */
    private void startWaiting() {
        if (waitingView.getVisibility() == View.VISIBLE)
            return;
        buttonBluetoothServer.setEnabled(false);
        buttonBluetoothClient.setEnabled(false);
        buttonWiFiDirect.setEnabled(false);
        buttonWiFiServer.setEnabled(false);
        buttonWiFiClient.setEnabled(false);
        buttonHotspotServer.setEnabled(false);
        buttonHotspotClient.setEnabled(false);
        listViewDevices.setEnabled(false);

        final ObjectAnimator animator = ObjectAnimator.ofFloat(waitingView,"translationY",mDisplayMetrics.heightPixels/2,0);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(200);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                ((CircularProgressDrawable)((FloatingActionButton)waitingView).getDrawable()).start();
                waitingView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animator animation) {}
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        animator.start();
    }

    /**
     * Mirror of startWaiting: does nothing when the view is not showing. Otherwise it re-enables
     * all seven buttons and the list, then slides the view down by half the screen height.
     */
    private void stopWaiting() {
        if (waitingView.getVisibility() != View.VISIBLE)
            return;
        buttonBluetoothServer.setEnabled(true);
        buttonBluetoothClient.setEnabled(true);
        buttonWiFiDirect.setEnabled(true);
        buttonWiFiServer.setEnabled(true);
        buttonWiFiClient.setEnabled(true);
        buttonHotspotServer.setEnabled(true);
        buttonHotspotClient.setEnabled(true);
        listViewDevices.setEnabled(true);

        final ObjectAnimator animator = ObjectAnimator.ofFloat(waitingView,"translationY",0,mDisplayMetrics.heightPixels/2);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(200);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view is hidden and the spinner stopped only once the slide has finished, so
                // it stays visible while moving out.
                waitingView.setVisibility(View.INVISIBLE);
                ((CircularProgressDrawable)((FloatingActionButton)waitingView).getDrawable()).stop();
            }
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        animator.start();
    }

    /**
     * Scans the system feature list for the Wi-Fi Direct feature name, ignoring case. Entries or
     * names that are null are skipped, since feature entries that only describe an OpenGL ES
     * version carry no name.
     */
    private boolean isWifiDirectSupported(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        FeatureInfo[] features = pm.getSystemAvailableFeatures();
        for (FeatureInfo info : features) {
            if (info != null && info.name != null && info.name.equalsIgnoreCase("android.hardware.wifi.direct")) {
                return true;
            }
        }
        return false;
    }

    private String getMyIpAddress() {
        WifiManager wm = (WifiManager) mActivity.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // An address of 0 means the Wi-Fi connection has no IPv4 address, which callers treat as
        // not connected.
        int ip = wm.getConnectionInfo().getIpAddress();
        if (ip==0)
            return null;
        return Formatter.formatIpAddress(ip);
    }

    /**
     * Listens on its own thread for a single TCP peer. accept has no timeout here. The wait ends
     * when a client connects or when the socket is closed from elsewhere, such as the snackbar or
     * onDestroy, which makes accept throw and leads to the UI reset.
     */
    private void waitWiFiConnection(final View button) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // MODE_AUDIO uses port 2051 and any other mode uses 2052. Both peers must be
                    // in the same mode to meet on one port.
                    int port = mMode == UtilsAndConstants.MODE_AUDIO ? WIFI_AUDIO_PORT : WIFI_CAMERA_PORT;
                    ServerSocketFactory factory = ServerSocketFactory.getDefault();
                    // Binds the mode's port on all interfaces. If the port is still held, for
                    // example by an earlier listener not yet closed, this throws and the catch
                    // resets the UI.
                    ServerSocket serverSocket = factory.createServerSocket(port);
                    mServerSocket = new GenericServerSocket(serverSocket);
                    Socket client = serverSocket.accept();
                    // Only one client is accepted, so the listening socket is closed at once.
                    closeServerSocket();
                    // The same 4096-byte send buffer is set on the connecting side in connectWiFi.
                    client.setSendBufferSize(4096);
                    // GenericSocket also receives the activity, the Wi-Fi Direct channel and the
                    // socket type. The username is the Wi-Fi Direct device name, which may still
                    // be null.
                    setSocketAndStartCommunication(button,new GenericSocket(client,mActivity.get(),mWifiP2pChannel,mSocketType),mWifiDeviceName);
                } catch (IOException ioe) {
                    mActivity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopAnimatingViews();
                            stopWaiting();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Connects on its own thread after a three-second pause. An interrupt during the pause
     * abandons the attempt without resetting the UI. A failed connect, for example with nothing
     * listening on the port, stops the animation and the waiting view.
     */
    private void connectWiFi(final String ip, final View button) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    return;
                }
                try {
                    int port = mMode == UtilsAndConstants.MODE_AUDIO ? WIFI_AUDIO_PORT : WIFI_CAMERA_PORT;
                    GenericSocket socket = new GenericSocket(new Socket(ip,port),mActivity.get(),mWifiP2pChannel,mSocketType);
                    socket.setSendBufferSize(4096);
                    setSocketAndStartCommunication(button,socket,mWifiDeviceName);
                } catch (final IOException ioe) {
                    mActivity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopAnimatingViews();
                            stopWaiting();
                        }
                    });
                }
            }
        }).start();
    }
}
