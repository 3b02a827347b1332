/*
 * Lets the user draw on a TouchView and writes the drawing as a PNG to a content URI supplied by
 * the caller. The strokes and the URI survive recreation through the saved state, and onCreate
 * feeds restored strokes back into the view. The save button renders the view into a bitmap,
 * writes it, sets RESULT_OK only on success or shows a toast on failure, and finishes either way.
 */
package ua.renlalix.deepmemo.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.model.TouchData;

public class PaintActivity extends Activity implements View.OnClickListener {

	private TouchView touchView;
	private List<TouchData> mTouchDatas;
	private Uri mContentUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			mTouchDatas = savedInstanceState
					.getParcelableArrayList(TouchData.class.getName());
			mContentUri = savedInstanceState
					.getParcelable("ua.renlalix.deepmemoimageUri");
		} else {
			// The starting intent must carry extras; getExtras() returns null otherwise and this
			// line throws.
			mContentUri = getIntent().getExtras().getParcelable(
					"ua.renlalix.deepmemoimageUri");
		}

		setContentView(R.layout.paint_activity);

		touchView = (TouchView) findViewById(R.id.touchView);

		// Restore painting data
		if (mTouchDatas != null) {
			// Restores the strokes so rotation does not erase the drawing.
			touchView.setTouchDataQ(mTouchDatas);
		}

		Button btn = (Button) findViewById(R.id.btnPaintSave);
		btn.setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelableArrayList(TouchData.class.getName(),
				(ArrayList<TouchData>) touchView.getTouchDataQ());
		outState.putParcelable("ua.renlalix.deepmemoimageUri",
				mContentUri);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onCreate, so these values are not pushed into touchView here; onCreate has
		// already done that.
		mTouchDatas = savedInstanceState
				.getParcelableArrayList(TouchData.class.getName());
		mContentUri = savedInstanceState
				.getParcelable("ua.renlalix.deepmemoimageUri");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		save();
		// Done painting. Return back
		finish();
	}

	/**
	 * Uses the measured size, so the image matches the view as laid out on screen; RGB_565 keeps
	 * no alpha channel.
	 */
	private void save() {
		// Create a bitmap of the touch view's size
		Bitmap image = Bitmap.createBitmap(touchView.getMeasuredWidth(),
				touchView.getMeasuredHeight(), Bitmap.Config.RGB_565);

		// Draw the touch view onto the bitmap
		touchView.draw(new Canvas(image));

		try {
			// write the image as PNG to the content uri
			OutputStream out = getContentResolver().openOutputStream(
					mContentUri);
			// PNG is lossless, so the quality value of 100 has no effect.
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
			// On failure the result stays at its default RESULT_CANCELED.
			setResult(Activity.RESULT_OK);
		} catch (Exception e) {

			// Any failure opening or writing the stream ends here, including a null stream from
			// the resolver.
			Toast.makeText(this, R.string.newNote_info_noSD, Toast.LENGTH_LONG)
					.show();
		}
	}

}
