/*
 * Draws the image clipped to a circle with a ring, through the same chain as CircleImageView. An
 * image setter produces a Bitmap, updateShader builds a BitmapShader and the radii from the view
 * size, updateShaderMatrix scales and centers the bitmap to cover the inner area, and onDraw
 * paints the image circle and a stroked ring. The constructor reads no attribute values and fixes
 * the border at width -1 and a transparent color, so the ring shows only if setBorderColor is
 * called. Setup requested during ImageView's own constructor is deferred through pendingSetup and
 * replayed at its end.
 */
package com.selvirel.view.widget;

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
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selvirel.SelviRelApplication;
import com.selvirel.R;
import com.selvirel.ResourceIds;
import com.selvirel.util.SelvirelLog;

/**
 * 圆形边框ImageView<br>
 * 透明边框的圆形图片
 * 
 */
public class LoginCircleImageView extends ImageView {
	//默认ImageScaleType类型
	private static final ImageView.ScaleType defaultScaleType = ImageView.ScaleType.CENTER_CROP;
	/**
	 * ARGB_8888 keeps the alpha channel of converted drawables.
	 */
	private static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
	
	//需要画圆边框的Bitmap
	private Bitmap bitmap;
	//画圆边框的Bitmap的shader
	private BitmapShader shader;
	//画圆边框的Bitmap的宽度
	private int bitmapWidth;
	//画圆边框的Bitmap的高度
	private int bitmapHeight;

	//内部图片圆的半径
	private float circleRadius;
	//边框的半径
	private float borderRadius;

	//外圆边框的宽度的rect
	private final RectF borderRect = new RectF();
	//图片(ImageView)的长宽rect
	private final RectF imageRect = new RectF();

	//设置画笔Matrix
	private final Matrix shaderMatrix = new Matrix();
	//设置画bit的画笔
	private final Paint imagePaint = new Paint();
	//设置画边框的画笔
	private final Paint borderPaint = new Paint();

	//默认边框的颜色
	private static final int defaultBorderColor = SelviRelApplication.getInstance().getResources().getColor(R.color.white);
	/**
	 * Both border fields are overwritten in the constructor, so these initial values never reach
	 * drawing.
	 */
	private int borderColor = defaultBorderColor;
	private int borderWidth = 0;

	//是否初始化完毕
	private boolean initialized;
	//是否需要安排的标志
	private boolean pendingSetup;

	public LoginCircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LoginCircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Goes straight to ImageView, since this class's setScaleType override only validates.
		super.setScaleType(defaultScaleType);
		
		// The attributes are obtained and recycled without any value being read from them.
		TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.styleableCircleImageView, defStyle, 0);
		
		// A negative width grows borderRect past the view bounds; see the worked numbers in
		// updateShader.
		borderWidth = -1;
		borderColor = SelviRelApplication.getInstance().getResources().getColor(R.color.transparent);
		a.recycle();
		
		//init over
		initialized = true;
		//if need pending setup
		if (pendingSetup) {
			// Runs the setup that an image setter requested while ImageView's constructor was
			// still running.
			updateShader();
			pendingSetup = false;
		}
	}

	@Override
	public ImageView.ScaleType getScaleType() {
		// Reports CENTER_CROP whatever was passed in.
		return defaultScaleType;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing, not even the ring, is drawn without a drawable.
		if(getDrawable() == null) {
			return;
		}
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, circleRadius, imagePaint);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, borderRadius, borderPaint);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		// New dimensions change the radii and matrix, so they are rebuilt here.
		updateShader();
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// A null bitmap makes updateShader return before the paints are touched.
		bitmap = bm;
		updateShader();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Non-bitmap drawables are rendered into a new bitmap for the shader.
		bitmap = drawableToBitmap(drawable);
		updateShader();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		bitmap = drawableToBitmap(getDrawable());
		updateShader();
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		bitmap = drawableToBitmap(getDrawable());
		updateShader();
	}

	@Override
	public void setScaleType(ImageView.ScaleType scaleType) {
		// Other values throw; CENTER_CROP is silently kept, because the matrix crops on its own.
		if(scaleType != defaultScaleType)
			throw new IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType));
	}

	/**
	 * 获取圆形边框的颜色
	 * @return int
	 */
	public int getBorderColor() {
		return borderColor;
	}

	/**
	 * 获取边框的宽度
	 * @return int
	 */
	public int getBorderWidth() {
		return borderWidth;
	}
	
	/**
	 * 设置边框颜色
	 * @param borderColor
	 */
	public void setBorderColor(int borderColor) {
		// Only the paint color changes, so a repaint suffices and no geometry is recomputed.
		if (borderColor == this.borderColor)
			return;
		this.borderColor = borderColor;
		borderPaint.setColor(this.borderColor);
		invalidate();
	}
	
	/**
	 * 设置边框宽度
	 * @param borderWidth
	 */
	public void setBorderWidth(int borderWidth) {
		if (borderWidth == this.borderWidth)
			return;
		// Width enters both radii and the matrix translate, so full setup is needed.
		this.borderWidth = borderWidth;
		updateShader();
	}
	
	/**
	 * 将Drawable转换为Bitmap
	 * @param drawable Drawable
	 * @return Bitmap
	 */
	private Bitmap drawableToBitmap(Drawable drawable) {
		if(drawable == null) {
			return null;
		} else if(drawable instanceof BitmapDrawable) {
			// A bitmap drawable supplies its own bitmap, so no rendering is done.
			return ((BitmapDrawable) drawable).getBitmap();
		} else {
			try {
				Bitmap bitmap;

				if(drawable instanceof ColorDrawable || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
					// ColorDrawable, like a shape without a size, has no intrinsic size; one pixel
					// scaled up by the shader fills the circle.
					bitmap = Bitmap.createBitmap(1, 1, bitmapConfig);
				} else {
					// Sized drawables are drawn at their intrinsic size into a fresh bitmap.
					bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), bitmapConfig);
				}
				Canvas canvas = new Canvas(bitmap);
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				drawable.draw(canvas);
				return bitmap;
			} catch (OutOfMemoryError e) {
				// The error is logged and null returned, so the shader is not rebuilt.
				SelvirelLog.error("LoginCircleImageView", "OutOfMemoryError exception:" + e.toString());
				return null;
			}
		}
	}

	/**
	 * 更新shader
	 */
	private void updateShader() {
		//如果未初始化完毕则设置待安排的标志
		if(!initialized) {
			// Border fields are not read yet, so the setup waits for the constructor.
			pendingSetup = true;
			return;
		}

		//bit为空，则不处理
		if(bitmap == null) {
			return;
		}
		//新的shader
		shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

		//设置画bit的画笔
		imagePaint.setAntiAlias(true);
		imagePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		imagePaint.setShader(shader);

		//设置画边框的画笔
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(borderColor);
		borderPaint.setStrokeWidth(borderWidth);

		//getBitmap
		bitmapHeight = bitmap.getHeight();
		bitmapWidth = bitmap.getWidth();

		//设置image的图bit大小
		imageRect.set(0, 0, getWidth(), getHeight());

		// With the default borderWidth -1 on a 100 x 100 view: borderRadius = 101 / 2 = 50.5,
		// borderRect spans -1..101 (102 x 102), so circleRadius = 51, one pixel beyond each edge.
		borderRadius = Math.min((imageRect.height() - borderWidth) / 2f, (imageRect.width() - borderWidth) / 2f);
		borderRect.set(borderWidth, borderWidth, imageRect.width() - borderWidth, imageRect.height() - borderWidth);
		circleRadius = Math.min(borderRect.height() / 2f, borderRect.width() / 2f);

		//更新Matrix
		updateShaderMatrix();
		invalidate();
	}

	/**
	 * 更新Matrix
	 */
	private void updateShaderMatrix() {
		//设置画笔Matrix
		shaderMatrix.set(null);

		float scale;
		float dx = 0;
		float dy = 0;

		//设置scale
		if(bitmapWidth * borderRect.height() > borderRect.width() * bitmapHeight) {
			scale = borderRect.height() / (float) bitmapHeight;
			dx = (borderRect.width() - bitmapWidth * scale) * 0.5f;
		} else {
			scale = borderRect.width() / (float) bitmapWidth;
			dy = (borderRect.height() - bitmapHeight * scale) * 0.5f;
		}

		//设置scale和translate
		shaderMatrix.setScale(scale, scale);
		// With borderWidth -1, dx -102 gives (int)(-101.5) = -101, minus 1 = -102, shifting the
		// image up and left.
		shaderMatrix.postTranslate((int)(dx + 0.5f) + borderWidth, (int)(dy + 0.5f) + borderWidth);
		shader.setLocalMatrix(shaderMatrix);
	}
}
