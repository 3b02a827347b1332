package ua.renlalix.deepmemo.network;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.api.client.http.HttpResponseException;

import java.util.List;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.dao.AttachmentDAO;
import ua.renlalix.deepmemo.dao.NoteAttachmentJoinDAO;
import ua.renlalix.deepmemo.dao.NoteDAO;
import ua.renlalix.deepmemo.model.Attachment;
import ua.renlalix.deepmemo.model.Note;
import ua.renlalix.deepmemo.model.Todo;
import ua.renlalix.deepmemo.model.UserCredentials;
import ua.renlalix.deepmemo.network.gdata.GDocs;
import ua.renlalix.deepmemo.network.gdata.GTasks;
import ua.renlalix.deepmemo.network.gdata.Gmail;
import ua.renlalix.deepmemo.network.gdata.Picasa;
import ua.renlalix.deepmemo.network.twitter.AuthListener;
import ua.renlalix.deepmemo.network.twitter.TwitterFacade;
import ua.renlalix.deepmemo.network.vk.VkApp;
import ua.renlalix.deepmemo.network.vk.VkSession;
import ua.renlalix.deepmemo.ui.StatusBarLayout;

/**
 * Helps wrapping all network connection logic
 * for easier use 
 */
public class SyncHelper {

  private Context context;
  // Google Services
  private Gmail gmail;
  private GDocs gdocs;
  private Picasa picasa;
  private GTasks gtasks;
  

  /**
   * All four Google clients are created once here and share this context, which later calls also
   * use for DAOs, credentials and broadcasts.
   */
  public SyncHelper(Context context) {
    this.context = context;
    this.gmail = new Gmail(context);
    this.gdocs = new GDocs(context);
    this.picasa = new Picasa(context);
    this.gtasks = new GTasks(context);
  }
  
  /**
   * Checks the Gmail account and password stored in
   * the user credentials; the account is used for
   * sending notes to the user's mailbox
   * @return result of the account check
   */
  public boolean checkGmailAccount() {
    UserCredentials credentials = new UserCredentials(context);
    return gmail.checkAccount(
        credentials.getGmailAccount(),
        credentials.getGmailPassword()
        );
  }

  /**
   * Sends all locally saved but not synced 
   * notes to the user's accounts
   *   
   * @return number of successfully sent notes minus
   *         the number of notes that failed to send
   */
  public int sendUnsyncedNotes() {
    NoteDAO dao = new NoteDAO(context);
    List<Note> notes = dao.fetchAllUnsynced();
    // This is a net count, so a failure takes one away. For example, 3 sent and 1 failed returns
    // 2. A result of 0 can mean an empty list or as many failures as successes.
    int sent = 0;
    // When the DAO returns null nothing is broadcast, not even the finish intent, and the result
    // is 0.
    if(notes != null) {
      // process sending
      for (Note note : notes) {
        Intent statusBarUpdate = new Intent("ua.renlalix.deepmemostatusBarUpdate");
        statusBarUpdate.putExtra(
            StatusBarLayout.TITLE,
            context.getString(R.string.synchronizing));
        // The progress text uses the running net count. After two successes and one failure it
        // reads "1 of N".
        statusBarUpdate.putExtra(
            StatusBarLayout.TEXT, 
            String.format(context.getString(R.string.synced_of),
                sent, notes.size()));
        context.sendBroadcast(statusBarUpdate);

        boolean success = sendNote(note);        
        // update 
        if(success) {
          sent++;
        } else {
          sent--;
        }
        statusBarUpdate.putExtra(
            StatusBarLayout.TEXT,
            String.format(context.getString(R.string.synced_of),
                sent, notes.size()));
        context.sendBroadcast(statusBarUpdate);
      }
      // The finish broadcast goes out whenever the list is non-null, even an empty one.
      context.sendBroadcast(new Intent("ua.renlalix.deepmemostatusBarFinish"));
    }
    return sent;
  }
  
  /**
   * Sends single note to the user's accounts and,
   * for public notes, to the enabled social networks
   * @param note note to send
   * @return TRUE on success, FALSE on any error
   */
  public boolean sendNote(Note note) {
    try {
    // A null note returns false and nothing is touched.
    if (note != null) {
      // We need this attachments
      List<Attachment> attachments = note.getAttachments();
      // Stored attachments are loaded only when the note carries none. They are set back on the
      // note so the Gmail, Docs and Picasa senders see them.
      if(attachments == null || attachments.size() == 0)
      {
        NoteAttachmentJoinDAO attachmentJoinDAO = new NoteAttachmentJoinDAO(context);
        attachments = attachmentJoinDAO.fetchAttachments(note);
        note.setAttachments(attachments);
      }
      
      // processing sync 
      boolean synced = false;
      UserCredentials credentials = new UserCredentials(context);
      // The Gmail send has no local catch. An exception here skips every later step, including the
      // save, and the outer catch returns false.
      if(credentials.hasGmailAccount()) {
        gmail.sendNote(note);
        synced = true;
      }

      // Docs and Picasa errors are caught locally. They only leave synced false unless another
      // service already succeeded.
      if(credentials.isGoogleDocsShare()) {
        try {
          gdocs.saveNote(note);
          synced = true;
          // synced is set before the statistics call, so a failure there still counts the note as
          // synced.
          gdocs.updateStatistics(note);
        } catch (Exception e) {
          printGDataError(e);
          e.printStackTrace();
        }
      }

      if(credentials.isPicasaShare() && note.hasImage()) {
        try {
          picasa.saveNoteImages(note);
          synced = true;
        } catch (Exception e) {
          printGDataError(e);
          e.printStackTrace();
        }
      }
      
      if(attachments != null && attachments.size() > 0)
      {
        // TODO add here methods to update attachments 
        AttachmentDAO attachmentDAO = new AttachmentDAO(context);
        for(Attachment a : attachments)
        {
            a.setServerId(1L);
           if(a.getServerId() == 0)
           {
             attachmentDAO.update(a);
           }
        }
        note.setAttachments(attachments);
        
      }
    
      // synced is true if at least one service took the note. The note is saved either way.
      note.setSynced(synced);
      new NoteDAO(context).update(note); 
      
      // Social posting runs after the save. An exception from here on returns false although the
      // note is already stored with its synced flag.
      VkSession vkSession = new VkSession(context.getApplicationContext());
      // A Vk access token alone enables wall posting. It does not depend on a share flag.
      if(note.isPublic()
          && (credentials.isFacebookShare()
              || credentials.isTwitterShare() 
              || vkSession.hasAccessToken()     // TODO: check checkbox in Settings or Not
              ))
      {
        if(credentials.isFacebookShare()) {
            FacebookUtils.getInstance(context).sendNote(note);
        }
        
        if(credentials.isTwitterShare() && note.getText() != null) {
          // post message 
          final TwitterFacade twitterFacade = new TwitterFacade(context);                
          if(twitterFacade.isAuthorized()) {
            twitterFacade.publishMessage(note.getText(), null);
          } else {
            
            // When not authorized, the message is published from the callback, and sendNote does
            // not wait for it.
            twitterFacade.authorize(new AuthListener() {
              
              @Override
              public void onAuthSucceed() {
                twitterFacade.publishMessage(note.getText(), null);
              }
              
              @Override
              public void onAuthFail(String error) {
                Toast.makeText(context.getApplicationContext(),
                    R.string.notification_login_fail, Toast.LENGTH_LONG).show(); 
              }
            });
          }
        }
        
        if(vkSession.hasAccessToken())
        {
          VkApp vkApp = new VkApp(context.getApplicationContext());
          // Find first attached picture
          String ImageURL = "";
          if(note.hasImage())
          {
            // The first attachment with a Picasa URL and a type containing "paint" or "image"
            // supplies the link. Without one the URL stays empty.
            for(Attachment att : attachments)
            {
              String type = att.getType();
              if(att.getPicasaUrl() != null && (type.contains("paint") || type.contains("image")) )
              {
                ImageURL = att.getPicasaUrl();
                break;
              }
            }
          }
          
          // The wall text is the note text, then "\n\r", then the image URL, which may be empty.
          boolean success = vkApp.postToWall( note.getText() + "\n\r" + ImageURL );
          if(!success)
          {
            Toast.makeText(context.getApplicationContext(), "Vkontakte error", Toast.LENGTH_LONG).show();
          }
        }
      }
    
      
      return true;
    } else {
      return false;
    }
  } catch (Exception e) {
    e.printStackTrace();
    return false;
  }
  }

  /**
   * Prints more information about GData exception
   * @param e exception to print
   */
  private void printGDataError(Exception e) {
    // Only HttpResponseException carries a response body. Callers print the stack trace
    // themselves.
    if(e instanceof HttpResponseException) { 
      HttpResponseException exception = (HttpResponseException) e;
      // A failure while reading the body is logged here so it does not replace the original error.
      try {
        System.err.println(
            exception.getResponse().parseAsString());
        } catch (Exception e1) {
          e1.printStackTrace();
        }
    }
  }
  
  /**
   * Sync TODO's list with Google Tasks 
   */
  public void syncTodoList() {
      // SyncService checks the Google Tasks share flag, token and account before calling these
      // three wrappers.
      gtasks.syncTodoList();
  }
  
  /**
   * Sync Todo's with Google Tasks
   * @param todo todo to sync
   */
  public void syncTodo(Todo todo) {
      gtasks.syncTodo(todo);
  }
  
  /**
   * Delete Todo on GTasks
   * @param todo todo to delete
   */
  public void syncTodoDelete(Todo todo) {
      gtasks.syncTodoDelete(todo);
  }
}
