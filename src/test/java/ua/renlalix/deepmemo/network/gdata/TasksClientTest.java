package ua.renlalix.deepmemo.network.gdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;

import org.junit.Test;

import ua.renlalix.deepmemo.model.TodoItem;

public class TasksClientTest {

    @Test
    public void taskTakesItemTextAndCheckMark() {
        TodoItem item = new TodoItem();
        item.setText("milk");
        // Starting from a completed task shows that an unchecked item reopens it: the status goes
        // back to needsAction and the completion time is cleared, not kept.
        Task completed = new Task().setStatus("completed").setCompleted(new DateTime(1330596000000L));

        Task reopened = TasksClient.toTask(completed, item);
        assertEquals("milk", reopened.getTitle());
        assertEquals("needsAction", reopened.getStatus());
        assertNull(reopened.getCompleted());

        item.setChecked(true);
        // A checked item marks even a blank Task as completed.
        assertEquals("completed", TasksClient.toTask(new Task(), item).getStatus());
    }
}
