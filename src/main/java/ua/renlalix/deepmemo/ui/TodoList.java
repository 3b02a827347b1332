package ua.renlalix.deepmemo.ui;

import android.content.Context;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.dao.TodoDAO;
import ua.renlalix.deepmemo.dao.TodoItemDAO;
import ua.renlalix.deepmemo.model.Todo;
import ua.renlalix.deepmemo.model.TodoItem;

public class TodoList extends ListView {

    private TodoAdapter adapter;
    private boolean editable;
    private Todo mTodo;

    private EditText txtFooter;
    private CheckBox checkFooter;

    public TodoList(Context context, Todo todo, boolean editable) {
        super(context);
        mTodo = todo;
        this.editable = editable;
        init();
    }

    private void init() {
        // Keeps the bottom, where new items and the footer are, in view as rows are added.
        setTranscriptMode(TRANSCRIPT_MODE_ALWAYS_SCROLL);
        setDividerHeight(2);
        setDivider(getResources().getDrawable(android.R.drawable.divider_horizontal_dark));

        // The footer uses the same row layout as the items; in read-only mode it is built but
        // never added to the list.
        View todoItem = LayoutInflater.from(getContext()).inflate(R.layout.todo_item, null);
        txtFooter = (EditText) todoItem.findViewById(R.id.text);
        checkFooter = (CheckBox) todoItem.findViewById(R.id.checkBox);

        if (editable) {
            txtFooter.setEnabled(true);
            txtFooter.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DEL:
                                // Delete on an empty footer reopens the last item. For example,
                                // with items [a, b], the footer takes text "b" and b's check
                                // state, and the list becomes [a]. The key is consumed even when
                                // there are no items.
                                if (txtFooter.getText().length() == 0) {
                                    final List<TodoItem> items = mTodo.getItems();
                                    if (items.size() > 0) {
                                        final TodoItem item = items.get(items.size() - 1);
                                        checkFooter.setChecked(item.isChecked());
                                        txtFooter.setText(item.getText());
                                        txtFooter.setSelection(txtFooter.getText().length());
                                        items.remove(item);
                                        adapter.notifyDataSetChanged();
                                    }
                                    return true;
                                }
                                // With text in the footer, Delete is not consumed, so the field
                                // deletes a character normally.
                                break;
                            case KeyEvent.KEYCODE_ENTER:
                                // Enter is always consumed, so it never adds a line break; empty
                                // text is ignored by addTodoItem.
                                addTodoItem(txtFooter.getText().toString(), checkFooter.isChecked());
                                return true;
                        }
                    }
                    return false;
                }
            });

            checkFooter.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        txtFooter.setPaintFlags(txtFooter.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        // Unchecking sets the flags to exactly anti-alias and kerning, which
                        // removes strike-through together with any other flag.
                        txtFooter.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
                    }
                }
            });

            checkFooter.setEnabled(true);

            addFooterView(todoItem);

            // Deferred with post, so the focus and soft-keyboard requests run after the view is
            // attached.
            txtFooter.post(new Runnable() {
                @Override
                public void run() {
                    txtFooter.requestFocus();
                    InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(txtFooter, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }

        // The footer is added before setAdapter, which older ListView versions require.
        adapter = new TodoAdapter(getContext(), mTodo, editable);
        setAdapter(adapter);
    }

    public Todo getTodo() {
        // Taking the focus from a row being edited writes its text to its item.
        clearFocus();
        // Text still in the footer becomes the final item rather than being lost.
        if (txtFooter.getText().length() > 0) {
            addTodoItem(txtFooter.getText().toString(), checkFooter.isChecked());
        }
        final List<TodoItem> items = mTodo.getItems();
        // Indexes are rewritten to match list order, so after edits a list of three items always
        // carries indexes 0, 1, 2.
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setIndex(i);
        }
        return mTodo;
    }

    private void addTodoItem(String text, boolean checked) {
        // Null or empty text is ignored; after an item is added, the footer is reset for the next
        // entry.
        if (text != null && text.length() > 0) {
            mTodo.getItems().add(new TodoItem(mTodo, text, checked));
            adapter.notifyDataSetChanged();
            checkFooter.setChecked(false);
            txtFooter.getText().clear();
        }
    }


    private static class TodoAdapter extends ArrayAdapter<TodoItem> {

        private List<TodoItem> mItems;
        private LayoutInflater mInflater;
        private boolean editable;
        private Todo todo;

        public TodoAdapter(Context context, Todo todo, boolean editable) {
            super(context, 0);
            mItems = todo.getItems();
            mInflater = LayoutInflater.from(getContext());
            this.editable = editable;
            this.todo = todo;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public TodoItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows are inflated and their views cached in a ViewHolder; recycled rows reuse
            // the cached views.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.todo_item, null);
                holder = new ViewHolder();
                holder.tvText = (EditText) convertView.findViewById(R.id.text);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
                holder.tvText.setEnabled(editable);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final TodoItem item = getItem(position);

            // Replaced on every bind, so an edit is written to the item currently shown in the
            // row, and only when focus leaves the field.
            holder.tvText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {
                        item.setText(((EditText)view).getText().toString());
                    }
                }
            });
            // The listener is attached after setChecked, so binding a recycled box whose state
            // differs fires no listener.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(item.isChecked());
            holder.checkBox.setOnCheckedChangeListener(new CheckBoxListener(item, holder));
            holder.tvText.setText(item.getText());
            // Editable rows handle Delete and Enter; read-only rows toggle the checkbox on a text
            // tap instead.
            if (editable) {
                holder.tvText.setOnKeyListener(new TodoKeyListener(position, holder, parent));
            } else {
                holder.tvText.setOnClickListener(new TextClickListener(holder));
            }

            // Applies strike-through to match the item's state, since a recycled row may still
            // carry the previous item's style.
            if (item.isChecked()) {
                holder.tvText.setPaintFlags(holder.tvText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            else {
                holder.tvText.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
            }
                return convertView;
        }

        /**
         * Keyboard handling for an editable row, bound to the position the row had when it was
         * bound.
         */
        private class TodoKeyListener implements View.OnKeyListener {

            private int position;
            private ViewHolder holder;
            private ViewGroup parent;

            public TodoKeyListener(int position, ViewHolder holder, ViewGroup parent) {
                this.position = position;
                this.holder = holder;
                this.parent = parent;
            }

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DEL:
                            // Delete on an empty row removes that item and moves the cursor to the
                            // end of the previous row.
                            if (holder.tvText.getText().length() == 0) {
                                mItems.remove(position);
                                notifyDataSetChanged();
                                // Child views start at the first visible position; a previous row
                                // scrolled out of view has none.
                                View prevRow = parent.getChildAt(position - 1 - ((ListView) parent).getFirstVisiblePosition());
                                // The first row has no previous row to focus. For example, with
                                // first visible position 3, deleting position 5 focuses child 1.
                                if (position > 0 && prevRow != null) {
                                    EditText prevtxt = (EditText) prevRow.findViewById(R.id.text);
                                    prevtxt.setFocusable(true);
                                    prevtxt.requestFocus();
                                    prevtxt.setSelection(prevtxt.getText().length());
                                }
                                return true;
                            }
                            break;
                        case KeyEvent.KEYCODE_ENTER:
                            if (holder.tvText.getText().length() > 0) {
                                ((TodoList) parent).txtFooter.requestFocus();
                            }
                            return true;
                    }
                }
                return false;
            }
        }

        private class CheckBoxListener implements CompoundButton.OnCheckedChangeListener {

            private TodoItem mItem;
            private ViewHolder mHolder;

            public CheckBoxListener(TodoItem item, ViewHolder holder) {
                this.mItem = item;
                this.mHolder = holder;
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mItem.setChecked(isChecked);
                if (isChecked) {
                    mHolder.tvText.setPaintFlags(mHolder.tvText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
                else {
                    mHolder.tvText.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
                }
                if(!editable){
                    todo.setSynced(false);
                    new TodoDAO(getContext().getApplicationContext()).changeSync(todo, false);
                    new TodoItemDAO(getContext().getApplicationContext()).changeCheck(mItem);
                }
            }
        }

        /**
         * Lets a tap on a read-only row's text toggle its checkbox, which then runs
         * CheckBoxListener.
         */
        private class TextClickListener implements View.OnClickListener {

            private ViewHolder holder;

            public TextClickListener(ViewHolder holder) {
                this.holder = holder;
            }

            @Override
            public void onClick(View view) {
                holder.checkBox.setChecked(!holder.checkBox.isChecked());
            }
        }

        /**
         * Cached views of one row, stored as the row's tag.
         */
        private static class ViewHolder {
            EditText tvText;
            CheckBox checkBox;
        }
    }

}
