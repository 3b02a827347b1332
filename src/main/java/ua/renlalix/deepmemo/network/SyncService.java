package ua.renlalix.deepmemo.network;

import android.content.Intent;
import android.widget.Toast;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.net.ConnectException;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.model.Note;
import ua.renlalix.deepmemo.model.Todo;
import ua.renlalix.deepmemo.model.User;
import ua.renlalix.deepmemo.model.UserCredentials;
import ua.renlalix.deepmemo.network.api.ApiHttp;
import ua.renlalix.deepmemo.ui.StatusBarLayout;
import ua.renlalix.deepmemo.ui.controller.NotificationHelper;

/**
 * Service that makes network sync calls
 * in a separate thread without blocking UI
 */
public class SyncService extends WakefulIntentService {
  
  /**
   * Built once in onCreate from the application context and reused by every command this service
   * instance handles.
   */
  private SyncHelper syncHelper; 
  private NetworkHelper networkHelper;
  private NotificationHelper mNotificationHelper;
 
  /**
   * The name given to the superclass is only the label of the worker thread that runs
   * doWakefulWork.
   */
  public SyncService() {
    super("ApiConnectionService");
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // These must exist before doWakefulWork runs, which the framework guarantees by calling
    // onCreate first; a null here would crash every command.
    syncHelper = new SyncHelper(getApplicationContext());
    networkHelper = new NetworkHelper(getApplicationContext());
    mNotificationHelper = new NotificationHelper(getApplicationContext());
  }
  
  /**
   * Runs the sync command passed in the intent
   * when a network connection is available
   */
  @Override
  protected void doWakefulWork(Intent intent) {
    // Without a connection the intent is dropped, not queued, so the caller has to send it again
    // later.
    if(networkHelper.isConnectionAvailable()) {
      // A missing extra yields -1, which matches no case, so nothing happens; commands 5 and 8 are
      // likewise ignored.
      int syncCommand = intent.getIntExtra("ua.renlalix.deepmemosyncCommand", -1);
      switch (syncCommand) {
      case 1:{
          // send all unsynced notes
          int sent = syncHelper.sendUnsyncedNotes();
          // sent is successes minus failures, not a count of uploads: with three notes where two
          // succeed and one fails it is 1, so the success notice says 1; with one success and two
          // failures it is -1, so the failure path runs; one of each gives 0 and posts nothing.
          if (sent > 0) {
              mNotificationHelper.notifyNotesUploaded(sent);
          }
          else if(sent < 0) { 
              mNotificationHelper.notifyNotesNotUploaded();
              
              // Sent after sendUnsyncedNotes has already broadcast its finish intent; the FAIL
              // flag marks this update as an error state for the status bar.
              Intent statusFail = new Intent("ua.renlalix.deepmemostatusBarUpdate");
              statusFail.putExtra(
                  StatusBarLayout.TITLE,
                  getString(R.string.notification_syncFail)
                  );
              statusFail.putExtra(
                      StatusBarLayout.TEXT,
                      getString(R.string.notification_syncFailDescription)
                      );
              statusFail.putExtra(StatusBarLayout.FAIL, true);
              sendBroadcast(statusFail);
          }
      }
      break;
      
      case 2: {
        // send a single note
        Intent statusBarUpdate = new Intent("ua.renlalix.deepmemostatusBarUpdate");
        statusBarUpdate.putExtra(
            StatusBarLayout.TITLE,
            getString(R.string.synchronizing));
        // Shows 0 of 1 before the upload because a single note is sent with no per-note progress
        // from SyncHelper.
        statusBarUpdate.putExtra(
            StatusBarLayout.TEXT, 
            String.format(getString(R.string.synced_of), 0, 1));
        sendBroadcast(statusBarUpdate);
        
        // The note is rebuilt from the parcel, so changes that sendNote makes to it, such as its
        // synced flag and attachments, stay with this copy and the database.
        Note note = intent.getParcelableExtra(Note.class.getName());
        // False only for a null note or an exception escaping sendNote; it is true even when no
        // Gmail, Docs or Picasa target is enabled.
        boolean sentSuccessfully = syncHelper.sendNote(note);
        if(sentSuccessfully) {
          mNotificationHelper.notifyNoteUploaded(note);
        } else {
          mNotificationHelper.notifyNotesNotUploaded();
        }
        // Sent on both success and failure so the status bar never stays in the synchronizing
        // state.
        sendBroadcast(new Intent("ua.renlalix.deepmemostatusBarFinish"));
      }
      break;
      
      case 3: {
        syncHelper.checkGmailAccount();
      }
      break;
        
      case 4: {
        // The text is passed as is; a missing extra reaches sendFeedback as null.
        final String feedback = intent.getStringExtra("ua.renlalix.deepmemofeedback");
        ApiHttp api = new ApiHttp(getApplicationContext());
        try {
          api.sendFeedback(feedback);
        } catch (ConnectException e) {
          e.printStackTrace();
        } catch (ApiResponseException e) {
          e.printStackTrace();
        }
      }
      break;
      
      case 6: {
        // Invitations for the contacts picked in TellFriendsActivity; errors are only logged, as
        // for the feedback.
        ApiHttp api = new ApiHttp(getApplicationContext());
        try {
          api.sendTellFirends(intent.<User>getParcelableArrayListExtra("ua.renlalix.deepmemocontacts"));
        } catch (ConnectException e) {
          e.printStackTrace();
        } catch (ApiResponseException e) {
          e.printStackTrace();
        }
      }
      break;

      case 7: {
          // sync the whole todo list
          UserCredentials credentials = new UserCredentials(getApplicationContext());
          // All three checks must pass, otherwise the command does nothing and sends no broadcasts
          // at all.
          if(credentials.isGoogleTasksShare() &&
                  credentials.getGoogleTasksToken() != null &&
                  credentials.getGoogleTasksAccount() != null) {

              Intent statusBarUpdate = new Intent("ua.renlalix.deepmemostatusBarUpdateTasks");
              statusBarUpdate.putExtra(
                      StatusBarLayout.TITLE,
                      getString(R.string.synchronizing));
              statusBarUpdate.putExtra(
                      StatusBarLayout.TEXT,
                      getString(R.string.synchronizing));
              sendBroadcast(statusBarUpdate);

              // Runs synchronously on the worker thread, so the finish broadcasts below follow the
              // end of the sync.
              syncHelper.syncTodoList();

              Intent updatedBroadcastIntent = new Intent("ua.renlalix.deepmemotodoSynced");
              sendBroadcast(updatedBroadcastIntent);

              sendBroadcast(new Intent("ua.renlalix.deepmemostatusBarFinishTasks"));
              Toast.makeText(getApplicationContext(), R.string.msg_todo_synced,
                      Toast.LENGTH_LONG).show();
          }
      }
      break;

      case 9: {
          UserCredentials credentials = new UserCredentials(getApplicationContext());
          if(credentials.isGoogleTasksShare() &&
                  credentials.getGoogleTasksToken() != null &&
                  credentials.getGoogleTasksAccount() != null) {

              Todo todo = intent.getParcelableExtra(Todo.class.getName());

              Intent statusBarUpdate = new Intent("ua.renlalix.deepmemostatusBarUpdateTasks");
              statusBarUpdate.putExtra(
                      StatusBarLayout.TITLE,
                      getString(R.string.synchronizing));
              statusBarUpdate.putExtra(
                      StatusBarLayout.TEXT,
                      getString(R.string.synchronizing));
              sendBroadcast(statusBarUpdate);

              syncHelper.syncTodo(todo);

              Intent updatedBroadcastIntent = new Intent("ua.renlalix.deepmemotodoSynced");
              sendBroadcast(updatedBroadcastIntent);

              sendBroadcast(new Intent("ua.renlalix.deepmemostatusBarFinishTasks"));
          }
      }
      break;

      case 10: {
          // delete a todo
          UserCredentials credentials = new UserCredentials(getApplicationContext());
          if(credentials.isGoogleTasksShare() &&
                  credentials.getGoogleTasksToken() != null &&
                  credentials.getGoogleTasksAccount() != null) {

              // The deletion is forwarded to Google Tasks through SyncHelper.syncTodoDelete, with
              // the same start, changed and finish broadcasts as an update.
              Todo todo = intent.getParcelableExtra(Todo.class.getName());

              Intent statusBarUpdate = new Intent("ua.renlalix.deepmemostatusBarUpdateTasks");
              statusBarUpdate.putExtra(
                      StatusBarLayout.TITLE,
                      getString(R.string.synchronizing));
              statusBarUpdate.putExtra(
                      StatusBarLayout.TEXT,
                      getString(R.string.synchronizing));
              sendBroadcast(statusBarUpdate);

              syncHelper.syncTodoDelete(todo);

              Intent updatedBroadcastIntent = new Intent("ua.renlalix.deepmemotodoSynced");
              sendBroadcast(updatedBroadcastIntent);

              sendBroadcast(new Intent("ua.renlalix.deepmemostatusBarFinishTasks"));
          }
      }
      break;

      case 11: {
          UserCredentials credentials = new UserCredentials(getApplicationContext());
          if(credentials.isGoogleTasksShare() &&
                  credentials.getGoogleTasksToken() != null &&
                  credentials.getGoogleTasksAccount() != null) {

              Todo todo = intent.getParcelableExtra(Todo.class.getName());

              Intent statusBarUpdate = new Intent("ua.renlalix.deepmemostatusBarUpdateTasks");
              statusBarUpdate.putExtra(
                      StatusBarLayout.TITLE,
                      getString(R.string.synchronizing));
              statusBarUpdate.putExtra(
                      StatusBarLayout.TEXT,
                      getString(R.string.synchronizing));
              sendBroadcast(statusBarUpdate);

              // Command 11 performs the same syncTodo call and broadcasts as command 9, so the two
              // differ only in which command number the sender uses.
              syncHelper.syncTodo(todo);

              Intent updatedBroadcastIntent = new Intent("ua.renlalix.deepmemotodoSynced");
              sendBroadcast(updatedBroadcastIntent);

              sendBroadcast(new Intent("ua.renlalix.deepmemostatusBarFinishTasks"));
          }
      }
      break;
      }
    }// if(connection available) 
  }// doWakefulWork
  
  
  private void publish() {
    
  }
  
}
