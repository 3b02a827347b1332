/*
 * Hands a note to other apps. shareNote builds an ACTION_SEND intent with the title as subject and
 * the text plus a signature as body, adds attachment uris as streams and shows a chooser.
 * discussNote sends a broadcast to one specific package when that package is installed, and
 * otherwise shows a dialog offering to open its market page.
 */
package ua.renlalix.deepmemo.ui.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.model.Attachment;
import ua.renlalix.deepmemo.model.Note;

public class ShareHelper {

	private final Context mContext;
	
	public ShareHelper(Context context) {
		mContext = context;
	}
	
	public void shareNote(Note note) {

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, note.getTitle());

		// A null text becomes empty, so only the signature is sent.
		String text = (note.getText() == null ? "" : note.getText()) + mContext.getString(R.string.share_signature);
		intent.putExtra(Intent.EXTRA_TEXT, text);

		List<Attachment> attachments = note.getAttachments();

		if (attachments != null && attachments.size() > 0) {
			
			ArrayList<Uri> uris = new ArrayList<Uri>();
			
			for (Attachment attachment : attachments) {
				uris.add(attachment.getUri());
			}

			// A single uri goes as one EXTRA_STREAM on ACTION_SEND. Two or more switch the action
			// to ACTION_SEND_MULTIPLE with a list of uris, while the type stays text/plain.
			if (uris.size() == 1) {
				intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
			} else {
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			}
		}

		CharSequence shareTitle = mContext.getString(R.string.share_title);
		mContext.startActivity(Intent.createChooser(intent, shareTitle));
	}
	
	/**
	 * Broadcasts the note's title and text with the action "discuss_deepmemo" to the messenger
	 * package only, if it is installed. Otherwise it offers to install it.
	 */
	public void discussNote(Note selectedNote) {
		try {
			// This call serves only as an installed check, since it throws NameNotFoundException
			// when the package is absent.
			mContext.getPackageManager().getApplicationInfo("ua.renlalix.whatisay", 0);

			Intent intent = new Intent();
			intent.setAction("discuss_deepmemo");
			intent.setPackage("ua.renlalix.whatisay");

			intent.putExtra(Intent.EXTRA_SUBJECT, selectedNote.getTitle());
			intent.putExtra(Intent.EXTRA_TEXT, selectedNote.getText());

			mContext.sendBroadcast(intent);
		} catch (PackageManager.NameNotFoundException e) {
			showNoMessengerWarning(); 
		}
	}
	
	private void showNoMessengerWarning() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.share_noMessengerWarningTItle)
		  .setMessage(R.string.share_noMessengerWarningText)
		       .setCancelable(true)
		       .setPositiveButton(R.string.share_noMessengerWarningInstall, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   Intent i = new Intent(Intent.ACTION_VIEW);
		        	   // Opens the market details page for the messenger package.
		        	   i.setData(Uri.parse("market://details?id=ua.renlalix.whatisay"));
		        	   mContext.startActivity(i);
		           }
		       })
		       .setNegativeButton(R.string.share_noMessengerWarningCancel, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
}
