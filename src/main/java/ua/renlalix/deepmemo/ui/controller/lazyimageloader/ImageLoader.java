package ua.renlalix.deepmemo.ui.controller.lazyimageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.ui.controller.ContactsHelper;

/**
 * Loads contact photos off the UI thread into list rows. A row shows the avatar stub until its
 * photo arrives; a recycled row only gets the photo of the contact it shows now.
 */
public class ImageLoader {

    private ContactsHelper mContactsHelper;
    private Handler mHandler;
    private ExecutorService mExecutor;

    /** Photos already loaded, by contact id. */
    private Map<Long, Bitmap> mCache = Collections.synchronizedMap(new HashMap<Long, Bitmap>());
    /** The contact each view was last asked to show. */
    private Map<ImageView, Long> mImageViews = Collections
            .synchronizedMap(new WeakHashMap<ImageView, Long>());

    /**
     * Must be made on the UI thread, where the loaded photos are posted back to.
     */
    public ImageLoader(Context context) {
        mContactsHelper = new ContactsHelper(context.getApplicationContext());
        mHandler = new Handler();
        mExecutor = Executors.newFixedThreadPool(3);
    }

    public void DisplayContactImage(final long contactId, final ImageView imageView) {
        mImageViews.put(imageView, contactId);

        Bitmap cached = mCache.get(contactId);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }

        imageView.setImageResource(R.drawable.ic_avatar_stub);
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (isReused(imageView, contactId)) {
                    return;
                }
                final Bitmap photo = mContactsHelper.getPhoto(contactId);
                if (photo == null) {
                    return;
                }
                mCache.put(contactId, photo);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isReused(imageView, contactId)) {
                            imageView.setImageBitmap(photo);
                        }
                    }
                });
            }
        });
    }

    /**
     * Whether the view now shows another contact than the one loaded for it.
     */
    private boolean isReused(ImageView imageView, long contactId) {
        Long current = mImageViews.get(imageView);
        return current == null || current.longValue() != contactId;
    }
}
