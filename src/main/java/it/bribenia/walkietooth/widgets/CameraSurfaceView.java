/*
 * Hosts a full-size SurfaceView and drives the legacy Camera API through it. startPreview opens
 * the camera selected by mCurrentCameraId and sets the display rotation, preview size and focus.
 * It then starts frames flowing to the stored preview callback. stopPreview detaches that callback
 * and releases the camera. Changing the size or camera id runs stop then start. When the surface
 * is destroyed, the preview is stopped and autostopped is set, so the next surfaceChanged reopens
 * the camera. The chosen preview size persists in default shared preferences, and the view width
 * is resized to keep the preview's aspect ratio.
 */
package it.bribenia.walkietooth.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * Shows a camera preview in a SurfaceView.
 */
public class CameraSurfaceView extends ViewGroup implements SurfaceHolder.Callback {

	private final String PREF_WIDTH = "width";
	private final String PREF_HEIGHT = "height";
	private SurfaceView mSurfaceView;
	private SurfaceHolder mHolder;
	private Camera mCamera;
	private Camera.PreviewCallback mPreviewCallback;
	/**
	 * Set only by surfaceDestroyed and cleared by surfaceChanged, so a restart happens only after
	 * the surface itself stopped the preview.
	 */
	private boolean autostopped = false;
	private int mCurrentCameraId = 0;

	private SharedPreferences mPrefs;


	public CameraSurfaceView(Context context) {
		this(context, null);
	}

	public CameraSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Get preview size preferences
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		mSurfaceView = new SurfaceView(context);
		addView(mSurfaceView);

		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = mSurfaceView.getHolder();
		mHolder.addCallback(this);
		mHolder.setFormat(PixelFormat.RGB_565);
	}

	public CameraSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The child surface always fills this view's whole area.
		mSurfaceView.layout(0, 0, r - l, b - t);
		requestLayout();
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Restart the preview if it was stopped by surfaceDestroyed(),
		// otherwise attach the camera to the surface.
		if (autostopped) {
			autostopped = false;
			startPreview();
		} else {
			if (mCamera != null) {
				try {
					// A camera opened before the surface existed is bound to it here. An
					// IOException leaves the camera without a display.
					mCamera.setPreviewDisplay(mHolder);
				} catch (IOException e) {
				}
			}
		}
	}

	public void startPreview() {
		if (mCamera != null) {
			// Any earlier camera is released first, because Camera.open fails while this process
			// still holds the device.
			mCamera.release();
			mCamera = null;
		}


		try {
			mCamera = Camera.open(mCurrentCameraId);
		} catch (RuntimeException e) {
		}

		// Opening fails, for example, when the id is absent or another app holds the camera. The
		// view then simply shows no preview.
		if (mCamera == null) {
			return;
		}

		mCamera.stopPreview();

		int rotation;
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCurrentCameraId, info);

		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Example: a front camera with orientation 270 gives (270+90)%360 = 0, mirrored to 0,
			// so the display orientation set below is 90. A back camera with orientation 90 gives
			// (90+270)%360 = 0, and also ends at 90.
			rotation = (info.orientation + 90) % 360;
			rotation = (360 - rotation) % 360; // compensate the mirror
		} else { // back-facing
			rotation = (info.orientation + (360 - 90)) % 360;
		}

		mCamera.setDisplayOrientation((rotation + 90) % 360);

		try {
			mCamera.setPreviewDisplay(mHolder);
		} catch (IOException e) {
		}

		// Sort the supported preview sizes by area, smallest first
		List<Size> supportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
		Collections.sort(supportedPreviewSizes, new Comparator<Size>() {
			@Override
			public int compare(Size a, Size b) {
				Integer areaA = a.width * a.height;
				Integer areaB = b.width * b.height;
				return areaA.compareTo(areaB);
			}
		});

		// Use the saved size if there is one, otherwise the smallest
		int width = mPrefs.getInt(PREF_WIDTH, -1);
		int height = mPrefs.getInt(PREF_HEIGHT, -1);
		Size previewSize;
		// A saved size is used as stored, without checking it against the supported list. If
		// setParameters then rejects it, the catch below skips the focus change too and the camera
		// keeps its defaults.
		if (width > -1 && height > -1) {
			previewSize = mCamera.new Size(width, height);
		} else {
			previewSize = supportedPreviewSizes.get(0);
		}

		// Arguments go as (height, width). Adjusting the width with the preview's height-to-width
		// ratio matches the 90-degree display rotation set above.
		adjustViewWidth(previewSize.height, previewSize.width);

		try {
			Camera.Parameters params = mCamera.getParameters();
			params.setPreviewSize(previewSize.width, previewSize.height);

			if (params.getSupportedFocusModes()
				.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}

			mCamera.setParameters(params);
		} catch (RuntimeException e) {

		}

		try {
			mCamera.startPreview();
		} catch (RuntimeException e) {
		}
		requestLayout();

		// Frames go to the stored callback object directly here, on the camera's own callback
		// path.
		mCamera.setPreviewCallback(mPreviewCallback);
	}

	public Size getPreviewSize() {
		if (mCamera != null) {
			return mCamera.getParameters().getPreviewSize();
		}
		return null;
	}

	public List<Size> getAvailablePreviewSizes() {
		if (mCamera == null || mCamera.getParameters().getSupportedPreviewSizes() == null) {
			return new ArrayList<>();
		} else {
			List<Size> sizes = mCamera.getParameters().getSupportedPreviewSizes();
			Collections.sort(sizes, new Comparator<Size>() {
				@Override
				public int compare(Size a, Size b) {
					Integer areaA = a.width * a.height;
					Integer areaB = b.width * b.height;
					return areaA.compareTo(areaB);
				}
			});
			// The list is sorted smallest area first, the same order startPreview uses when no
			// size is saved.
			return sizes;
		}
	}

	public void setPreviewSize(Size size) {
		if (mCamera != null) {
			// Saved first, so the restart below reads the new width and height from preferences.
			mPrefs.edit()
				.putInt(PREF_WIDTH, size.width)
				.putInt(PREF_HEIGHT, size.height)
				.apply();

			stopPreview();
			startPreview();
		}
	}

	/**
	 * Sets the view width so that the aspect ratio of the preview is kept.
	 */
	private void adjustViewWidth(int height, int width) {
		// The width in dp that the view would get for a square preview. Example: a 640x480 preview
		// at density 2 gives 100*2*480/640 = 150 px.
		float size = 100;

		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		// Needs layout params already set, as they are once the view sits in a layout.
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		layoutParams.width = (int) (size * metrics.density * height / width);
		setLayoutParams(layoutParams);
	}

	public int getCurrentCameraId() {
		return mCurrentCameraId;
	}

	public void setCurrentCameraId(int currentCameraId) {
		mCurrentCameraId = currentCameraId;

		// The camera is released and reopened, because a camera id can only be chosen in
		// Camera.open.
		stopPreview();
		startPreview();
	}

	public void stopPreview() {
		if (mCamera != null) {
			// The callback is cleared before release so no frame arrives for a released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	public void toggleFlash() {

		if (mCamera != null) {
			Camera.Parameters params = mCamera.getParameters();

			if (params == null || params.getSupportedFlashModes() == null) {
				return;
			}

			// Torch is turned on only when it is supported and not already on. In every other case
			// the flash is set to off, even when torch is not supported.
			if (params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)
				&& !Camera.Parameters.FLASH_MODE_TORCH.equals(
				params.getFlashMode())) {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				mCamera.setParameters(params);

			} else {
				// fallback
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				mCamera.setParameters(params);
			}
		}
	}

	public boolean isFlashAvailable() {
		return mCamera != null && mCamera.getParameters() != null
			&& mCamera.getParameters().getSupportedFlashModes() != null
			&& mCamera.getParameters().getSupportedFlashModes()
			.contains(Camera.Parameters.FLASH_MODE_TORCH);
	}

	public void setPreviewCallback(Camera.PreviewCallback previewCallback) {
		mPreviewCallback = previewCallback;

		if (mCamera != null) {
			if (previewCallback == null) {
				try {
					mCamera.setPreviewCallback(null);
				} catch (RuntimeException e) {
				}
			} else {
				// Forward each frame to the callback on a computation thread
				mCamera.setPreviewCallback(new Camera.PreviewCallback() {
					@Override
					public void onPreviewFrame(final byte[] data, final Camera camera) {
						Observable.create(new Observable.OnSubscribe<Object>() {
							@Override
							public void call(Subscriber<? super Object> subscriber) {
								mPreviewCallback.onPreviewFrame(data, camera);
							}
						}).subscribeOn(Schedulers.computation())
							.subscribe(new Observer<Object>() {
								@Override
								public void onCompleted() {

								}

								@Override
								public void onError(Throwable e) {

								}

								@Override
								public void onNext(Object o) {

								}
							});
					}
				});
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Surface will be destroyed when we return, so stop the preview.
		if (mCamera != null) {
			// Marked before stopping so that surfaceChanged restarts the preview once the surface
			// is back.
			autostopped = true;
			stopPreview();
		}
	}

	public boolean isZoomSupported() {
		return mCamera != null && mCamera.getParameters() != null
			&& mCamera.getParameters().isZoomSupported();
	}

	public void setZoom(float zoom) {
		// Needs an open camera. The preview is paused around the parameter change and then
		// restarted.
		mCamera.stopPreview();
		// zoom is a fraction of the camera's maximum; e.g. a maximum of 30 and zoom 0.5 give level
		// 15, truncated toward zero.
		int zoomValue = (int) (mCamera.getParameters().getMaxZoom() * zoom);
		Camera.Parameters params = mCamera.getParameters();
		params.setZoom(zoomValue);
		mCamera.setParameters(params);
		mCamera.startPreview();
	}
}
