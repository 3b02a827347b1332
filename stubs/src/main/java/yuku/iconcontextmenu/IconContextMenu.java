/*
 * Stand-in for yuku's IconContextMenu library: a dialog listing the items of a menu resource, each
 * with its icon and title. Tapping a row closes the dialog and hands the MenuItem and the info
 * object given to setInfo to the listener.
 */
package yuku.iconcontextmenu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class IconContextMenu {

    private static final int ICON_PADDING_DP = 10;

    public interface IconContextItemSelectedListener {
        void onIconContextItemSelected(MenuItem item, Object info);
    }

    private final Context mContext;
    private final List<MenuItem> mItems = new ArrayList<MenuItem>();
    private Object mInfo;
    private IconContextItemSelectedListener mListener;

    public IconContextMenu(Context context, int menuId) {
        mContext = context;
        // A PopupMenu is only used for its Menu, the public way to get one to inflate into.
        Menu menu = new PopupMenu(context, new View(context)).getMenu();
        new MenuInflater(context).inflate(menuId, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                mItems.add(item);
            }
        }
    }

    public void setInfo(Object info) {
        mInfo = info;
    }

    public void setOnIconContextItemSelectedListener(IconContextItemSelectedListener listener) {
        mListener = listener;
    }

    public void show() {
        final int iconPadding = (int) (ICON_PADDING_DP
                * mContext.getResources().getDisplayMetrics().density);
        ArrayAdapter<MenuItem> adapter = new ArrayAdapter<MenuItem>(mContext,
                android.R.layout.select_dialog_item, android.R.id.text1, mItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                MenuItem item = getItem(position);
                row.setText(item.getTitle());
                row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
                row.setCompoundDrawablePadding(iconPadding);
                return row;
            }
        };
        new AlertDialog.Builder(mContext)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (mListener != null) {
                            mListener.onIconContextItemSelected(mItems.get(which), mInfo);
                        }
                    }
                })
                .show();
    }
}
