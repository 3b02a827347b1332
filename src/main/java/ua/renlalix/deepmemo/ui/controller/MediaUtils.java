/*
 * Starts capture of photos, drawings, videos and voice recordings through startActivityForResult,
 * tagging each request with its own code so the caller's result handler can tell them apart. For
 * photos, drawings and videos it first inserts an empty MediaStore row and keeps the returned
 * content Uri, which the capture screen writes to and the caller later reads through the getters.
 * It also turns such Uris into file paths and MIME types. Being Parcelable, the photo and video
 * Uris can be saved into and restored from a Parcel.
 */
package ua.renlalix.deepmemo.ui.controller;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.ui.PaintActivity;

public class MediaUtils implements Parcelable
{
	/**
	 * The five request codes are distinct values from 0 to 4; the caller's onActivityResult
	 * receives the code that started the request.
	 */
	public static final int PHOTO_REQUEST_CODE = 0;
	public static final int VIDEO_REQUEST_CODE = 1;
	public static final int VOICE_REQUEST_CODE = 2;
	public static final int PAINT_REQUEST_CODE = 3;
	public static final int FILE_REQUEST_CODE = 4;
	
	private Uri photoUri;
	private Uri videoUri;
	private Uri voiceUri;

	private Activity mActivity;

	public MediaUtils(Activity activity)
	{
		mActivity = activity;
	}

	public Uri getPhotoUri()
	{
		return photoUri;
	}

	public void setPhotoUri(Uri mPhotoUri)
	{
		photoUri = mPhotoUri;
	}

	public Uri getVideoUri()
	{
		return videoUri;
	}

	public void setVideoUri(Uri videoUri)
	{
		this.videoUri = videoUri;
	}

	public Uri getVoiceUri()
	{
		return voiceUri;
	}

	public void setVoiceUri(Uri voiceUri)
	{
		this.voiceUri = voiceUri;
	}
	
	public String getRealPathFromURI(Uri contentUri)
	{
		String res = "";
		if (contentUri.getScheme().equals("file"))
		{
			res = contentUri.getPath();
		}
		else
		{
			String[] proj =
			{ MediaStore.MediaColumns.DATA };
			CursorLoader loader = new CursorLoader(mActivity.getApplicationContext(), contentUri, proj, null, null, null);
			// loadInBackground runs the query on the calling thread and returns when it finishes;
			// only the first row's path is read.
			Cursor cursor = loader.loadInBackground();
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
			cursor.moveToFirst();
			res = cursor.getString(column_index);
			cursor.close();
		}
		return res;
	}

	public String getMimeTypeFromUri(Uri uri)
	{
		String filePath = getRealPathFromURI(uri);
		return getMimeTypeFromPath(filePath);
	}

	public String getMimeTypeFromPath(String filePath)
	{
		// The MIME type comes from the path's extension alone, e.g. a path ending in .mp4 gives
		// the extension mp4; an extension MimeTypeMap does not know yields null.
		String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		return mime.getMimeTypeFromExtension(extension);
	}

	/*
	 * Global intents requests
	 */
	public void takePhoto() throws IllegalStateException
	{
		Uri resUri;
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DESCRIPTION, mActivity.getString(R.string.newNote_photo_description));
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			resUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			// The insert reserves an empty MediaStore row and returns its content Uri. It is
			// stored before launching so the caller can find the image once the camera writes to
			// it via EXTRA_OUTPUT.
			resUri = mActivity.getContentResolver().insert(resUri, values);
			setPhotoUri(resUri);
			Intent capturePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			capturePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, getPhotoUri());
			try
			{
				mActivity.startActivityForResult(capturePhotoIntent, PHOTO_REQUEST_CODE);
			}
			catch (ActivityNotFoundException notFoundException)
			{
				Toast.makeText(mActivity, R.string.notification_warnNoPhotoTool, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// Without mounted external storage nothing is inserted or launched, and photoUri keeps
			// its previous value.
			Toast.makeText(mActivity, R.string.newNote_info_noSD, Toast.LENGTH_LONG).show();
		}
	}

	public void takePaint()
	{
		Uri resUri;
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DESCRIPTION, mActivity.getString(R.string.newNote_photo_description));
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			resUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			resUri = mActivity.getContentResolver().insert(resUri, values);
			setPhotoUri(resUri);

			// PaintActivity is started by explicit class and receives the reserved Uri under this
			// extra key; no ActivityNotFoundException handling surrounds this launch.
			Intent paintIntent = new Intent(mActivity, PaintActivity.class);
			paintIntent.putExtra("ua.renlalix.deepmemoimageUri", getPhotoUri());
			mActivity.startActivityForResult(paintIntent, PAINT_REQUEST_CODE);
			// Called right after starting, this replaces the default transition with the scale-in
			// animation.
			mActivity.overridePendingTransition(R.anim.scale_from_center, R.anim.stub);
		}
		else
		{
			Toast.makeText(mActivity, R.string.newNote_info_noSD, Toast.LENGTH_LONG).show();
		}
	}

	public void takeVideo()
	{
		Uri resUri;
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DESCRIPTION, mActivity.getString(R.string.newNote_photo_description));
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			resUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			resUri = mActivity.getContentResolver().insert(resUri, values);
			setVideoUri(resUri);
			Intent captureVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			// The duration limit is in seconds (30) and the size limit in bytes: 1024 * 1024L is
			// 1,048,576, written as a long.
			captureVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
			captureVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024 * 1024L);
			captureVideoIntent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
			try
			{
				mActivity.startActivityForResult(captureVideoIntent, VIDEO_REQUEST_CODE);
			}
			catch (ActivityNotFoundException notFoundException)
			{
				Toast.makeText(mActivity, R.string.notification_warnNoVideoTool, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(mActivity, R.string.newNote_info_noSD, Toast.LENGTH_LONG).show();
		}
	}

	public void takeVoice()
	{
		// Unlike the other captures, no MediaStore row is reserved and voiceUri is not set here.
		Intent captureSoundIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		captureSoundIntent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
		try
		{
			mActivity.startActivityForResult(captureSoundIntent, VOICE_REQUEST_CODE);
		}
		catch (ActivityNotFoundException notFoundException)
		{
			Toast.makeText(mActivity, R.string.notification_warnNoAudioTool, Toast.LENGTH_LONG).show();
		}
	}

	/*
	 * Parcelable
	 */

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Parcelable.Creator<MediaUtils> CREATOR = new Parcelable.Creator<MediaUtils>()
	{
		public MediaUtils createFromParcel(Parcel in)
		{
			return new MediaUtils(in);
		}

		public MediaUtils[] newArray(int size)
		{
			return new MediaUtils[size];
		}
	};

	private MediaUtils(Parcel in)
	{
		// Reads happen in the same order writeToParcel writes them, photo then video; a null
		// string means that Uri was absent. The Activity is not restored, so an instance made here
		// supports only the Uri accessors.
		String photoStringUri = in.readString();
		String videoStringUri = in.readString();
		if (photoStringUri != null)
		{
			photoUri = Uri.parse(photoStringUri);
		}
		if (videoStringUri != null)
		{
			videoUri = Uri.parse(videoStringUri);
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Writing null keeps the count of written strings fixed at two, so the reads stay aligned
		// even when a Uri is missing.
		if (photoUri != null)
		{
			dest.writeString(photoUri.toString());
		}
		else
		{
			dest.writeString(null);
		}
		if (videoUri != null)
		{
			dest.writeString(videoUri.toString());
		}
		else
		{
			dest.writeString(null);
		}
	}
}
