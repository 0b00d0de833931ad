/*
 * Runs a live link with one peer over a shared socket, carrying push-to-talk audio, camera preview
 * frames and text chat as framed packets. Each packet is a type byte, a big-endian int payload
 * length and the payload. SpeakingThread and WatchingThread each pair a capture side with a writer
 * that holds the socket's lock, and the send button queues chat packets that take the same lock,
 * so packets from these three senders do not interleave. ListeningThread, started in onCreate,
 * reads packets in a loop and routes them to the audio track, the received-image view or the
 * message drawer. The UI starts and stops these threads from buttons and follows Bluetooth headset
 * SCO state to pick the audio stream, and every I/O failure is handed to the activity through
 * closeBluetoothSocket.
 */
package it.bribenia.walkietooth.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.SortedList;

import it.bribenia.walkietooth.R;
import it.bribenia.walkietooth.activities.CommunicationActivity;
import it.bribenia.walkietooth.misc.BluetoothHeadsetManager;
import it.bribenia.walkietooth.misc.GenericSocket;
import it.bribenia.walkietooth.misc.OnBackPressedListener;
import it.bribenia.walkietooth.misc.SocketMediator;
import it.bribenia.walkietooth.misc.WalkietoothAudioTrack;
import it.bribenia.walkietooth.model.Message;
import it.bribenia.walkietooth.utils.UtilsAndConstants;
import it.bribenia.walkietooth.widgets.CameraSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fragment showing the peer's camera feed full screen, the local preview in a side container, a
 * bottom button bar and an end-side chat drawer; it also reacts to back presses and headset
 * connection changes.
 */
public class CommunicationCameraFragment extends Fragment implements OnBackPressedListener, BluetoothHeadsetManager.OnBluetoothHeadsetConnectionChangedListener {

    private static final String TAG = CommunicationCameraFragment.class.getCanonicalName();

    private static final String ARGUMENT_USERNAME = "username";
    /**
     * Preference flag that makes the one-time resolution hint appear only on the first
     * camera-button press ever, not once per screen.
     */
    private static final String PREF_SCALE_DOWN_RES_SHOWN = "scale_down_res_shown";

    /**
     * Mirrors the facing of the camera picked by the switch button; it starts as back-facing to
     * match the first camera the preview opens with.
     */
    private int mCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Whether the controls are on screen; hideControls and showControls use it to ignore a
     * repeated request so the offsets are not animated twice.
     */
    private boolean mControlsShown = true;

    /**
     * Factory that stores the peer-visible username in the arguments, where onCreate reads it back
     * and falls back to the default name if it is absent.
     */
    public static CommunicationCameraFragment newInstance(final String username) {
        final CommunicationCameraFragment commFragment = new CommunicationCameraFragment();
        final Bundle args = new Bundle();
        args.putString(ARGUMENT_USERNAME, username);
        commFragment.setArguments(args);
        return commFragment;
    }

    /**
     * Packet type codes that open every frame on the wire; the sample-rate packet carries a 4-byte
     * int and tells the receiver how to build its audio track.
     */
    private static final byte PACKET_TYPE_AUDIO_SAMPLE_RATE = 0x00;
    private static final byte PACKET_TYPE_AUDIO = 0x01;
    private static final byte PACKET_TYPE_CAMERA = 0x02;
    private static final byte PACKET_TYPE_MESSAGE = 0x03;
    // Far above any packet a peer sends: a preview frame is a JPEG of a few hundred KB.
    private static final int MAX_PACKET_SIZE = 8 * 1024 * 1024;

    /**
     * Held weakly so background threads that outlive the screen do not keep the activity alive;
     * every use dereferences it with get().
     */
    private WeakReference<CommunicationActivity> mActivity;

    /**
     * Socket shared by all senders and the listener; writers synchronize on this object so that a
     * packet's type, length and payload go out as one unit.
     */
    private GenericSocket mSocket;
    private ListeningThread mListeningThread;
    private WatchingThread mWatchingThread;
    private SpeakingThread mSpeakingThread;

    /**
     * Created lazily by ListeningThread on the first audio packet and released when that thread
     * ends; the SCO callbacks switch its stream type while it exists.
     */
    private WalkietoothAudioTrack mAudioTrack;

    private DrawerLayout drawerLayout;
    private View fragmentView;
    private ImageView imageViewReceived;
    private ViewGroup previewContainer;
    private CameraSurfaceView cameraSurfaceView;
    private ImageButton buttonCamera;
    private ImageButton buttonSpeak;
    private ImageButton buttonMessage;
    private ImageView buttonFlash;
    private SeekBar seekBarZoom;
    private ImageView buttonRevertCamera;
    private ImageView buttonCameraResolution;
    private EditText editTextMessage;
    private ListView listViewMessages;
    private View buttonSend;
    private ViewGroup buttonsContainer;
    private ImageButton buttonHeadset;

    /**
     * True until the first audio packet of this fragment is sent, so the sample-rate packet
     * precedes audio exactly once even when talking is toggled off and on.
     */
    private boolean mFirstTalk = true;
    private String mUsername;

    /**
     * Chat history kept ordered by timestamp; the change callbacks are empty because
     * addMessageToList refreshes the list adapter by hand after each insert.
     */
    private SortedList<Message> mMessages = new SortedList<Message>(Message.class, new SortedList.Callback<Message>() {
        @Override
        public void onInserted(final int position, final int count) {
        }

        @Override
        public void onRemoved(final int position, final int count) {
        }

        @Override
        public void onMoved(final int fromPosition, final int toPosition) {
        }

        @Override
        public void onChanged(final int position, final int count) {
        }

        @Override
        public int compare(final Message o1, final Message o2) {
            // Orders messages oldest first, so the newest ends at size()-1, which is where the
            // drawer scrolls to.
            return Long.valueOf(o1.getTimestamp()).compareTo(o2.getTimestamp());
        }

        @Override
        public boolean areContentsTheSame(final Message oldItem, final Message newItem) {
            // Two entries count as equal in content only when time, author and text all match.
            return oldItem.getTimestamp() == newItem.getTimestamp() &&
                    oldItem.getAuthor().equals(newItem.getAuthor()) &&
                    oldItem.getMessage().equals(newItem.getMessage());
        }

        @Override
        public boolean areItemsTheSame(final Message item1, final Message item2) {
            // Identity comparison: two distinct Message objects are never the same item, even with
            // equal fields.
            return item1 == item2;
        }
    });
    private SharedPreferences mPrefs;

    /**
     * Sensor orientation in degrees of the camera in use, set when the preview starts or the
     * camera is switched and read on each preview frame to decide the rotation.
     */
    private int mCameraOrientation;
    private BluetoothHeadsetManager bluetoothHeadsetManager;
    private AudioManager audioManager;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The weak reference is created only on the first attach, so a later attach keeps the
        // original activity reference.
        if (this.mActivity != null) return;
        this.mActivity = new WeakReference<>((CommunicationActivity) getActivity());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bluetoothHeadsetManager = new BluetoothHeadsetManager();
        // Uses the application context so the preferences object is not tied to the activity's
        // lifetime.
        this.mPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity.get().getApplicationContext());
        this.mSocket = SocketMediator.getSocket();
        this.mUsername = getArguments().getString(ARGUMENT_USERNAME);
        if ( this.mUsername == null ) this.mUsername = UtilsAndConstants.USERNAME;
        this.audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Without a socket there is nothing to talk over: the activity is asked to close with an
        // error, and the listener, buffer size and audio parameter steps below are skipped.
        if ( this.mSocket == null ) {
            closeBluetoothSocket(true);
            return;
        }
        // A fixed send buffer of 40000 bytes, which is smaller than one JPEG frame, so large
        // camera packets are written to the socket in several pieces.
        this.mSocket.setSendBufferSize(40000);
        this.mListeningThread = new ListeningThread(this.mSocket);
        // The listener runs for the whole life of the fragment, independent of whether this side
        // is talking or streaming video.
        this.mListeningThread.start();

        // Asks the audio system for automatic noise suppression; this is a key=value string whose
        // effect depends on the device.
        this.audioManager.setParameters("noise_suppression=auto");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Starts headset monitoring here, paired with deinitialize in onDestroyView, so callbacks
        // arrive only while the views they update exist.
        bluetoothHeadsetManager.initialize(this.mActivity.get());
        bluetoothHeadsetManager.setOnBluetoothHeadsetConnectionChangedListener(this);
        this.fragmentView = inflater.inflate(R.layout.fragment_communication_camera, container, false);
        this.drawerLayout = fragmentView.findViewById(R.id.drawer_layout);
        this.imageViewReceived = fragmentView.findViewById(R.id.imageViewReceived);
        this.previewContainer = fragmentView.findViewById(R.id.previewContainer);
        this.cameraSurfaceView = fragmentView.findViewById(R.id.surfaceViewPreview);
        this.buttonsContainer = fragmentView.findViewById(R.id.buttonsContainer);
        this.buttonSpeak = fragmentView.findViewById(R.id.buttonSpeak);
        this.buttonCamera = fragmentView.findViewById(R.id.buttonCamera);
        this.buttonMessage = fragmentView.findViewById(R.id.buttonMessage);
        this.buttonFlash = fragmentView.findViewById(R.id.buttonFlash);
        this.seekBarZoom = fragmentView.findViewById(R.id.seekBarZoom);
        this.buttonCameraResolution = fragmentView.findViewById(R.id.buttonCameraResolution);
        this.buttonRevertCamera = fragmentView.findViewById(R.id.buttonRevertCamera);

        this.drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(final View drawerView, final float slideOffset) {

            }

            @Override
            public void onDrawerOpened(final View drawerView) {
                // Stops the pulse that ListeningThread starts on the message button when a message
                // arrives with the drawer closed.
                buttonMessage.clearAnimation();
                if ( mMessages.size() > 0 )
                    listViewMessages.setSelection(mMessages.size()-1);
            }

            @Override
            public void onDrawerClosed(final View drawerView) {
                // Hides the keyboard left open by the message field, using whichever view holds
                // focus, since the field itself is now off screen.
                View currentFocus = mActivity.get().getCurrentFocus();
                if ( currentFocus != null ) {
                    InputMethodManager imm = (InputMethodManager) mActivity.get().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
            }

            @Override
            public void onDrawerStateChanged(final int newState) {

            }
        });

        this.buttonSpeak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Acts as a toggle: a non-null thread means audio is being sent, and stopping only
                // clears its flag so the thread finishes its current read and then releases the
                // recorder.
                if ( mSpeakingThread != null ) {
                    mSpeakingThread.stopRecording();
                    mSpeakingThread = null;
                    buttonSpeak.setImageResource(R.drawable.ic_speak_off);
                } else {
                    // Each start builds a fresh thread and recorder, which read the sample-rate
                    // and voice-filter preferences again.
                    mSpeakingThread = new SpeakingThread(mSocket);
                    mSpeakingThread.start();
                    buttonSpeak.setImageResource(R.drawable.ic_speak_on);
                }
            }
        });

        // With no camera on the device the camera button stays disabled and dimmed, and the switch
        // and message button listeners below are not set.
        if ( Camera.getNumberOfCameras() == 0 ) {
            this.buttonCamera.setEnabled(false);
            ViewCompat.setAlpha(this.buttonCamera, 0.5f);
        } else {
            this.buttonCamera.setOnClickListener(new View.OnClickListener() {
                // Time of the last accepted press, used to ignore presses within one second of it
                // so that preview start and stop do not overlap.
                long lastTimeCalled = 0;

                @Override
                public void onClick(final View v) {

                    // The preference is written before the alert is shown, so the hint appears
                    // once even if the dialog is dismissed in any way.
                    if ( ! mPrefs.getBoolean(PREF_SCALE_DOWN_RES_SHOWN, false) ) {
                        mPrefs.edit().putBoolean(PREF_SCALE_DOWN_RES_SHOWN, true).apply();
                        UtilsAndConstants.showAlert(mActivity.get(), R.string.scale_down_res, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        }, null);
                    }

                    long thisTimeCalled = System.currentTimeMillis();
                    if ( thisTimeCalled - lastTimeCalled < 1000 ) {
                        return;
                    }
                    lastTimeCalled = thisTimeCalled;

                    // Stopping: the preview ends first, then the container fades out and the
                    // writer is interrupted, which wakes it from its semaphore wait so it can
                    // leave its loop.
                    if (mWatchingThread != null) {
                        cameraSurfaceView.stopPreview();
                        hidePreviewContainer();
                        mWatchingThread.interrupt();
                        mWatchingThread = null;
                        buttonCamera.setImageResource(R.drawable.ic_camera_off);
                    } else {
                        // Starting: the preview is opened before the camera is queried, because
                        // the camera id comes from the running surface view.
                        cameraSurfaceView.startPreview();
                        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                        Camera.getCameraInfo(cameraSurfaceView.getCurrentCameraId(), cameraInfo);
                        mCameraOrientation = cameraInfo.orientation;
                        buttonFlash.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                cameraSurfaceView.toggleFlash();
                            }
                        });
                        checkFlashButtonVisibility();

                        seekBarZoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            // Rate limiter for live zoom: during a drag at most one zoom change is
                            // applied per 500 ms, which keeps camera parameter updates infrequent.
                            long lastChangeTimestamp = 0;

                            @Override
                            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                                long currentTimeMillis = System.currentTimeMillis();
                                if (currentTimeMillis - lastChangeTimestamp > 500) {
                                    lastChangeTimestamp = currentTimeMillis;
                                    // Progress is mapped to a 0..1 fraction, e.g. 30 of a max of
                                    // 100 gives 0.3.
                                    cameraSurfaceView.setZoom((float) progress / (float) seekBarZoom.getMax());
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(final SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(final SeekBar seekBar) {
                                // Applies the final position on release, since the last drag steps
                                // may have been dropped by the 500 ms limiter.
                                cameraSurfaceView.setZoom((float) seekBarZoom.getProgress() / (float) seekBarZoom.getMax());
                            }
                        });
                        checkSeekBarZoomVisibility();

                        // Read once when the preview starts; the resolution dialog built below
                        // keeps using this list for labels and for the size it applies.
                        final List<Camera.Size> availableSizes = cameraSurfaceView.getAvailablePreviewSizes();
                        if (!availableSizes.isEmpty()) {
                            buttonCameraResolution.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity.get());
                                    final Camera.Size currentPreviewSize = cameraSurfaceView.getPreviewSize();
                                    // Without a current size there is nothing to mark as checked,
                                    // so the dialog is not shown.
                                    if ( currentPreviewSize == null ) return;

                                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity.get(), android.R.layout.select_dialog_singlechoice) {
                                        @NonNull
                                        @Override
                                        public View getView(int position, View convertView, ViewGroup parent) {
                                            View view = super.getView(position, convertView, parent);
                                            Camera.Size size = availableSizes.get(position);
                                            CheckedTextView textView = view.findViewById(android.R.id.text1);
                                            // Marks the row whose width and height both match the
                                            // running preview, which gives the list its
                                            // single-choice look.
                                            textView.setChecked(size.width == currentPreviewSize.width && size.height == currentPreviewSize.height);
                                            return view;
                                        }
                                    };
                                    for (Camera.Size availableSize : availableSizes) {
                                        // Rows are labelled height first, e.g. a 1280x720 size
                                        // reads as "720 x 1280".
                                        adapter.add(availableSize.height + " x " + availableSize.width);
                                    }

                                    builder.setCancelable(true);
                                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Camera.Size size = availableSizes.get(which);
                                            // Zoom is reset to 0 before the size changes, so the
                                            // slider matches the zoom level of the reconfigured
                                            // camera.
                                            seekBarZoom.setProgress(0);
                                            cameraSurfaceView.setPreviewSize(size);
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.show();
                                }
                            });
                        } else {
                            buttonCameraResolution.setVisibility(View.GONE);
                        }

                        // The writer thread is started after the preview, and registers itself as
                        // the preview callback when it runs.
                        showPreviewContainer();
                        mWatchingThread = new WatchingThread(mSocket);
                        mWatchingThread.start();
                        buttonCamera.setImageResource(R.drawable.ic_camera_on);
                    }
                }
            });

            if ( Camera.getNumberOfCameras() > 1 ) {
                this.buttonRevertCamera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Cycles through the camera ids and wraps around, e.g. with 2 cameras the
                        // id 1 goes to 0.
                        final int newCameraId = (cameraSurfaceView.getCurrentCameraId() + 1) % Camera.getNumberOfCameras();
                        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                        Camera.getCameraInfo(newCameraId, cameraInfo);
                        mCameraOrientation = cameraInfo.orientation;
                        // The icon shows the facing the next press will switch to, which is the
                        // opposite of the camera now in use.
                        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            mCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                            buttonRevertCamera.setImageResource(R.drawable.ic_camera_rear);
                        } else {
                            mCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                            buttonRevertCamera.setImageResource(R.drawable.ic_camera_front);
                        }
                        // As with a resolution change, zoom goes back to 0; flash and zoom
                        // controls are then shown or hidden for the new camera.
                        seekBarZoom.setProgress(0);
                        cameraSurfaceView.setCurrentCameraId(newCameraId);
                        checkFlashButtonVisibility();
                        checkSeekBarZoomVisibility();
                    }
                });
            } else {
                this.buttonRevertCamera.setVisibility(View.GONE);
            }

            this.buttonMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    drawerLayout.openDrawer(GravityCompat.END);
                }
            });

        }

        // Tapping the main area toggles the overlay controls.
        this.fragmentView.findViewById(R.id.body).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mControlsShown) {
                    hideControls();
                } else {
                    showControls();
                }
            }
        });

        this.buttonHeadset = fragmentView.findViewById(R.id.buttonHeadset);
        // The headset button is shown only if SCO audio can be used outside a call, and its icon
        // starts from the current SCO state.
        if ( this.audioManager.isBluetoothScoAvailableOffCall() ) {
            if (this.audioManager.isBluetoothScoOn()) {
                this.buttonHeadset.setImageResource(R.drawable.ic_headset_on);
            } else {
                this.buttonHeadset.setImageResource(R.drawable.ic_headset_off);
            }
            this.buttonHeadset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (audioManager.isBluetoothScoOn()) {
                        // Turning SCO off moves the volume keys back to the music stream; turning
                        // it on points them at the voice-call stream the SCO link uses.
                        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
                        audioManager.stopBluetoothSco();
                        buttonHeadset.setImageResource(R.drawable.ic_headset_off);
                    } else {
                        getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                        audioManager.startBluetoothSco();
                        buttonHeadset.setImageResource(R.drawable.ic_headset_on);
                    }
                }
            });
        } else this.buttonHeadset.setVisibility(View.GONE);

        // Plays the layout's zoom_out animation on the button bar when the view is created.
        final Animation zoomOutAnimation = AnimationUtils.loadAnimation(this.mActivity.get(), R.anim.zoom_out);
        this.buttonsContainer.startAnimation(zoomOutAnimation);

        initializeMessagesDrawer();

        return this.fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends headset monitoring, since its callbacks touch the views that are going away.
        bluetoothHeadsetManager.deinitialize();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        // In picture-in-picture only the received image should remain, so the overlays slide away
        // and come back when the window returns.
        if ( isInPictureInPictureMode ) {
            hideControls();
        } else {
            showControls();
        }
    }

    /**
     * Slides each overlay off the left edge while fading it, and pushes each button down out of
     * the bar; all animators run as one set.
     */
    private void hideControls() {

        if ( ! mControlsShown ) return;

        final List<Animator> animatorList = new ArrayList<>();
        int i = 0;
        // Index -1 stands for the preview container itself, so the container and then each child
        // get an animator with a growing start delay of 50 ms per step.
        for (int viewIndex = -1; viewIndex < previewContainer.getChildCount(); viewIndex++) {
            final View view;
            if (viewIndex < 0) view = previewContainer;
            else view = previewContainer.getChildAt(viewIndex);
            // Moves the view left by its own right edge in parent-of-container coordinates, e.g.
            // container left 16, child left 8, width 100 gives -124, so it ends fully off screen.
            final ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(view, "translationX", - (previewContainer.getLeft() + view.getLeft() + view.getWidth()) );
            translationAnimator.setDuration(500);
            translationAnimator.setStartDelay(i * 50);
            translationAnimator.setInterpolator(new AnticipateOvershootInterpolator());
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 0);
            alphaAnimator.setDuration(500);
            alphaAnimator.setStartDelay(i * 50);
            animatorList.add(translationAnimator);
            animatorList.add(alphaAnimator);
            i++;
        }
        for (int viewIndex = 0; viewIndex < buttonsContainer.getChildCount(); viewIndex++) {
            final View view = buttonsContainer.getChildAt(viewIndex);
            // Moving by the bar's height puts each button just below the bar; the delay staggers
            // them by 50 ms each.
            final ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(view, "translationY", buttonsContainer.getHeight());
            translationAnimator.setDuration(500);
            translationAnimator.setStartDelay(viewIndex * 50);
            translationAnimator.setInterpolator(new AnticipateOvershootInterpolator());
            animatorList.add(translationAnimator);
        }
        final AnimatorSet set = new AnimatorSet();
        set.playTogether(animatorList);
        set.start();
        mControlsShown = false;
    }

    /**
     * Reverses hideControls by animating the same properties back to 0 offset and full alpha with
     * the same staggering.
     */
    private void showControls() {

        if ( mControlsShown ) return;

        final List<Animator> animatorList = new ArrayList<>();
        int i = 0;
        for (int viewIndex = -1; viewIndex < previewContainer.getChildCount(); viewIndex++) {
            final View view;
            if (viewIndex < 0) view = previewContainer;
            else view = previewContainer.getChildAt(viewIndex);
            final ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(view, "translationX", 0);
            translationAnimator.setDuration(500);
            translationAnimator.setStartDelay(i * 50);
            translationAnimator.setInterpolator(new AnticipateOvershootInterpolator());
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 1);
            alphaAnimator.setDuration(500);
            alphaAnimator.setStartDelay(i * 50);
            animatorList.add(translationAnimator);
            animatorList.add(alphaAnimator);
            i++;
        }
        for (int viewIndex = 0; viewIndex < buttonsContainer.getChildCount(); viewIndex++) {
            final View view = buttonsContainer.getChildAt(viewIndex);
            final ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(view, "translationY", 0);
            translationAnimator.setDuration(500);
            translationAnimator.setStartDelay(viewIndex * 50);
            translationAnimator.setInterpolator(new AnticipateOvershootInterpolator());
            animatorList.add(translationAnimator);
        }
        final AnimatorSet set = new AnimatorSet();
        set.playTogether(animatorList);
        set.start();
        mControlsShown = true;
    }

    private void initializeMessagesDrawer() {
        this.listViewMessages = this.fragmentView.findViewById(R.id.listViewMessages);
        this.editTextMessage = this.fragmentView.findViewById(R.id.editTextMessage);
        this.buttonSend = this.fragmentView.findViewById(R.id.buttonSend);
        // Disabled until the text watcher sees non-blank text, so an empty or whitespace-only
        // message cannot be sent.
        this.buttonSend.setEnabled(false);

        editTextMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                buttonSend.setEnabled(s.toString().trim().length() > 0);
            }
        });

        this.buttonSend.setOnClickListener(new View.OnClickListener() {
            // Runs socket writes for chat messages off the UI thread; it keeps no core threads,
            // and any it creates end after 60 seconds idle.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 5, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

            @Override
            public void onClick(final View v) {
                final String messageText = editTextMessage.getText().toString().trim();
                // The local copy is added to the list at once, before the packet is sent; the peer
                // shows the username sent below as author, not this label.
                final Message message = new Message(true, mActivity.get().getString(R.string.me), messageText);
                addMessageToList(message);
                editTextMessage.setText("");
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The lock on the socket keeps the five writes below contiguous, so
                            // audio or camera packets cannot land in the middle of this packet.
                            synchronized (mSocket) {
                                final DataOutputStream outputStream;
                                try {
                                    outputStream = new DataOutputStream(mSocket.getOutputStream());
                                } catch (final IOException e) {
                                    closeBluetoothSocket(false);
                                    return;
                                }
                                outputStream.write(PACKET_TYPE_MESSAGE);
                                final byte[] authorBytes = mUsername.getBytes("UTF-8");
                                final byte[] textBytes = messageText.getBytes("UTF-8");
                                // The length counts both 4-byte length fields plus the UTF-8
                                // bytes, e.g. author "Bob" (3) and text "hi" (2) give 8 + 3 + 2 =
                                // 13.
                                final int packetSize = 8 + authorBytes.length + textBytes.length;
                                outputStream.writeInt(packetSize);
                                outputStream.writeInt(authorBytes.length);
                                outputStream.write(authorBytes);
                                outputStream.writeInt(textBytes.length);
                                outputStream.write(textBytes);
                            }
                        } catch (final IOException e) {
                            closeBluetoothSocket(false);
                        }
                    }
                });
            }
        });

        this.listViewMessages.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mMessages.size();
            }

            @Override
            public Message getItem(int position) {
                return mMessages.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Positions double as ids, since messages carry no id of their own here.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final Message message = getItem(position);
                View view = convertView;
                if (view == null) {
                    // A recycled row is reused when available; in both cases the colours, gravity
                    // and texts are set for this message.
                    view = LayoutInflater.from(mActivity.get()).inflate(R.layout.message_item, parent, false);
                }
                final TextView textViewAuthor = view.findViewById(R.id.author);
                final TextView textViewMessage = view.findViewById(R.id.text);
                final TextView textViewTime = view.findViewById(R.id.time);
                // Own messages sit at the start edge with their own colour, the peer's at the end
                // edge, so the two speakers are visually apart.
                if ( message.isMine() ) {
                    view.setBackgroundColor(mActivity.get().getResources().getColor(R.color.my_message_color));
                    ((LinearLayout) view).setGravity(Gravity.START);
                    textViewMessage.setGravity(Gravity.START);
                } else {
                    view.setBackgroundColor(mActivity.get().getResources().getColor(R.color.other_message_color));
                    ((LinearLayout) view).setGravity(Gravity.END);
                    textViewMessage.setGravity(Gravity.END);
                }
                textViewAuthor.setText(message.getAuthor());
                textViewMessage.setText(message.getMessage());
                // Shows only the short local time of day, taken from the message timestamp in
                // milliseconds.
                textViewTime.setText(SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(message.getTimestamp())));
                return view;
            }
        });
    }

    /**
     * Shows the flash button only for a camera that reports flash, checked again after each camera
     * switch.
     */
    private void checkFlashButtonVisibility() {
        if ( cameraSurfaceView.isFlashAvailable() )
            buttonFlash.setVisibility(View.VISIBLE);
        else
            buttonFlash.setVisibility(View.GONE);
    }

    private void checkSeekBarZoomVisibility() {
        if ( cameraSurfaceView.isZoomSupported() )
            seekBarZoom.setVisibility(View.VISIBLE);
        else
            seekBarZoom.setVisibility(View.GONE);
    }

    /**
     * Makes the container visible at the start of a 200 ms fade-in, so it is not seen before the
     * animation begins.
     */
    public void showPreviewContainer() {
        AlphaAnimation fadeIn = new AlphaAnimation( 0.0f , 1.0f );
        fadeIn.setDuration( 200 );
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
                previewContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(final Animation animation) {

            }

            @Override
            public void onAnimationRepeat(final Animation animation) {

            }
        });
        previewContainer.startAnimation( fadeIn );
    }

    /**
     * Sets the container invisible only after the 200 ms fade-out ends; INVISIBLE keeps its space
     * in the layout.
     */
    public void hidePreviewContainer() {
        AlphaAnimation fadeOut = new AlphaAnimation( 1.0f , 0.0f );
        fadeOut.setDuration( 200 );
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {

            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                previewContainer.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {

            }
        });
        previewContainer.startAnimation( fadeOut );
    }

    /**
     * All failures funnel here so the activity decides how to close the link; showError selects
     * whether it reports an error.
     */
    private void closeBluetoothSocket(final boolean showError) {
        mActivity.get().closeBluetoothSocket(showError);
    }

    private void addMessageToList(final Message message) {
        // ListeningThread calls this from a background thread, so the call re-posts itself to the
        // UI thread, where SortedList and the ListView are changed.
        if ( Looper.myLooper() != Looper.getMainLooper() ) {
            mActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addMessageToList(message);
                }
            });
            return;
        }
        mMessages.add(message);
        ((BaseAdapter) listViewMessages.getAdapter()).notifyDataSetChanged();
        // Scrolls to the last index, which under the timestamp ordering is the newest message.
        listViewMessages.smoothScrollToPosition(mMessages.size()-1);
    }

    private void playMessageSound() {
        // Both alerts are opt-in preferences off by default; a ringtone failure is only printed so
        // it cannot stop the listener that calls this.
        if ( this.mPrefs.getBoolean(UtilsAndConstants.PREF_SOUND_ON_MESSAGE, false) ) {
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(mActivity.get(), notification);
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if ( this.mPrefs.getBoolean(UtilsAndConstants.PREF_VIBRATE_ON_MESSAGE, false) ) {
            ((Vibrator) mActivity.get().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(150);
        }
    }

    @Override
    public void onBluetoothHeadsetConnectionChanged(final boolean connected) {

        // Nothing to update when SCO is not usable off-call, because the headset button was hidden
        // in onCreateView.
        if ( ! this.audioManager.isBluetoothScoAvailableOffCall() ) return;

        // On disconnect the volume keys go back to the music stream right away, before the button
        // is hidden on the UI thread.
        if ( ! connected )
            mActivity.get().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buttonHeadset.setVisibility(connected ? View.VISIBLE : View.GONE);
                buttonHeadset.setEnabled(connected);
                // On connect the icon and streams are synced to the actual SCO state rather than
                // assumed to be on.
                if ( connected )
                    onBluetoothHeadsetScoStateChanged(audioManager.isBluetoothScoOn());
            }
        });
    }

    @Override
    public void onBluetoothHeadsetScoStateChanged(final boolean started) {
        // Keeps the volume keys, the playing audio track and the icon on one stream: voice call
        // while SCO runs, music otherwise.
        mActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( started ) {
                    mActivity.get().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                    if ( mAudioTrack != null )
                        mAudioTrack.setStreamType(AudioManager.STREAM_VOICE_CALL);
                    buttonHeadset.setImageResource(R.drawable.ic_headset_on);
                } else {
                    mActivity.get().setVolumeControlStream(AudioManager.STREAM_MUSIC);
                    if ( mAudioTrack != null )
                        mAudioTrack.setStreamType(AudioManager.STREAM_MUSIC);
                    buttonHeadset.setImageResource(R.drawable.ic_headset_off);
                }
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Returning true tells the activity the back press was used to close the chat drawer;
        // otherwise normal back handling proceeds.
        if ( drawerLayout.isDrawerOpen(GravityCompat.END) ) {
            drawerLayout.closeDrawer(GravityCompat.END);
            return true;
        } else
            return false;
    }

    /**
     * Captures microphone PCM and sends it as audio packets; the capture loop and a writer thread
     * hand off one shared buffer through two semaphores.
     */
    private class SpeakingThread extends Thread {
        /**
         * Volatile because the UI thread clears it in stopRecording and both the capture loop and
         * the writer thread read it.
         */
        private volatile boolean mRecording = false;
        private final GenericSocket mSocket;
        /**
         * Starts at 1 meaning the shared buffer is free for the capture loop; the writer releases
         * it after each send.
         */
        Semaphore recorderSemaphore = new Semaphore(1);
        /**
         * Starts at 0 meaning no chunk is ready; the capture loop releases it after filling the
         * shared buffer.
         */
        Semaphore writerSemaphore = new Semaphore(0);

        SpeakingThread(final GenericSocket socket) {
            this.mSocket = socket;
        }

        @Override
        public void run() {

            final int audioSource;
            // The voice-filter preference picks the voice-communication source, which lets the
            // platform apply its call audio processing, instead of the raw microphone.
            if ( mPrefs.getBoolean(UtilsAndConstants.PREF_VOICE_FILTER, UtilsAndConstants.DEFAULT_VOICE_FILTER) )
                audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            else
                audioSource = MediaRecorder.AudioSource.MIC;

            // The rate is stored as a string preference, so it is parsed here; the computed
            // default is used when none was saved.
            final int sampleRate = Integer.parseInt(mPrefs.getString(UtilsAndConstants.PREF_SAMPLE_RATE, "" + UtilsAndConstants.calculateDefaultSampleRate()));
            // Minimum buffer size in bytes for 16-bit mono, which also sizes the read buffer
            // below.
            final int minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

            AudioRecord recorder;
            try {
                recorder = new AudioRecord(audioSource, sampleRate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                recorder.startRecording();
            } catch (IllegalArgumentException | IllegalStateException ex) {
                mActivity.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UtilsAndConstants.showAlert(mActivity.get(), R.string.initialization_error, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(final DialogInterface dialog) {
                                closeBluetoothSocket(true);
                            }
                        });
                    }
                });
                return;
            }

            // Half the byte size because each 16-bit sample is two bytes, e.g. a 1280-byte minimum
            // gives 640 samples per read.
            short[] shortBuffer = new short[minBufferSize/2];
            mRecording = true;

            // The single buffer shared with the writer; nShortsToWrite tells it how many samples
            // of it are valid.
            final short[] shortsToWrite = new short[shortBuffer.length];
            final AtomicInteger nShortsToWrite = new AtomicInteger(0);

            Thread writingThread = new Thread(new Runnable() {

                @Override
                public void run() {

                    final DataOutputStream dataOutputStream;
                    try {
                        dataOutputStream = new DataOutputStream(mSocket.getOutputStream());
                    } catch (final IOException e) {
                        mRecording = false;
                        closeBluetoothSocket(false);
                        return;
                    }

                    // Each pass waits for a filled chunk, sends it under the socket lock and then
                    // frees the buffer; after an interrupt it makes one last pass before leaving.
                    while (mRecording) {

                        try {
                            writerSemaphore.acquire();
                        } catch (InterruptedException e) {
                            mRecording = false;
                        }

                        synchronized (mSocket) {

                            final int length = nShortsToWrite.get();
                            // The count is cleared on taking it, so a wake-up without a new chunk
                            // sends nothing.
                            nShortsToWrite.set(0);

                            try {
                                if ( length > 0 ) {
                                    final byte[] byteBuffer = new byte[length*2];
                                    // Samples go out as little-endian bytes, which is the order
                                    // ListeningThread uses to turn them back into shorts.
                                    ByteBuffer.wrap(byteBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(shortsToWrite, 0, length);
                                    if ( mFirstTalk ) {
                                        mFirstTalk = false;
                                        dataOutputStream.writeByte(PACKET_TYPE_AUDIO_SAMPLE_RATE);
                                        // Length 4 for the int rate that follows, which the
                                        // receiver reads before its first audio packet.
                                        dataOutputStream.writeInt(4);
                                        dataOutputStream.writeInt(sampleRate);
                                    }
                                    dataOutputStream.writeByte(PACKET_TYPE_AUDIO);
                                    dataOutputStream.writeInt(byteBuffer.length);
                                    dataOutputStream.write(byteBuffer, 0, byteBuffer.length);
                                }
                            } catch (final IOException e) {
                                mRecording = false;
                                closeBluetoothSocket(false);
                            } finally {
                                // Released in finally so the capture loop can hand over the next
                                // chunk even after a failed or empty send.
                                recorderSemaphore.release();
                            }

                        }


                    }

                }

            });

            writingThread.start();

            int read;
            while ( mRecording ) {

                // A read of 0 or a negative error code is skipped, and the loop tries again while
                // recording is on.
                read = recorder.read(shortBuffer, 0, shortBuffer.length);
                if ( read <= 0 )
                    continue;

                // If the writer is still busy the chunk is dropped instead of waiting, so capture
                // keeps up with real time.
                if ( ! recorderSemaphore.tryAcquire() )
                    continue;

                // The count is set before the copy, and writerSemaphore is released only after
                // both, so the writer never reads a partly filled buffer.
                nShortsToWrite.set(read);
                System.arraycopy(shortBuffer, 0, shortsToWrite, 0, read);
                writerSemaphore.release();

            }

            // Wakes the writer if it is blocked on writerSemaphore, so it does not wait forever
            // once recording stops.
            writingThread.interrupt();

            recorder.stop();
            recorder.release();
        }

        void stopRecording() {
            mRecording = false;
        }
    }

    /**
     * Compresses each camera preview frame to JPEG on the camera callback and sends it from this
     * thread, handing frames over with the same two-semaphore scheme as SpeakingThread.
     */
    private class WatchingThread extends Thread implements Camera.PreviewCallback {
        private final GenericSocket mSocket;
        private volatile boolean mRecording = false;
        private Semaphore recorderSemaphore = new Semaphore(1);
        private Semaphore writerSemaphore = new Semaphore(0);
        /**
         * The latest frame to send, written by onPreviewFrame only while it holds
         * recorderSemaphore and read by the loop under the socket lock.
         */
        private byte[] imageBytes = null;

        WatchingThread(final GenericSocket socket) {
            this.mSocket = socket;
        }

        @Override
        public void run() {

            // Registers as the preview callback from this thread, so frames start arriving once
            // the writer is running.
            cameraSurfaceView.setPreviewCallback(this);

            final DataOutputStream dataOutputStream;
            try {
                dataOutputStream = new DataOutputStream(mSocket.getOutputStream());
                mRecording = true;
            } catch (final IOException e) {
                mRecording = false;
                closeBluetoothSocket(false);
                return;
            }

            // Ends on interrupt from the camera button or when a send fails; an interrupt during
            // the wait clears the flag and the loop leaves after one more pass.
            while (!isInterrupted()) {

                if ( ! mRecording )
                    break;

                try {
                    writerSemaphore.acquire();
                } catch (InterruptedException e) {
                    mRecording = false;
                }

                synchronized (mSocket) {

                    try {
                        // Null until the first frame arrives; afterwards a pass without a new
                        // frame resends the last one.
                        if ( imageBytes != null) {
                            dataOutputStream.writeByte(PACKET_TYPE_CAMERA);
                            dataOutputStream.writeInt(imageBytes.length);
                            dataOutputStream.write(imageBytes);
                        }
                    } catch (final IOException e) {
                        mRecording = false;
                        closeBluetoothSocket(false);
                    } finally {
                        // Frees the slot in every case so the next preview frame can be taken.
                        recorderSemaphore.release();
                    }

                }

            }

            try {
                // Unhooks the callback when the thread ends; an IllegalStateException here is not
                // treated as a failure.
                cameraSurfaceView.setPreviewCallback(null);
            } catch ( IllegalStateException ex ){
                // ignored
            }

        }

        @Override
        public void onPreviewFrame(final byte[] bytes, final Camera camera) throws IllegalStateException {

            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Preview frames arrive as NV21, and their size is read from the camera's current
            // parameters so frames are encoded with the right dimensions.
            final YuvImage yuv = new YuvImage(bytes, ImageFormat.NV21,
                    camera.getParameters().getPreviewSize().width,
                    camera.getParameters().getPreviewSize().height, null);
            // Every frame is encoded at quality 50 before checking whether the writer is free; a
            // busy writer means this frame is dropped.
            yuv.compressToJpeg(new Rect(0, 0, yuv.getWidth(), yuv.getHeight()), 50, out);

            if ( ! recorderSemaphore.tryAcquire() )
                return;
            imageBytes = out.toByteArray();

            // The frame is turned so that a camera with a sensor orientation of 90 needs no extra
            // rotation, e.g. orientation 270 gives a 180 degree turn before re-encoding.
            int orientationToRotate = (mCameraOrientation - 90);
            if ( orientationToRotate != 0 ) {

                final Bitmap decodedBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                Matrix matrix = new Matrix();
                matrix.postRotate(orientationToRotate);
                final Bitmap rotatedBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), matrix, true);
                decodedBitmap.recycle();

                final ByteArrayOutputStream outBitmap = new ByteArrayOutputStream();
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, outBitmap);
                rotatedBitmap.recycle();
                imageBytes = outBitmap.toByteArray();

            }

            // Signals the writer only after imageBytes holds the final, possibly rotated, JPEG.
            writerSemaphore.release();

        }
    }

    /**
     * Reads packets until the stream fails, sizing each payload from its length field and skipping
     * bytes it does not consume, so the next packet starts on its type byte.
     */
    private class ListeningThread extends Thread {

        private GenericSocket mSocket;

        ListeningThread(final GenericSocket socket) {
            this.mSocket = socket;
        }

        @Override
        public void run() {

            // Playback rate used if audio arrives before any sample-rate packet.
            int sampleRate = 8000;

            mAudioTrack = null;

            try {

                final DataInputStream dataInputStream = new DataInputStream(mSocket.getInputStream());

                while (true) {

                    // Checks the interrupt flag only between packets; a blocked read is ended by a
                    // stream error, which closes the link.
                    if (mListeningThread.isInterrupted())
                        break;

                    final byte packetType = dataInputStream.readByte();
                    int packetSize = dataInputStream.readInt();
                    // A length outside 0..MAX_PACKET_SIZE means the stream is out of step or
                    // corrupt, so it ends the loop through the IOException handler instead of
                    // allocating the buffer.
                    if (packetSize < 0 || packetSize > MAX_PACKET_SIZE)
                        throw new IOException("Invalid packet size: " + packetSize);
                    if (packetType == PACKET_TYPE_AUDIO_SAMPLE_RATE) {
                        // Only the 4-byte rate is read; the rate is used when the audio track is
                        // built, so it does not change a track that already exists.
                        sampleRate = dataInputStream.readInt();
                    } else if (packetType == PACKET_TYPE_AUDIO) {

                        // The track is built on the first audio packet with the rate known then,
                        // on the voice-call stream if SCO is on and otherwise on music, with twice
                        // the minimum buffer.
                        if (mAudioTrack == null) {
                            final int minAudioTrackBufferSize =
                                    AudioTrack.getMinBufferSize(sampleRate,
                                            AudioFormat.CHANNEL_OUT_MONO,
                                            AudioFormat.ENCODING_PCM_16BIT);
                            mAudioTrack = new WalkietoothAudioTrack(audioManager.isBluetoothScoOn() ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC, sampleRate,
                                    AudioFormat.CHANNEL_OUT_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT,
                                    minAudioTrackBufferSize * 2, AudioTrack.MODE_STREAM);
                        }

                        final byte[] byteBuffer = new byte[packetSize];
                        dataInputStream.readFully(byteBuffer);
                        // Bytes are turned back into little-endian 16-bit samples; an odd trailing
                        // byte is read but not played.
                        final short[] shortBuffer = new short[packetSize / 2];
                        ByteBuffer.wrap(byteBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortBuffer);

                        mAudioTrack.write(shortBuffer, 0, shortBuffer.length);

                    } else if (packetType == PACKET_TYPE_CAMERA) {

                        final byte[] byteBuffer = new byte[packetSize];
                        dataInputStream.readFully(byteBuffer);

                        // Without the image view the frame cannot be shown, and the loop stops.
                        if (imageViewReceived == null)
                            break;

                        final Bitmap decodedBitmap = BitmapFactory.decodeByteArray(byteBuffer, 0, byteBuffer.length);
                        // Bytes that do not decode as an image are dropped, and reading continues
                        // with the next packet.
                        if (decodedBitmap == null)
                            continue;

                        Matrix matrix = new Matrix();
                        // Received frames are always turned 90 degrees for display.
                        matrix.postRotate(90);
                        final Bitmap rotated = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), matrix, true);
                        decodedBitmap.recycle();

                        if (rotated == null)
                            continue;

                        imageViewReceived.post(new Runnable() {
                            @Override
                            public void run() {
                                // The old bitmap is taken before the swap and recycled only after
                                // the new one is set, so the view never draws a recycled bitmap.
                                BitmapDrawable drawable = (BitmapDrawable) imageViewReceived.getDrawable();
                                imageViewReceived.setImageBitmap(rotated);
                                if (drawable != null && drawable.getBitmap() != null)
                                    drawable.getBitmap().recycle();
                            }
                        });

                    } else if ( packetType == PACKET_TYPE_MESSAGE ) {

                        // Counts payload bytes consumed, so each length can be checked against
                        // what is left and the rest skipped at the end.
                        int messageRead = 0;
                        // With the drawer closed the message button pulses to signal an unread
                        // message; opening the drawer stops it.
                        if ( ! drawerLayout.isDrawerOpen(GravityCompat.END) ) {
                            mActivity.get().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Animation pulseAnimation = AnimationUtils.loadAnimation(mActivity.get(), R.anim.pulse);
                                    pulseAnimation.setInterpolator(new AnticipateOvershootInterpolator());
                                    buttonMessage.startAnimation(pulseAnimation);
                                }
                            });
                        }

                        final int authorSize = dataInputStream.readInt();
                        messageRead += 4;
                        // Each length must fit the bytes left in the packet, e.g. with packetSize
                        // 13 and 4 already read, an author length above 9 is rejected.
                        if (authorSize < 0 || authorSize > packetSize - messageRead)
                            throw new IOException("Invalid author size: " + authorSize);
                        final byte[] authorBytes = new byte[authorSize];
                        dataInputStream.readFully(authorBytes);
                        messageRead += authorBytes.length;

                        final int textSize = dataInputStream.readInt();
                        messageRead += 4;
                        if (textSize < 0 || textSize > packetSize - messageRead)
                            throw new IOException("Invalid text size: " + textSize);
                        final byte[] textBytes = new byte[textSize];
                        dataInputStream.readFully(textBytes);
                        messageRead += textBytes.length;

                        // UTF-8 on both sides, matching the encoding the send button uses for
                        // author and text.
                        final Message message = new Message(false, new String(authorBytes, "UTF-8"), new String(textBytes, "UTF-8"));
                        addMessageToList(message);
                        playMessageSound();

                        // Skips any bytes beyond author and text, so a longer packet from the peer
                        // leaves the stream aligned.
                        dataInputStream.skipBytes(packetSize-messageRead);

                    } else {
                        // Unknown types are skipped by their declared length rather than treated
                        // as an error.
                        dataInputStream.skipBytes(packetSize);
                        Log.d(TAG, "A problem occurred with packetType " + packetType + ". Skipped bytes: " + packetSize);
                    }

                }

            } catch ( final IOException e ) {
                // Any read failure, including the end of stream and the size checks above, closes
                // the link without an error message.
                closeBluetoothSocket(false);
            } finally {
                // The track is released however the loop ends, since only this thread plays it.
                if (mAudioTrack != null)
                    mAudioTrack.release();
            }
        }
    }

}
