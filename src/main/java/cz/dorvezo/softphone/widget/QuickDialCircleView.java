package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.ViewUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * ImageView that takes a circular avatar bitmap and draws a status bubble on top of it.
 */
public class QuickDialCircleView extends AppCompatImageView {
	/**
	 * Values are plain ints kept only in source; getStatusColor draws any value outside this set
	 * as a transparent bubble, and only BUSY switches to the in-call geometry.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface Status {
		int NONE = 0;
		int AVAILABLE = 1;
		int BUSY = 2;
		int ERROR = 3;
	}

	/**
	 * The icon circle will be reduced by this multiplier relative to its natural bounding box.
	 */
	private static final float ICON_CIRCLE_SIZE_MULTIPLIER = 0.9F;

	/**
	 * The status center will be positioned at this multiplier relative to the radius diagonally from the center.
	 * This is used for idle/availability state
	 */
	private static final float STATUS_DISTANCE_MULTIPLIER = 1.05F;

	/**
	 * The status center will be positioned at this multiplier relative to the radius diagonally from the center.
	 * This is used for incoming/busy state
	 */
	private static final float STATUS_DISTANCE_MULTIPLIER_INCALL = 1.10F;

	/**
	 * The status drawable will be scaled by this fraction of the icon radius and at the position
	 * of the status center - used for idle/availability state
	 */
	private static final float STATUS_RADIUS_RATIO = 0.2F;

	/**
	 * The status drawable will be scaled by this fraction of the icon radius and at the position
	 * of the status center - used for incoming/busy state
	 */
	private static final float STATUS_RADIUS_RATIO_INCALL = 0.3F;

	/**
	 * The bubble cut-out will be done at this size relative to the icon size. That way,
	 * the bubble will "float" above the color it's on.
	 */
	private static final float CUTOUT_RADIUS_RATIO = 0.3f;

	/**
	 * Bubble cut-out will be done at this size relative to the icon size. That way,
	 * the bubble will "float" above the color it's on. Used for incoming/busy state.
	 */
	private static final float CUTOUT_RADIUS_RATIO_INCALL = 0.39900002f;

	/**
	 * Cache of the phone drawable used in incoming call status
	 */
	private static Bitmap sPhoneIcon;

	/**
	 * Shared by all instances to avoid allocating while drawing; it is filled right before each
	 * use, so its contents never carry over between draws.
	 */
	private static Rect sRect = new Rect();

	private Bitmap mBitmap;
	private BitmapShader mBitmapShader;
	private int mCircleCenterX;
	private int mCircleCenterY;
	private int mBitmapRadius;
	private int mStatusCenterX;
	private int mStatusCenterY;
	private int mStatusRadius;
	private int mCutoutRadius;
	private int mStatus;
	private boolean mBitmapUpdated;
	private boolean mReady;
	private boolean mSetupPending;
	private Bitmap mBgBitmap;
	private Canvas mCanvas;
	private final RectF mDrawableRect = new RectF();
	private final Matrix mShaderMatrix = new Matrix();
	private final Paint mBitmapPaint = new Paint();
	private final Paint mPaint = new Paint();
	private final Paint mHolePaint = new Paint();
	private final Paint mStatusPaint = new Paint();

	public QuickDialCircleView(Context context) {
		super(context);
		mReady = true;
	}

	public QuickDialCircleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public QuickDialCircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mStatus = Status.NONE;
		// Calls to setup made before this point only set mSetupPending, and the check below
		// replays them.
		mReady = true;
		if (mSetupPending)
			setup();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// mCanvas exists only once setup has run with a bitmap and a nonzero size; until then only
		// the superclass draws.
		if (mCanvas != null) {
			// mBgBitmap is this view's own image, so super.onDraw below shows whatever is painted
			// here. It is cleared first so that cut-outs and antialiased edges from earlier frames
			// do not build up.
			mBgBitmap.eraseColor(Color.TRANSPARENT);
			mCanvas.drawCircle(mCircleCenterX, mCircleCenterY, mBitmapRadius, mBitmapPaint);
			if (mStatus != Status.NONE)
				drawStatus();
		}
		super.onDraw(canvas);
	}

	private void drawStatus() {
		// The CLEAR paint punches a transparent hole, larger than the bubble, into the avatar so
		// the bubble looks detached. The hole must be drawn before the bubble, or it would erase
		// the bubble too. With mBitmapRadius 90 when idle: cut-out 27, bubble 18, a 9 px ring.
		mCanvas.drawCircle(mStatusCenterX, mStatusCenterY, mCutoutRadius, mHolePaint);
		mStatusPaint.setColor(getStatusColor());
		mCanvas.drawCircle(mStatusCenterX, mStatusCenterY, mStatusRadius, mStatusPaint);
		if (mStatus == Status.BUSY) {
			// For now incoming call is the only status with an icon

			// We want the px length of the side of a square inscribed in
			// our bitmap circle, so that the phone icon is nicely centered
			int phoneRadius = (int) (mBitmapRadius / Math.sqrt(2)) / 4;
			// With mBitmapRadius 90: 90 / √2 = 63.6, cast to 63, then / 4 = 15, so the icon fills
			// a 30×30 px square.
			sRect.set(
					mStatusCenterX - phoneRadius,
					mStatusCenterY - phoneRadius,
					mStatusCenterX + phoneRadius,
					mStatusCenterY + phoneRadius);
			mCanvas.drawBitmap(sPhoneIcon, null, sRect, null);
		}
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		// Recompute the circle and status placement for the new size
		setup();
	}

	public void setBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			mBitmap = bitmap;
			// Makes the next setup rebuild the shader and paints; a later size change alone keeps
			// them and only recomputes geometry.
			mBitmapUpdated = true;
			setup();
		}
	}

	private void setup() {
		// A zero size means no layout yet; onSizeChanged calls setup again later.
		if (!mReady || (getWidth() == 0) || (getHeight() == 0)) {
			mSetupPending = true;
			return;
		}
		if (mBitmap == null) {
			mSetupPending = false;
			return;
		}

		mCircleCenterX = getWidth() / 2;
		mCircleCenterY = getHeight() / 2;
		// Example: width 200 gives center 100 and radius 90, leaving a 10 px margin for the bubble
		// to reach past the circle.
		mBitmapRadius = (int) (getWidth() * ICON_CIRCLE_SIZE_MULTIPLIER / 2f);

		if (mBitmapUpdated) {
			mBitmapShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			mBitmapPaint.setAntiAlias(true);
			mBitmapPaint.setShader(mBitmapShader);

			mHolePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			mHolePaint.setAntiAlias(true);
		}

		// Also after a resize alone, the backing bitmap takes the view's new size.
		if (mBgBitmap == null ||
				mCanvas == null ||
				mBgBitmap.getWidth() != getWidth() ||
				mBgBitmap.getHeight() != getHeight()) {
			mBgBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBgBitmap);
			setImageBitmap(mBgBitmap);
		}

		// Static cache shared by all instances, built once at the drawable's intrinsic pixel size.
		if (sPhoneIcon == null) {
			// Obtain the Incoming Call status drawable and draw it into a bitmap
			final Drawable phoneDrawable = AndroidUtil.getDrawable(R.drawable.ic_phone_material_white);
			//noinspection ConstantConditions
			sPhoneIcon = Bitmap.createBitmap(
					phoneDrawable.getIntrinsicWidth(), phoneDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(sPhoneIcon);
			phoneDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			phoneDrawable.draw(canvas);
		}

		mDrawableRect.set(0, 0, getWidth(), getHeight());
		updateShaderMatrix();
		updateStatusPlacement();
		invalidate();

		mSetupPending = false;
		mBitmapUpdated = false;
	}

	/**
	 * This is used to translate status display constants
	 * between availability and incoming call
	 */
	private float getBubbleDistanceMultiplier() {
		return            (mStatus == Status.BUSY) ? STATUS_DISTANCE_MULTIPLIER_INCALL
				: STATUS_DISTANCE_MULTIPLIER;
	}

	private float getStatusRadiusRatio() {
		return            (mStatus == Status.BUSY) ? STATUS_RADIUS_RATIO_INCALL
				: STATUS_RADIUS_RATIO;
	}

	private float getCutoutRadiusRatio() {
		return            (mStatus == Status.BUSY) ? CUTOUT_RADIUS_RATIO_INCALL
				: CUTOUT_RADIUS_RATIO;
	}

	public void setStatus(@Status int status) {
		mStatus = status;
		// Placement is recomputed because BUSY uses a larger distance and larger radii. Before
		// setup runs, mBitmapRadius is 0 and everything collapses onto the center.
		updateStatusPlacement();
		invalidate();
	}

	private void updateStatusPlacement() {
		float multiplier = getBubbleDistanceMultiplier();
		float statusRadiusRatio = getStatusRadiusRatio();
		float cutoutRatio = getCutoutRadiusRatio();

		// The status center sits on the 45° diagonal at multiplier × radius from the center:
		// top-right, or top-left in RTL. With width 200, radius 90 and 1.05: 94.5 / √2 = 66.8,
		// cast to 66, giving a center of (166, 34).
		mStatusCenterX = mCircleCenterX + ((ViewUtil.API.isRtl() ? -1 : 1) * ((int) ((mBitmapRadius * multiplier) / Math.sqrt(2))));
		mStatusCenterY = mCircleCenterY - (int) ((mBitmapRadius * multiplier) / Math.sqrt(2));
		mStatusRadius = (int) (mBitmapRadius * statusRadiusRatio);
		mCutoutRadius = (int) (mBitmapRadius * cutoutRatio);
	}

	private void updateShaderMatrix() {
		if (mBitmap == null)
			return;

		float scale;
		float dx = 0;
		float dy = 0;

		mShaderMatrix.set(null);

		// Cross-multiplied aspect check avoids a division. A relatively wider bitmap is scaled to
		// the height and centered horizontally, otherwise it is scaled to the width and centered
		// vertically. Example: 400×200 into 200×200 gives scale 1.0 and dx −100.
		if (mBitmap.getWidth() * mDrawableRect.height() > mDrawableRect.width() * mBitmap.getHeight()) {
			scale = mDrawableRect.height() / mBitmap.getHeight();
			dx = (mDrawableRect.width() - mBitmap.getWidth() * scale) * 0.5f;
		} else {
			scale = mDrawableRect.width() / mBitmap.getWidth();
			dy = (mDrawableRect.height() - mBitmap.getHeight() * scale) * 0.5f;
		}

		mShaderMatrix.setScale(scale, scale);
		mShaderMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
		mBitmapShader.setLocalMatrix(mShaderMatrix);
	}

	private int getStatusColor() {
		switch (mStatus) {
			case Status.NONE:
				return Color.TRANSPARENT;
			case Status.AVAILABLE:
				return Theme.getColorInt("@busy_lamp_available");
			case Status.BUSY:
				return Theme.getColorInt("@busy_lamp_busy");
			case Status.ERROR:
				return Theme.getColorInt("@busy_lamp_error");
			default:
				return Color.TRANSPARENT;
		}
	}
}
