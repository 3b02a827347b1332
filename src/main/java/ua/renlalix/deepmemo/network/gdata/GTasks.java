package ua.renlalix.deepmemo.network.gdata;

import android.content.Context;

import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;
import com.google.api.services.tasks.model.Tasks;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import ua.renlalix.deepmemo.dao.TodoDAO;
import ua.renlalix.deepmemo.dao.TodoItemDAO;
import ua.renlalix.deepmemo.model.Todo;
import ua.renlalix.deepmemo.model.TodoItem;
import ua.renlalix.deepmemo.model.UserCredentials;

public class GTasks {

    private Context mContext;

    public GTasks(Context context) {
        mContext = context;
    }

    /**
     * Full two-way pass. The first loop handles each local list; the second inserts remote lists
     * that no local list claims. When the local fetch returns null, every remote list is imported
     * instead.
     */
    public void syncTodoList() {
                try {
                    UserCredentials credentials = new UserCredentials(mContext.getApplicationContext());
                    TasksClient gclient = new TasksClient(credentials.getGoogleTasksToken());
                    TodoDAO tdao = new TodoDAO(mContext.getApplicationContext());


                    List<Todo> todoList = tdao.fetchAllWithItems();
                    TaskLists gtasks = gclient.getTaskLists();
                    if (todoList != null) {
                        for (Todo todo : todoList) {
                            boolean existTaskList = false;
                            if (gtasks != null) {
                                TaskList gtask = null;
                                // Pairing is by remote id only. A local list whose stored id
                                // matches no remote list gets a new remote list created for it.
                                for (TaskList taskList : gtasks.getItems()) {
                                    if (taskList.getId().equals(todo.getGtaskId())) {
                                        existTaskList = true;
                                        gtask = taskList;
                                        break;
                                    }
                                }
                                if (!existTaskList) {
                                    tdao.update(gclient.createTaskList(todo), true);
                                } else {
                                    Tasks tasks = gclient.getTasks(gtask);
                                    long updated = getLastUpdateByTasks(tasks);
                                    // Ties go to the remote side. For example, local 1000 ms
                                    // against a latest task time of 900 uploads, while 900 against
                                    // 900 downloads.
                                    if (todo.getLastUpdate() > updated) {
                                        gclient.updateTaskList(gtask, todo);
                                        uploadTasks(gclient, todo, tasks, gtask);
                                    } else {
                                        todo.setName(gtask.getTitle());
                                        todo.setLastUpdate(updated);
                                        downloadTasks(gclient, todo, tasks, gtask);
                                        tdao.update(todo, true);
                                    }
                                }
                            } else {
                                tdao.update(gclient.createTaskList(todo), true);
                            }
                        }
                        if (gtasks != null) {
                            for (TaskList taskList : gtasks.getItems()) {
                                Todo localTodo = null;
                                for (Todo todo : todoList) {
                                    if (todo.getGtaskId().equals(taskList.getId())) {
                                        localTodo = todo;
                                        break;
                                    }
                                }
                                if (localTodo == null) {
                                    localTodo = new Todo();
                                    localTodo.setName(taskList.getTitle());
                                    localTodo.setGtaskId(taskList.getId());
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.set(Calendar.MILLISECOND, 0);
                                    DateTime dateTime = new DateTime(false, calendar.getTimeInMillis(), 0);
                                    localTodo.setLastUpdate(dateTime.getValue());
                                    tdao.insert(localTodo);
                                    Tasks tasks = gclient.getTasks(taskList);
                                    downloadTasks(gclient, localTodo, tasks, taskList);
                                    tdao.update(localTodo, true);
                                }
                            }
                        }

                    }
                    else {
                        for (TaskList taskList : gtasks.getItems()) {
                            Todo todo = new Todo();
                            todo.setGtaskId(taskList.getId());
                            todo.setName(taskList.getTitle());
                            Tasks tasks = gclient.getTasks(taskList);
                            long updated = getLastUpdateByTasks(tasks);
                            // Unlike the import in the second loop, this branch stamps the list
                            // with its latest task time rather than the current time.
                            todo.setLastUpdate(updated);
                            downloadTasks(gclient, todo, tasks, taskList);
                            tdao.insert(todo, true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

    }

    public void syncTodo(Todo todo) {
        try {
            UserCredentials credentials = new UserCredentials(mContext.getApplicationContext());
            TasksClient gclient = new TasksClient(credentials.getGoogleTasksToken());
            TodoDAO tdao = new TodoDAO(mContext.getApplicationContext());

            Todo ctodo = tdao.fetchByIdWithItems(todo.getId());

            if (ctodo.getGtaskId() != null) {
                TaskList taskList = gclient.getTaskListById(ctodo.getGtaskId());
                if (taskList != null) {
                    Tasks tasks = gclient.getTasks(taskList);
                    long updated = getLastUpdateByTasks(tasks);
                    if (ctodo.getLastUpdate() > updated) {
                        gclient.updateTaskList(taskList, ctodo);
                        uploadTasks(gclient, ctodo, tasks, taskList);
                    } else {
                        ctodo.setName(taskList.getTitle());
                        ctodo.setLastUpdate(updated);
                        downloadTasks(gclient, ctodo, tasks, taskList);
                        tdao.update(ctodo, true);
                    }
                } else {
                    tdao.update(gclient.createTaskList(ctodo), true);
                }
            } else {
                tdao.update(gclient.createTaskList(ctodo), true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the remote list; the local record is not touched here.
     */
    public void syncTodoDelete(Todo todo) {
        try {
            UserCredentials credentials = new UserCredentials(mContext.getApplicationContext());
            TasksClient gclient = new TasksClient(credentials.getGoogleTasksToken());
            TodoDAO tdao = new TodoDAO(mContext.getApplicationContext());

            if (todo.getGtaskId() != null) {
                TaskList taskList = gclient.getTaskListById(todo.getGtaskId());
                if (taskList != null) {
                    gclient.deleteTaskList(taskList);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the local items follow the remote tasks. An item and a task pair when the remote id
     * matches or the title equals the item text. Local items with no partner are deleted from
     * storage. Paired items take the task's title, id and completion. Unpaired tasks become new
     * items appended to the list, which the caller stores with the list.
     */
    private void downloadTasks(TasksClient gclient, Todo todo, Tasks tasks, TaskList taskList) throws IOException {


        TodoItemDAO itemDAO = new TodoItemDAO(mContext.getApplicationContext());


        //check exist
        for (TodoItem ti : todo.getItems()) {
            Task ptask = null;
            if (tasks != null && tasks.getItems() != null) {
                for (Task task : tasks.getItems()) {
                    // Matching by title as well as by id lets a local item that has no remote id
                    // yet pair with a task of the same text.
                    if (task.getId().equals(ti.getGitemId()) || task.getTitle().equals(ti.getText())) {
                        ptask = task;
                        break;
                    }
                }
            }
            if (ptask == null) {
                itemDAO.delete(ti);
            }
        }

        if (tasks != null && tasks.getItems() != null) {
            for (Task task : tasks.getItems()) {
                TodoItem pairedItem = null;
                for (TodoItem todoItem : todo.getItems()) {
                    if (task.getId().equals(todoItem.getGitemId()) || task.getTitle().equals(todoItem.getText())) {
                        pairedItem = todoItem;
                        break;
                    }
                }
                if (pairedItem != null) {
                    pairedItem.setText(task.getTitle());
                    pairedItem.setGitemId(task.getId());
                    // An item counts as checked only when the task status equals "completed"
                    // exactly.
                    pairedItem.setChecked(task.getStatus().equals("completed"));
                    itemDAO.update(pairedItem);
                } else {
                    pairedItem = new TodoItem();
                    pairedItem.setText(task.getTitle());
                    pairedItem.setGitemId(task.getId());
                    pairedItem.setChecked(task.getStatus().equals("completed"));
                    pairedItem.setTodoId(todo.getId());
                    todo.getItems().add(pairedItem);
                }
            }
        }

    }


    /**
     * Pushes local items to the remote list: remote tasks with no local partner are deleted,
     * paired tasks are updated only when their title or completion differs, and unpaired items are
     * created remotely. The list title itself is updated by the caller.
     */
    private void uploadTasks(TasksClient gclient, Todo todo, Tasks tasks, TaskList taskList) throws IOException {


        TodoItemDAO itemDAO = new TodoItemDAO(mContext.getApplicationContext());


        if (tasks != null && tasks.getItems() != null) {
            for (Task task : tasks.getItems()) {
                TodoItem pairedItem = null;
                for (TodoItem todoItem : todo.getItems()) {
                    if (task.getId().equals(todoItem.getGitemId()) || task.getTitle().equals(todoItem.getText())) {
                        pairedItem = todoItem;
                        break;
                    }
                }
                //удалили
                if (pairedItem == null) {
                    gclient.deleteTask(taskList, task);
                }
            }
        }

        //добавили новые
        for (TodoItem ti : todo.getItems()) {
            Task ptask = null;
            if (tasks != null && tasks.getItems() != null) {
                for (Task task : tasks.getItems()) {
                    if (task.getId().equals(ti.getGitemId()) || task.getTitle().equals(ti.getText())) {
                        ptask = task;
                        break;
                    }
                }
            }
            if (ptask != null) {
                // Completion is compared by whether the status contains "completed", so an
                // unchanged item makes no remote call.
                if (!ptask.getTitle().equals(ti.getText()) || ptask.getStatus().contains("completed") != ti.isChecked()) {
                    gclient.updateTask(taskList, ptask, ti);
                }
            } else {
                ptask = gclient.createTask(taskList, ti);
                // The new remote id is stored locally so the next sync pairs this item by id even
                // if its text later changes.
                ti.setGitemId(ptask.getId());
                itemDAO.update(ti);
            }
        }


    }

    /**
     * Returns the latest task update time in milliseconds, or 0 when there are no tasks. For
     * example, tasks updated at 100 and 250 give 250. A result of 0 means any local list with a
     * positive lastUpdate is uploaded.
     */
    private long getLastUpdateByTasks(Tasks tasks) {
        long updated = 0;
        if (tasks.getItems() != null) {
            for (Task task : tasks.getItems()) {
                long updt = task.getUpdated().getValue();
                if (updt > updated) {
                    updated = updt;
                }
            }
        }
        return updated;
    }


}
