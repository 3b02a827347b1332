package ua.renlalix.deepmemo.network.gdata;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpMethod;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.http.json.JsonHttpParser;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;
import com.google.api.services.tasks.model.Tasks;

import java.io.IOException;

import ua.renlalix.deepmemo.model.Todo;
import ua.renlalix.deepmemo.model.TodoItem;

/**
 * Client for the Google Tasks v1 JSON API. A todo list is a task list and its items are tasks.
 * The OAuth token goes in the same Authorization header the GData clients send.
 */
public class TasksClient extends GDataClient {

    private static final String SERVICE = "Manage your tasks";

    private static final String BASE_URL = "https://www.googleapis.com/tasks/v1";

    public static final String STATUS_COMPLETED = "completed";
    public static final String STATUS_NEEDS_ACTION = "needsAction";

    private static final JsonFactory JSON_FACTORY = new JacksonFactory();

    public TasksClient(String oauthToken) {
        super(null, SERVICE);
        setOauthToken(oauthToken);
    }

    private HttpResponse execute(HttpMethod method, String url, Object data) throws IOException {
        HttpContent content = data != null ? new JsonHttpContent(JSON_FACTORY, data) : null;
        HttpRequest req = getTransport().createRequestFactory().buildRequest(method,
                new GenericUrl(url), content);
        addDefaultHeders(req);
        req.addParser(new JsonHttpParser(JSON_FACTORY));
        return req.execute();
    }

    private static String listUrl(TaskList taskList) {
        return BASE_URL + "/users/@me/lists/" + taskList.getId();
    }

    private static String tasksUrl(TaskList taskList) {
        return BASE_URL + "/lists/" + taskList.getId() + "/tasks";
    }

    /**
     * True when the service rejects the token with 401. Any other answer or failure gives false.
     */
    public boolean test401() {
        try {
            execute(HttpMethod.GET, BASE_URL + "/users/@me/lists?maxResults=1", null).ignore();
        } catch (HttpResponseException e) {
            return e.getResponse().getStatusCode() == 401;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public TaskLists getTaskLists() throws IOException {
        return execute(HttpMethod.GET, BASE_URL + "/users/@me/lists", null).parseAs(TaskLists.class);
    }

    /**
     * Returns null when the service has no list with this id (404).
     */
    public TaskList getTaskListById(String id) throws IOException {
        try {
            return execute(HttpMethod.GET, BASE_URL + "/users/@me/lists/" + id, null).parseAs(TaskList.class);
        } catch (HttpResponseException e) {
            if (e.getResponse().getStatusCode() == 404) {
                return null;
            }
            throw e;
        }
    }

    /**
     * Creates a remote list named like the todo, then one task per item. The remote ids are set on
     * the same todo and items, which are returned for storing.
     */
    public Todo createTaskList(Todo todo) throws IOException {
        TaskList taskList = new TaskList();
        taskList.setTitle(todo.getName());
        taskList = execute(HttpMethod.POST, BASE_URL + "/users/@me/lists", taskList).parseAs(TaskList.class);
        todo.setGtaskId(taskList.getId());
        for (TodoItem item : todo.getItems()) {
            item.setGitemId(createTask(taskList, item).getId());
        }
        return todo;
    }

    public TaskList updateTaskList(TaskList taskList, Todo todo) throws IOException {
        taskList.setTitle(todo.getName());
        return execute(HttpMethod.PUT, listUrl(taskList), taskList).parseAs(TaskList.class);
    }

    public void deleteTaskList(TaskList taskList) throws IOException {
        execute(HttpMethod.DELETE, listUrl(taskList), null).ignore();
    }

    /**
     * Never null; getItems() is null when the list has no tasks.
     */
    public Tasks getTasks(TaskList taskList) throws IOException {
        return execute(HttpMethod.GET, tasksUrl(taskList), null).parseAs(Tasks.class);
    }

    public Task createTask(TaskList taskList, TodoItem item) throws IOException {
        return execute(HttpMethod.POST, tasksUrl(taskList), toTask(new Task(), item)).parseAs(Task.class);
    }

    public Task updateTask(TaskList taskList, Task task, TodoItem item) throws IOException {
        return execute(HttpMethod.PUT, tasksUrl(taskList) + "/" + task.getId(), toTask(task, item))
                .parseAs(Task.class);
    }

    public void deleteTask(TaskList taskList, Task task) throws IOException {
        execute(HttpMethod.DELETE, tasksUrl(taskList) + "/" + task.getId(), null).ignore();
    }

    /**
     * Copies the item onto the task: its text is the title and its check mark the status. An
     * unchecked item drops the completion date, so the service reopens the task.
     */
    static Task toTask(Task task, TodoItem item) {
        task.setTitle(item.getText());
        if (item.isChecked()) {
            task.setStatus(STATUS_COMPLETED);
        } else {
            task.setStatus(STATUS_NEEDS_ACTION);
            task.setCompleted(null);
        }
        return task;
    }
}
