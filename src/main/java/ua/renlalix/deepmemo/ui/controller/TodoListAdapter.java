package ua.renlalix.deepmemo.ui.controller;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.model.Todo;
import ua.renlalix.deepmemo.model.TodoItem;

public class TodoListAdapter extends ArrayAdapter<Todo> {
    
	private static final float ICON_PADDING_DP = 10;
	
	private int mIconPadding;
    private List<Todo> mList;
    private LayoutInflater mInflater;

    public TodoListAdapter(Context context, List<Todo> list) {
            super(context, 0);
            mList = list;
            mInflater = LayoutInflater.from(getContext());
            
            final float scale = context.getResources().getDisplayMetrics().density;
            // Converts 10 dp to pixels, rounding to the nearest value. For example, density 1.5
            // gives 10 × 1.5 + 0.5 = 15.5, which is cast to 15.
            mIconPadding = (int) (ICON_PADDING_DP * scale + 0.5f);
    }

    @Override
    public int getCount() {
            return mList.size();
    }

    @Override
    public Todo getItem(int position) {
            return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
            return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.todo_listitem, null);

                    holder = new ViewHolder();
                    
                    holder.tvText = (TextView) convertView.findViewById(R.id.text);
                    Drawable icon = getContext().getResources().getDrawable(android.R.drawable.ic_menu_agenda);
                    holder.tvText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null); 
                    holder.tvText.setCompoundDrawablePadding(mIconPadding);

                    convertView.setTag(holder);
            } else {
                    holder = (ViewHolder) convertView.getTag();
            }

            Todo item = getItem(position);
            holder.tvText.setText(item.getName());
            
            // Complete lists add strike-through to the current flags. Other lists reset the flags
            // to anti-alias and kerning, which drops any strike-through left by a recycled row.
            if (isComplete(item)) {
            	 holder.tvText.setPaintFlags(holder.tvText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
            	 holder.tvText.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
            }

            return convertView;
    }
    
    private boolean isComplete(Todo todo) {
    	if (todo.getItems() != null && !todo.getItems().isEmpty()) {
    		for (TodoItem item : todo.getItems()) {
    			if (!item.isChecked()) {
    				return false;
    			}
    		}
    	} else {
    		return false;
    	}
    	
    	return true;
    }
    
    private static class ViewHolder {
            TextView tvText;
    }
}
