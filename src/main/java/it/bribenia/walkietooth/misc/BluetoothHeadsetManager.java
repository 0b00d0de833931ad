/*
 * Tracks whether a wearable Bluetooth headset is connected and whether its audio link is up, and
 * reports both through one listener. The constructor only builds a broadcast receiver. initialize
 * registers that receiver for link, headset-audio and adapter-state broadcasts, and requests the
 * headset profile proxy; when the proxy arrives, the manager checks once which devices are already
 * connected. deinitialize undoes both steps, so it must follow initialize. Events raised while no
 * listener is set are dropped, so set the listener before initialize to receive the initial state.
 */
package it.bribenia.walkietooth.misc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.List;

public class BluetoothHeadsetManager {
    private BluetoothHeadset mBluetoothHeadset;
    /**
     * Held weakly so this manager does not keep the context alive. It is read back in both
     * initialize and deinitialize.
     */
    private WeakReference<Context> mContextRef;
    private OnBluetoothHeadsetConnectionChangedListener mOnBluetoothHeadsetConnectionChangedListener;
    /**
     * Built once in the constructor so deinitialize unregisters the same instance that initialize
     * registered.
     */
    private BroadcastReceiver mAclActionsReceiver;

    public BluetoothHeadsetManager() {
        init();
    }

    private void init() {
        mAclActionsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Link events are filtered by device class. Only devices reported as wearable
                // headsets raise a connection event; all other devices are ignored.
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device.getBluetoothClass().getDeviceClass() != BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)
                        return;

                    sendHeadsetConnectionChangeEvent(true);
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device.getBluetoothClass().getDeviceClass() != BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)
                        return;

                    sendHeadsetConnectionChangeEvent(false);
                } else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(intent.getAction())) {
                    // The -1 default matches neither case, so a broadcast without a state extra is
                    // ignored.
                    int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                    switch (state) {
                        case BluetoothHeadset.STATE_AUDIO_CONNECTED:
                            sendHeadsetScoStateChangedEvent(true);
                            break;
                        case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
                            sendHeadsetScoStateChangedEvent(false);
                            break;
                    }
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    switch (state) {
                        // Turning the adapter off reports a disconnection without checking which
                        // devices were linked.
                        case BluetoothAdapter.STATE_OFF:
                            sendHeadsetConnectionChangeEvent(false);
                            break;
                    }
                }
            }
        };
    }

    public void initialize(@NonNull Context context) {
        mContextRef = new WeakReference<>(context);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        mContextRef.get().registerReceiver(mAclActionsReceiver, filter);

        // The proxy arrives asynchronously through this listener, so mBluetoothHeadset stays null
        // until onServiceConnected runs.
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(mContextRef.get(), new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                mBluetoothHeadset = (BluetoothHeadset) proxy;
                checkBluetoothHeadsetConnected();
            }

            @Override
            public void onServiceDisconnected(int profile) {
                mBluetoothHeadset = null;
            }
        }, BluetoothProfile.HEADSET);
    }

    public void deinitialize() {
        mContextRef.get().unregisterReceiver(mAclActionsReceiver);

        // The proxy is closed only if it was delivered. If the service never connected, there is
        // nothing to close.
        if (mBluetoothHeadset != null)
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
    }

    public void setOnBluetoothHeadsetConnectionChangedListener(@NonNull OnBluetoothHeadsetConnectionChangedListener listener) {
        mOnBluetoothHeadsetConnectionChangedListener = listener;
    }

    private void checkBluetoothHeadsetConnected() {
        // Reports true on the first wearable-headset device found. Otherwise it reports false,
        // including when the list is empty.
        List<BluetoothDevice> connectedDevices = mBluetoothHeadset.getConnectedDevices();
        for (BluetoothDevice device : connectedDevices) {
            if (device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) {
                sendHeadsetConnectionChangeEvent(true);
                return;
            }
        }

        sendHeadsetConnectionChangeEvent(false);
    }

    /**
     * Both senders check for a listener on every call, so events raised before a listener is set
     * are lost, not queued.
     */
    private void sendHeadsetConnectionChangeEvent(boolean connected) {
        if (mOnBluetoothHeadsetConnectionChangedListener != null)
            mOnBluetoothHeadsetConnectionChangedListener.onBluetoothHeadsetConnectionChanged(connected);
    }

    private void sendHeadsetScoStateChangedEvent(boolean isPlaying) {
        if (mOnBluetoothHeadsetConnectionChangedListener != null)
            mOnBluetoothHeadsetConnectionChangedListener.onBluetoothHeadsetScoStateChanged(isPlaying);
    }

    public interface OnBluetoothHeadsetConnectionChangedListener {
        void onBluetoothHeadsetConnectionChanged(boolean connected);
        void onBluetoothHeadsetScoStateChanged(boolean isPlaying);
    }
}
