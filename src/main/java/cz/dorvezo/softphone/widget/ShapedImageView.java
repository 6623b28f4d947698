/*
 * Draws the view's bitmap clipped to a circle or a rounded rectangle by painting a center-cropped
 * BitmapShader, and for Rectangle falls back to plain ImageView drawing. Each image setter stores
 * a bitmap, optionally a copy with a colored band painted across its lower part, and calls setup.
 * Setup builds the shader and its scale and offset matrix for the current view size, and
 * onSizeChanged runs it again. Calls to setup made before the constructor sets mReady only set
 * mSetupPending, and the constructor replays them.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import cz.dorvezo.gui.softphone.R;

/**
 * ImageView that supports different shapes (such as circle)
 */
public class ShapedImageView extends AppCompatImageView {

	public enum Shape {
		Circle,
		Rectangle,
		RoundedRectangle
	}

	private Bitmap mBitmap;
	private BitmapShader mBitmapShader;
	private int mBitmapWidth;
	private int mBitmapHeight;
	/**
	 * Half the shorter view side, used as the radius of the drawn circle.
	 */
	private float mDrawableRadius;
	/**
	 * Corner radius for RoundedRectangle, read from the shapeRadius attribute, 0 when absent.
	 */
	private float mRadius;
	private boolean mReady;
	private boolean mSetupPending;
	private final RectF mDrawableRect = new RectF();
	private final Matrix mShaderMatrix = new Matrix();
	private final Paint mBitmapPaint = new Paint();
	private final RectF mRoundedRectangle = new RectF();
	/**
	 * When non-null, the color painted as a band onto a copy of each new bitmap.
	 */
	private Integer mColor;

	private Shape mShape = Shape.Rectangle;

	public Shape getShape() {
		return mShape;
	}

	/**
	 * Only stores the shape; shader state follows on the next setup, from a size change or a new
	 * image.
	 */
	public void setShape(Shape shape) {
		mShape = shape;
	}

	public ShapedImageView(Context context) {
		super(context);
		mReady = true;
	}

	public ShapedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void init(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ShapedImageView);
		// The attribute value indexes Shape.values() by declaration order, so 0, the default, is
		// Circle, 1 is Rectangle and 2 is RoundedRectangle.
		this.setShape(Shape.values()[a.getInt(R.styleable.ShapedImageView_shape, 0)]);
		mRadius = a.getDimension(R.styleable.ShapedImageView_shapeRadius, 0);
		a.recycle();
	}

	public ShapedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mReady = true;
		// A bitmap from the inflated drawable is passed through setImageBitmap again so mBitmap
		// and the shader are set now that mReady is true.
		Drawable drawable = getDrawable();
		if (drawable instanceof BitmapDrawable)
			setImageBitmap(((BitmapDrawable) drawable).getBitmap());
		if (mSetupPending)
			setup();
		// Runs last, so shape and radius read from attributes apply only from the next setup
		// onward.
		init(attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		switch (mShape) {
			case Rectangle:
				super.onDraw(canvas);
				break;
			case Circle:
				if (mBitmapShader != null)
					canvas.drawCircle(getWidth() / 2, getHeight() / 2, mDrawableRadius, mBitmapPaint);
				break;
			default: // RoundedRectangle
				mRoundedRectangle.set(0, 0, getWidth(), getHeight());
				if (mBitmapShader != null)
					canvas.drawRoundRect(mRoundedRectangle, mRadius, mRadius, mBitmapPaint);
				break;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setup();
	}

	/**
	 * The color is stored first because setImageBitmap paints the band while taking the bitmap.
	 */
	public void setAvatar(Bitmap bitmap, Integer color) {
		mColor = color;
		setImageBitmap(bitmap);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		if (bm != null){
			if (mColor != null) {
				// A mutable copy is drawn on, leaving the caller's bitmap as it was; the band runs
				// from 75.7% of the height to the bottom, so rows 151.4 to 200 for a 200px-tall
				// bitmap.
				mBitmap = bm.copy(bm.getConfig(), true);
				Canvas canvas = new Canvas(mBitmap);

				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); // Semicircle color
				paint.setColor(mColor);

				canvas.drawRect(0, (float) (mBitmap.getHeight() * 0.757), mBitmap.getWidth(), mBitmap.getHeight(), paint);
			} else {
				mBitmap = bm;
			}

			setup();
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);

		// Without a bitmap there is nothing to shade, so Circle and RoundedRectangle draw nothing.
		Bitmap bm = drawable instanceof BitmapDrawable ? ((BitmapDrawable)drawable).getBitmap() : null;
		if (bm == null) {
			mBitmap = null;
			mBitmapShader = null;
			return;
		}

		if (mColor != null) {
			mBitmap = bm.copy(bm.getConfig(), true);
			Canvas canvas = new Canvas(mBitmap);

			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); // Semicircle color
			paint.setColor(mColor);

			canvas.drawRect(0, (float) (mBitmap.getHeight() * 0.757), mBitmap.getWidth(), mBitmap.getHeight(), paint);
		} else {
			mBitmap = bm;
		}
		setup();
	}

	private void setup() {
		// Rectangle is drawn by super.onDraw, so no shader is built.
		if (mShape == Shape.Rectangle) {
			mSetupPending = false;
			return;
		}
		if (!mReady) {
			mSetupPending = true;
			return;
		}
		if (mBitmap == null) {
			mSetupPending = false;
			return;
		}

		mBitmapShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		mBitmapPaint.setAntiAlias(true);
		mBitmapPaint.setShader(mBitmapShader);

		mBitmapHeight = mBitmap.getHeight();
		mBitmapWidth = mBitmap.getWidth();

		mDrawableRect.set(0, 0, getWidth(), getHeight());
		// For example, a 120x80 view gives a radius of 40.
		mDrawableRadius = Math.min(mDrawableRect.height() / 2.0f, mDrawableRect.width() / 2.0f);

		updateShaderMatrix();
		invalidate();
		mSetupPending = false;
	}

	/**
	 * Scales the bitmap so it covers the view and centers the overflow; a 200x100 bitmap in a
	 * 100x100 view gives scale 1 and dx (100 - 200) / 2 = -50, showing the middle columns.
	 */
	private void updateShaderMatrix() {
		float scale;
		float dx = 0;
		float dy = 0;

		mShaderMatrix.set(null);

		if (mBitmapWidth * mDrawableRect.height() > mDrawableRect.width() * mBitmapHeight) {
			scale = mDrawableRect.height() / mBitmapHeight;
			dx = (mDrawableRect.width() - mBitmapWidth * scale) * 0.5f;
		} else {
			scale = mDrawableRect.width() / mBitmapWidth;
			dy = (mDrawableRect.height() - mBitmapHeight * scale) * 0.5f;
		}

		mShaderMatrix.setScale(scale, scale);
		// Offsets are rounded by adding 0.5 before truncating to int.
		mShaderMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
		mBitmapShader.setLocalMatrix(mShaderMatrix);
	}
}
