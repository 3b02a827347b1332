/*
 * Wires the file, location and reminder views of an activity's toolbar to the activity's
 * AttachmentsPicker callbacks and optionally sets the toolbar title. The activity's content view
 * must already hold these views when the constructor runs.
 */
package ua.renlalix.deepmemo.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import ua.renlalix.deepmemo.R;

public class NoteCreationToolbar {

    private TextView tvTitle;
    private final Activity mActivity;
    private AttachmentsPicker mAttachmentsListener;

    // /////////////////////////////////// Constructors //////////////////////////////////////
    public NoteCreationToolbar(Activity activity, String title) {
        mActivity = activity;
        // The listeners are attached before mAttachmentsListener is assigned, which works because
        // each one reads the field only when clicked. The cast below throws ClassCastException if
        // the activity does not implement AttachmentsPicker.
        setAttachmentsEvents();
        mAttachmentsListener = (AttachmentsPicker) activity;
        setTitle(activity, title);
    }

    public NoteCreationToolbar(Activity activity) {
        this(activity, null);
    }

    // ////////////////////////////// Setting up UI ///////////////////////////////////////

    private void setAttachmentsEvents() {

        // If the layout lacks this id, findViewById returns null and setOnClickListener throws.
        View file = mActivity.findViewById(R.id.toolbarFile);
        file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAttachmentsListener.onFileClicked();
            }
        });

        View location = mActivity.findViewById(R.id.toolbarLocation);
        location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAttachmentsListener.onLocationClicked();
            }
        });

        View reminder = mActivity.findViewById(R.id.toolbarReminder);
        reminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAttachmentsListener.onReminderClicked();
            }
        });
    }

    public void setTitle(Activity context, String title) {
        // A null title leaves the current text untouched, which the one-argument constructor
        // relies on.
        if (title != null) {
            tvTitle = (TextView) context.findViewById(R.id.toolbarTitle);
            tvTitle.setText(title);
        }
    }

    public interface AttachmentsPicker {
        void onFileClicked();

        void onLocationClicked();

        void onReminderClicked();

        void onTodoClicked();
    }
}
