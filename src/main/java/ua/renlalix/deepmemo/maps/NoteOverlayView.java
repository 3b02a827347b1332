/*
 * A map balloon that shows one note's title, snippet and a row of attachment thumbnails. The
 * constructor wraps everything in a width-capped inner layout, inflates the balloon into it and
 * wires the close button. setData shows that layout again and fills it: it sets the texts, clears
 * the thumbnail row and rebuilds it. connectAttachmentsBar picks a bitmap for each attachment by
 * matching substrings of its MIME type. addAttachmentThumbnail adds that bitmap as a tappable
 * image that opens the attachment with an ACTION_VIEW intent. The close button hides only the
 * inner layout, not this FrameLayout.
 */
package ua.renlalix.deepmemo.maps;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.model.Attachment;
import ua.renlalix.deepmemo.model.Note;

public class NoteOverlayView extends FrameLayout {

    /**
     * Row that holds one thumbnail per attachment of the current item; its parent is treated as a
     * wrapper that is made visible once a thumbnail is added.
     */
    private LinearLayout  attachmentContainer;

    
    private TextView title;
    private TextView snippet;

    /**
     * Inner LimitLinearLayout that holds the inflated balloon; the close button sets it to GONE
     * and setData sets it back to VISIBLE.
     */
    private LinearLayout layout;

    public NoteOverlayView(Context context, int balloonBottomOffset) {
        super(context);
        // Values are raw pixels: 10 px on each side, and bottom padding equal to
        // balloonBottomOffset, which lifts the balloon content that far above the view's bottom
        // edge.
        setPadding(10, 0, 10, balloonBottomOffset);
        
        layout = new LimitLinearLayout(context);
        layout.setVisibility(VISIBLE);

        // Must run before any setData call, because it assigns title, snippet and
        // attachmentContainer, which setBalloonData uses.
        setupView(context, layout);

        FrameLayout.LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.NO_GRAVITY;
        addView(layout, params);
    }

    /**
     * Inflating with a non-null root attaches the layout to parent and returns parent, so the
     * findViewById lookups search parent's new children.
     */
    protected void setupView(Context context, final ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.balloon_overlay, parent);

        title = (TextView) v.findViewById(R.id.balloon_item_title);
        snippet = (TextView) v.findViewById(R.id.balloon_item_snippet);
        
        attachmentContainer = (LinearLayout) v.findViewById(R.id.attachmentContainer);

        ImageView close = (ImageView) v.findViewById(R.id.balloon_close);
        close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// parent is the inner layout passed in by the constructor, so closing hides the
				// balloon content while this FrameLayout itself stays in place.
				parent.setVisibility(View.GONE);				
			}

        });
    }

    /**
     * Called for each item shown; it restores visibility in case the close button hid the layout
     * before.
     */
    public void setData(NoteOverlayItem item) {
        layout.setVisibility(VISIBLE);

        setBalloonData(item, layout);
    }

    protected void setBalloonData(NoteOverlayItem item, ViewGroup parent) {
        // A null title or snippet is cleared and made INVISIBLE rather than GONE, so it still
        // takes up space and the balloon keeps its height.
        if (item.getTitle() != null) {
            title.setVisibility(View.VISIBLE);
            title.setText(item.getTitle());
        } else {
            title.setText("");
            title.setVisibility(View.INVISIBLE);
        }

        if (item.getSnippet() != null) {
            snippet.setVisibility(View.VISIBLE);
            snippet.setText(item.getSnippet());
        } else {
            snippet.setText("");
            snippet.setVisibility(View.INVISIBLE);
        }

        // Clears the thumbnails of the previous item first; without this, each setData call would
        // add to the old row.
        attachmentContainer.removeAllViews();
        Note note = item.getNote();

        // item.getNote() must not be null; a null attachment list just leaves the row empty.
        List<Attachment> attachments = note.getAttachments();
        if (attachments != null)
            connectAttachmentsBar(note.getAttachments()); 
    }

    /**
     * LinearLayout that never measures wider than 280 dp, whatever width its parent offers.
     */
    private class LimitLinearLayout extends LinearLayout {

        /**
         * Screen density, read per instance; getContext() works in a field initializer because
         * initializers run after the super constructor.
         */
        final float SCALE = getContext().getResources().getDisplayMetrics().density;
        private static final int MAX_WIDTH_DP = 280;

        public LimitLinearLayout(Context context) {
            super(context);
        }

        public LimitLinearLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

            // Rounds dp to pixels; at density 1.5, 280*1.5+0.5 = 420.5 gives 420 px. If the parent
            // offers 600 px the width becomes 420; if it offers 300 it stays 300. The mode is kept
            // unchanged.
            int adjustedMaxWidth = (int) (MAX_WIDTH_DP*SCALE + 0.5f);
            int adjustedWidth = Math.min(measuredWidth, adjustedMaxWidth);
            int adjustedWidthMeasureSpec = MeasureSpec.makeMeasureSpec(adjustedWidth, mode);

            super.onMeasure(adjustedWidthMeasureSpec, heightMeasureSpec);
        }
    }
    

    /**
     * For each attachment in list order, picks a thumbnail and passes it on to
     * addAttachmentThumbnail, so the row matches the list order.
     */
    private void connectAttachmentsBar(List<Attachment> attachments) {
    	Bitmap thumbnail;
		
    	
    	for(Attachment attachment : attachments) {
    		Uri contentUri = attachment.getUri();
    		String type = attachment.getType();
        	
        	// Types are matched by substring, so "image/jpeg" takes this branch. The URI's last
        	// segment is read as a media id, e.g. ".../images/media/42" gives 42; a file name
        	// instead gets the file icon.
        	if (type.contains("image")) {
				try {
					long fileId = Long.parseLong(contentUri.getLastPathSegment());					
		
					BitmapFactory.Options options = new BitmapFactory.Options(); 
					// Asks the decoder to halve each dimension of the decoded bitmap.
					options.inSampleSize = 2;
					// Get image thumbnail
					thumbnail = MediaStore.Images.Thumbnails.getThumbnail(getContext().getContentResolver(), fileId, MediaStore.Images.Thumbnails.MICRO_KIND, options);	
				} catch (NumberFormatException e) {
					// Fallback when the last URI segment is not a number, so no media id can be
					// used.
					thumbnail = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_attachment_file)).getBitmap();
				}
    		} else if (type.contains("audio")) {
    			thumbnail = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_attachment_audio)).getBitmap();    			
    		} else if (type.contains("video")) {
				// Same media-id lookup as for images, but any exception, not only a parse failure,
				// leads to a fallback icon.
				long fileId;
				try {
					fileId = Long.parseLong(contentUri.getLastPathSegment());
						
					BitmapFactory.Options options = new BitmapFactory.Options(); 
					options.inSampleSize = 2;
					// Get video thumbnail
					thumbnail = MediaStore.Video.Thumbnails.getThumbnail(getContext().getContentResolver(), fileId, MediaStore.Video.Thumbnails.MICRO_KIND, options);					
				} catch (Exception e) {
					if (type.contains("3gp")) {
						thumbnail = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_attachment_audio)).getBitmap();
						attachment.setType("audio/*");
					} else {
						thumbnail = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_attachment_file)).getBitmap();
					}
				}
    		} else {
    			// Every type that does not contain image, audio or video gets the generic file
    			// icon.
    			thumbnail = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_attachment_file)).getBitmap();
    		}
    		addAttachmentThumbnail(thumbnail, attachment);    		
    	}
    }
    
    /**
     * Inflated with attachmentContainer as root but not attached, so the container's layout params
     * apply; the view is added explicitly further down.
     */
    private void addAttachmentThumbnail(Bitmap thumbnail, final Attachment attachment) {
		View scrollWrapper = (View)attachmentContainer.getParent();
		ImageView imgAttachment = (ImageView) LayoutInflater.from(getContext().getApplicationContext()).inflate(R.layout.attachment, attachmentContainer, false);
		imgAttachment.setImageBitmap(thumbnail);
		imgAttachment.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                Uri uri = attachment.getUri();
                String type = attachment.getType();
                String mType = null;
                // "paint" types open as images. Any other unmatched type leaves mType null, so the
                // intent carries only the URI.
                if (type.contains("image") || type.contains("paint")) {
                	mType = "image/*";
                } else if (type.contains("video")) {
                	mType = "video/*";
                } else if (type.contains("audio")) {
                	mType = "audio/*";
                }

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, mType);
				// If no installed app handles the URI and type, a toast is shown instead of
				// letting the exception end the app.
				try {
					getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getContext().getApplicationContext(), R.string.notification_noFileFound, Toast.LENGTH_LONG).show();
				}
			}
			
		});
		attachmentContainer.addView(imgAttachment);
		// Makes the thumbnail row's parent visible as soon as at least one thumbnail exists.
		scrollWrapper.setVisibility(VISIBLE);
    }
}
