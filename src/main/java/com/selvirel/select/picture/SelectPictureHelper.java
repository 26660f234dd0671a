/*
 * Drives choosing a user picture: a list dialog offers camera or gallery, started for result as
 * request 100 or 101. The host forwards results to onActivityResult, which turns either one into a
 * file path and opens CropImageActivity as request 103. That activity's returned path goes to the
 * listener with null bytes. The camera's output URI lives in photoUri between launch and result,
 * so the host must also forward its save and restore calls. A cancelled result at any step ends
 * the flow.
 */
package com.selvirel.select.picture;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.select.picture.listener.ISelectPictureListener;
import com.selvirel.util.BitmapUtils;
import com.selvirel.view.dialog.DialogBuilder;

public class SelectPictureHelper {
	
	private final ISelectPictureListener listener;
	
	private final Activity activity;
	
	private Dialog dialog;
	
	private TextView titleText;
	
	/**
	 * Set when the camera starts and read when request 100 returns; the host keeps it across its
	 * recreation through onSaveInstanceState and onRestoreInstanceState.
	 */
	private Uri photoUri = null;
	
	public SelectPictureHelper(Activity context, ISelectPictureListener listener) {
		this.activity = context;
		this.listener = listener;
		dialog = new Dialog(context, R.style.SelectDialogTheme);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.select_picture_dialog_layout, null);
		titleText = layout.findViewById(R.id.dialog_text_title);
		Button cancelBtn = layout.findViewById(R.id.dialog_button_cancel);
		ListView listView = layout.findViewById(R.id.dialog_list_content);
		
		dialog.setContentView(layout);
		dialog.setCanceledOnTouchOutside(false);
		
	}
	
	/**
	 * The thumbnail directory is created first so the camera has a folder to write the new .jpeg
	 * into.
	 */
	private String createImagePath() {
		BitmapUtils.ensureThumbnailDir();
		return BitmapUtils.THUMBNAIL_DIR + BitmapUtils.generateImageFileName() + ".jpeg";
	}
	
	private String getRealPathFromUri(Context context, Uri contentUri) {
		String result;
		if (null == contentUri) {
			return null;
		}

		// content URIs are looked up through MediaStore's DATA column; any other scheme, such as
		// file, uses the URI path directly.
		if (contentUri.getScheme().equals("content")) {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			// No cursor, no row or no DATA column gives null, as a missing URI does.
			result = null;
			if (cursor != null) {
				int column_index = cursor.getColumnIndex(proj[0]);
				if (column_index >= 0 && cursor.moveToFirst()) {
					result = cursor.getString(column_index);
				}
				cursor.close();
			}
		} else {
			result = contentUri.getPath();
		}

		return result;
	}
	
	private Uri startCamera(int flag) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The request 100 result reads the photo's path from this URI, not from the returned
		// intent, so the URI is also returned to the caller.
		Uri uri = Uri.parse("file://" + createImagePath());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		activity.startActivityForResult(intent, flag);
		return uri;
	}
	
	private void startCrop(String pathName) {
		Intent intent = new Intent(activity, CropImageActivity.class);
		intent.putExtra("image_path", pathName);
		activity.startActivityForResult(intent, 103);
	}
	
	
	private void pickFromGallery(int flag) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		// If no app handles the pick, the exception is caught and nothing starts, so no request
		// 101 result arrives.
		try {
			activity.startActivityForResult(intent, flag);
		} catch (ActivityNotFoundException e) {
		}

	}
	
	/**
	 * Keeps the camera's file in the host's saved state; the host calls it from its onSaveInstanceState.
	 */
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("photo_uri", photoUri);
	}

	/**
	 * Takes the camera's file back when the host is recreated; the host calls it with its saved state.
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			photoUri = savedInstanceState.getParcelable("photo_uri");
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelling at camera, gallery or crop stops here, before any case reads data or
		// photoUri.
		if (resultCode == Activity.RESULT_CANCELED) {
			return;
		}

		switch (requestCode) {
			case 100: {
				String path = photoUri.getPath();
				startCrop(path);
			}
			break;

			case 101: {
				Uri uri = data.getData();
				String path = getRealPathFromUri(activity, uri);
				startCrop(path);
			}
			break;
			case 103:
				// Crop case: CropImageActivity put the saved path under "data"; only the path is
				// passed on, so the bytes are null.
				Bundle bunde = data.getExtras();
				String path = bunde.getString("data");
				listener.onPictureSelected(null, path);
				break;
			default:
				break;
		}
	}
	
	
	/**
	 * 展示拍照或者是选择照片dialog
	 */
	public void showPictureDialog(Activity activity) {
		if(activity == null || activity.isFinishing()) return;
		DialogBuilder builder = new DialogBuilder();
		builder.showListDialog(activity, activity.getResources().getStringArray(R.array.select_picture_options));
		builder.setListener(new DialogBuilder.DialogCtrListener() {
			
			@Override
			public void onConfirm() {
				
			}

			@Override
			public void onCancel() {
				
			}

			@Override
			public void onItemSelected(int position) {
				// Position 0 starts the camera and keeps its URI for the request 100 result; 1
				// opens the gallery; other positions do nothing.
				switch (position) {
				case 0:
					photoUri = startCamera(100);
					break;
				case 1:
					pickFromGallery(101);
					break;
				default:
					break;
				}
			}
		});
	}

	
	
	
}
