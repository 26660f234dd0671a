/*
 * Shows an image decoded from the "image_path" extra and lets the user place a crop frame over it.
 * On save, it crops the bitmap, stores it as PNG and returns the stored path under "data" with
 * RESULT_OK. Cancel finishes without a result, so the caller gets RESULT_CANCELED.
 */
package com.selvirel.select.picture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.selvirel.R;
import com.selvirel.select.picture.view.CropImageView;
import com.selvirel.util.BitmapUtils;

public class CropImageActivity extends Activity {

	
	private CropImageView cropImageView;
	public Bitmap bitmap;

	private void initViews() {
		cropImageView = findViewById(R.id.crop_image);
		cropImageView.setImageBitmap(bitmap);
		
		ImageView rect = findViewById(R.id.crop_rect);
		cropImageView.setCropView(rect);

		Button saveButton = findViewById(R.id.save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Rect rect = cropImageView.getMapCropRect();
				// The cropped bitmap replaces the field, so the PNG saved next holds only the
				// cropped area.
				bitmap = BitmapUtils.cropBitmap(bitmap, rect);
				
				String path = BitmapUtils.saveUserHead(BitmapUtils.bitmapToPngBytes(bitmap));
				
				Bundle bunde = new Bundle();
				// The "data" key must match the key SelectPictureHelper reads when request 103
				// returns.
				bunde.putString("data", path);
				Intent data = new Intent();
				data.putExtras(bunde);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		
		Button cancelButton = findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);
		bitmap = null;
		String filePath = getIntent().getStringExtra("image_path");
		// Decoding happens before initViews, which hands this bitmap to the crop view; in the
		// other order the view would get null.
		bitmap = BitmapUtils.decodeSampledBitmap(filePath, 512);
		
		initViews();
	}

	
}
