package it.bribenia.walkietooth.widgets;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Tutorial view that shows as an half-transparent view with a hole over a view specified by moveHoleOnView()
 */
public class TutorialView extends View {

	private DisplayMetrics mDisplayMetrics;
	private View mParentView;
	private Parameters parameters;
	private boolean mAnimate = true;
	/**
	 * ARGB black at alpha 0xBB, which leaves the content behind partly visible.
	 */
	private int mBackgroundColor = Color.parseColor("#BB000000");
	/**
	 * -1 means no view has been targeted yet; onConfigurationChanged only re-targets ids of 0 or
	 * more.
	 */
	private int mLastViewId = -1;

	public TutorialView(Context context) {
		super(context);

		init(context);
	}

	public TutorialView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public TutorialView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		init(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public TutorialView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		init(context);
	}

	private void init(Context context) {
		parameters = new Parameters();
		mDisplayMetrics = context.getResources().getDisplayMetrics();

		setBackgroundColor(mBackgroundColor);
	}

	/**
	 * Called to set the parent view in which the scope is shown. Frequently it is a parent of the view itself.
	 *
	 * @param parentView parent view.
	 */
	public void setParentView(View parentView) {
		// The parent should already be laid out, because its size is read here. The hole starts at
		// the center with radius 0, so the first animation grows out of the middle.
		mParentView = parentView;
		parameters.centerX = parentView.getWidth() / 2;
		parameters.centerY = parentView.getHeight() / 2;
		parameters.radius = 0;
	}

	/**
	 * ObjectAnimator calls this setter on every frame through the "parameters" property. Each call
	 * copies the values and rebuilds the whole background bitmap.
	 */
	public void setParameters(Parameters parameters) {
		// A new object each call, so the animator's start value, read through getParameters,
		// stays as it was.
		this.parameters = new Parameters();
		this.parameters.centerX = parameters.centerX;
		this.parameters.centerY = parameters.centerY;
		this.parameters.radius = parameters.radius;

		// The parent must have a non-zero size, because Bitmap.createBitmap throws for a zero
		// width or height.
		updateBackground(generateHoledBitmap());
	}

	public Parameters getParameters() {
		return parameters;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// clear memory
		updateBackground(null);
	}

	/**
	 * Moves the hole to the specified view immediately or animated depending on setAnimate() parameter
	 *
	 * @param currentViewIdToShow a view id used for calculation of the hole
	 */
	public void moveHoleOnView(int currentViewIdToShow) {
		// Throws if setParentView was not called first.
		if (mParentView == null) {
			throw new IllegalStateException("Call setParentView!");
		}

		mLastViewId = currentViewIdToShow;

		View viewToShow = mParentView.findViewById(currentViewIdToShow);
		int[] params;
		// if view is not defined, resort to the entire window
		if (viewToShow != null) {
			params = getHoleParams(viewToShow);
		} else {
			// If the id is not found, the hole shrinks to radius 0 at the center, which shades the
			// whole view.
			params = new int[]{mParentView.getWidth()/2, mParentView.getHeight()/2, 0};
		}

		final Parameters targetParameters = new Parameters();
		targetParameters.centerX = params[0];
		targetParameters.centerY = params[1];
		targetParameters.radius = params[2];

		if (mAnimate) {
			TypeEvaluator<Parameters> evaluator = new TypeEvaluator<Parameters>() {
				public Parameters evaluate(float fraction, Parameters startValue, Parameters endValue) {
					Parameters result = new Parameters();
					// Each field is interpolated linearly, e.g. at fraction 0.5 a radius going
					// from 100 to 300 is 200.
					result.centerX = startValue.centerX + (int) (fraction * (endValue.centerX - startValue.centerX));
					result.centerY = startValue.centerY + (int) (fraction * (endValue.centerY - startValue.centerY));
					result.radius = startValue.radius + (int) (fraction * (endValue.radius - startValue.radius));

					return result;
				}
			};

			// With only a target value, ObjectAnimator reads the start value through
			// getParameters, so the animation begins at the current hole.
			ObjectAnimator animator = ObjectAnimator.ofObject(this, "parameters", evaluator, targetParameters);
			animator.setDuration(200);
			animator.setInterpolator(new AccelerateDecelerateInterpolator());
			animator.start();
		} else {
			setParameters(targetParameters);
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (mLastViewId >= 0) {
			// this line is for proper re-layout
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					getViewTreeObserver().removeGlobalOnLayoutListener(this);

					moveHoleOnView(mLastViewId);
				}
			});
		}
	}

	/**
	 * Called to set whether the movement of the hole to a new view is animated or immediate.
	 *
	 * @param animate the desired parameter value
	 */
	public void setAnimate(boolean animate) {
		mAnimate = animate;
	}

	@SuppressWarnings("deprecation")
	private void updateBackground(Bitmap bitmap) {
		// The old bitmap is recycled only after the new drawable, or the plain shade when there is
		// no bitmap, is installed, so the background never draws a recycled bitmap.
		Drawable old = getBackground();

		Bitmap oldBitmap = null;
		if (old != null && old instanceof BitmapDrawable) {
			oldBitmap = ((BitmapDrawable) old).getBitmap();
		}

		if (bitmap != null) {
			BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				setBackground(drawable);
			} else {
				setBackgroundDrawable(drawable);
			}
		} else {
			setBackgroundColor(mBackgroundColor);
		}

		if (oldBitmap != null) {
			oldBitmap.recycle();
		}
	}

	/**
	 * Returns hole parameters for the specified view
	 *
	 * @param view a view
	 * @return [center X, center Y, radius]
	 */
	private int[] getHoleParams(View view) {
		int[] result = new int[3];

		// The radius is half the larger measured side plus 8 dp, e.g. a 96x96 px view at density 2
		// gives 48 + 16 = 64 px.
		result[2] = (int) ((Math.max(view.getMeasuredHeight(), view.getMeasuredWidth()) / 2) + (mDisplayMetrics.density * 8));

		int[] xy = new int[2];
		mParentView.getLocationInWindow(xy);

		int[] viewPos = new int[2];
		view.getLocationInWindow(viewPos);

		// The parent's window offset is subtracted, as the bitmap is in parent coordinates.
		result[0] = viewPos[0] + view.getMeasuredWidth() / 2 - xy[0];
		result[1] = viewPos[1] + view.getMeasuredHeight() / 2 - xy[1];

		return result;
	}

	/**
	 * Creates a bitmap of the necessary size with a hole
	 *
	 * @return a bitmap of the necessary size
	 */
	private Bitmap generateHoledBitmap() {
		// ALPHA_8 stores only the alpha channel of what is drawn.
		Bitmap bitmap = Bitmap.createBitmap(mParentView.getWidth(), mParentView.getHeight(), Bitmap.Config.ALPHA_8);
		Canvas canvas = new Canvas(bitmap);

		canvas.drawColor(mBackgroundColor);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// CLEAR zeroes the pixels inside the circle, making the hole fully transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawCircle(parameters.centerX, parameters.centerY, parameters.radius, paint);

		return bitmap;
	}

	class Parameters {
		int centerX = 0;
		int centerY = 0;
		int radius = 0;
	}
}
