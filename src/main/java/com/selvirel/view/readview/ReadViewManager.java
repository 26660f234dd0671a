/*
 * Lays out a list of ReadView items, in order, into one LinearLayout. render clears the container,
 * then adds each TEXT item as a styled TextView with margins. Each other item is added as a
 * ReadImageView, starts loading through ImageLoaderManager and gets a pre-draw listener that
 * resizes it once to screen width at a 3:2 ratio. The view tag on each image (false, then true)
 * records whether that resize has run. List entries must be the concrete view classes, since
 * render casts them by type code.
 */
package com.selvirel.view.readview;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.util.SelvirelLog;
import com.selvirel.util.image.ImageLoaderManager;

import java.util.LinkedList;

public class ReadViewManager {
	
	private final static String TAG = "ReadViewManager";
	
	private final int textSize;
	
	private final LinearLayout mContainer;
	
	/**
	 * @Fields screenWidth:屏幕宽度
	 */
	private final int screenWidth;
	
	public ReadViewManager(Context context, LinearLayout container) {
		this.mContainer = container;
		this.textSize = 14;
		// Screen width in pixels, read once here; every image width and height is later taken from
		// it.
		screenWidth = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
	}
	
	public void render(LinkedList<ReadView> mList){
		// Null or empty input leaves the container's current children untouched.
		if(mContainer == null || mList == null || mList.isEmpty()){
			Log.e(TAG, "mContainer is null or modeList is null or isEmpty");
			return;
		}
		// Detaching old children first lets the same view objects be added again on a later render
		// into this container.
		mContainer.removeAllViews();
		
		for(int i = 0; i < mList.size(); i++){
			final ReadView readView = mList.get(i);
			// Any type other than TEXT goes to the image branch and is cast to ReadImageView.
			if(readView.getType() == ReadView.TEXT){
				String data = null;
				// Only the last item gets a trailing line break; in a 3-item list only index 2 has
				// "\r\n" appended, and only if it is text.
				if(i == mList.size() - 1){
					data = readView.getData() + "\r\n";
				}else{
					data = readView.getData();
				}
				final TextView textView = (TextView) readView;
				textView.setText(data);
				textView.setTextSize(textSize);
				mContainer.addView(textView);
				// The cast holds only because addView above replaced the constructor's
				// ViewGroup.LayoutParams with LinearLayout params; doing this before addView would
				// throw ClassCastException.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
				params.setMargins(24, 24, 24, 24);
				textView.setLayoutParams(params);
			}else{
				//图片
				final ReadImageView imageView = (ReadImageView) readView;
				// False marks the image as not yet resized; the listener below checks it and sets
				// true when done.
				imageView.setTag(false);
				mContainer.addView(imageView);
				ImageLoaderManager.getInstance().displayImage(readView.getData(), imageView, R.drawable.ic_launcher, null);
				
				//调节图片宽高
				final ViewGroup.LayoutParams params = imageView.getLayoutParams();
				final ViewTreeObserver observer = imageView.getViewTreeObserver();
		        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
		            @Override
		            public boolean onPreDraw() {
		            	Object tag = imageView.getTag();
		            	// A null tag means the flag was cleared, so the listener detaches without
		            	// resizing.
		            	if(tag == null){
		            		// Remove the listener, so this doesn't get called again.
		            		imageView.getViewTreeObserver().removeOnPreDrawListener(this);
		            		return false;
		            	}
		            	
		            	// Every branch removes the listener, so the resize runs on the first
		            	// pre-draw only; returning false drops that frame so the next one is drawn
		            	// after the new params take effect.
		            	if(tag instanceof Boolean){
		            		Boolean isAdjusted = (Boolean) tag;
		            		if(!isAdjusted){
		            			int originWidth = imageView.getMeasuredWidth();
		    	                int originHeight = imageView.getMeasuredHeight();
		    	                imageView.setAdjustViewBounds(true);
		    	                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		    	                params.width = screenWidth;    //屏幕的宽度
		    	                // Height is two thirds of width: a 1080-pixel screen gives 1080 x
		    	                // 720.
		    	                params.height = screenWidth*2/3;
		    	                imageView.setLayoutParams(params);
		    	                SelvirelLog.debug(TAG, "old width:" + originWidth + ", height:" + originHeight + " ,new Width:" + params.width + " ,new height:" + params.height);
			                    imageView.setMaxWidth(screenWidth);
			                    imageView.setMaxHeight(screenWidth);
			                    int padding = 24;
			                    imageView.setPadding(padding, padding, padding, padding);
			                    imageView.setTag(true);
		            		}
		            		imageView.getViewTreeObserver().removeOnPreDrawListener(this);
		            	}else{
		            		imageView.getViewTreeObserver().removeOnPreDrawListener(this);
		            	}
		            	
		    			return false; // cancels the current drawing pass
		            }
		        });
			}
		}
	}
	
}
