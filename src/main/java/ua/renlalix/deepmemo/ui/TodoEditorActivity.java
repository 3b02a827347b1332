package ua.renlalix.deepmemo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.api.client.util.DateTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.dao.TodoDAO;
import ua.renlalix.deepmemo.model.Todo;

public class TodoEditorActivity extends Activity {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    private Todo mTodo;
    private TodoList mTodoList;
    private EditText mEtTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mTodo = savedInstanceState.getParcelable(Todo.class.getName());
        }
        else {
            mTodo = getIntent().getParcelableExtra(Todo.class.getName());
            if (mTodo == null) {
                mTodo = new Todo();
            }
            else {
                mTodo = new TodoDAO(getApplicationContext()).fetchByIdWithItems(mTodo.getId());
            }
        }

        setContentView(R.layout.todo_editor_activity);
        mTodoList = new TodoList(this, mTodo, true);
        ((LinearLayout) findViewById(R.id.list_container)).addView(mTodoList);
        mEtTitle = (EditText) findViewById(R.id.toolbarTitle);
        mEtTitle.setText(mTodo.getName());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(Todo.class.getName(), mTodo);
    }

    @Override
    public void finish() {
        mTodo = mTodoList.getTodo();
        if (mTodo.getId() > 0l || mTodo.getId() == 0l && mTodo.getItems().size() > 0) {
            saveTodo();
        }
        super.finish();
    }

    private void saveTodo() {
        String title = mEtTitle.getText().toString();
        if (title.length() == 0) {
            title = getString(R.string.newNote_todoNote) + " " + dateFormat.format(new Date());
        }
        mTodo.setName(title);
        mTodo.setSynced(false);

        Calendar calendar = Calendar.getInstance();
        // Milliseconds are zeroed, so the stored last-update time is a whole second.
        calendar.set(Calendar.MILLISECOND, 0);
        mTodo.setLastUpdate(new DateTime(false, calendar.getTimeInMillis(), 0).getValue());

        TodoDAO dao = new TodoDAO(getApplicationContext());
        Intent intent = new Intent();


        // Update or insert depends on the id; "new" tells the caller which one happened.
        if (mTodo.getId() > 0l) {
            dao.update(mTodo, true);
            intent.putExtra("new", false);
        }
        else {
            intent.putExtra("new", true);
            dao.insert(mTodo, true);
        }
        intent.putExtra(Todo.class.getName(), mTodo);
        // The result is set here, before super.finish, so the caller receives it.
        setResult(Activity.RESULT_OK,intent);
    }
}
