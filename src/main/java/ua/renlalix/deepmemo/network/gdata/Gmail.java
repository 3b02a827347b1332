package ua.renlalix.deepmemo.network.gdata;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.model.Attachment;
import ua.renlalix.deepmemo.model.Note;
import ua.renlalix.deepmemo.model.UserCredentials;
import ua.renlalix.deepmemo.util.NoteConventer;

/**
 * The user's Gmail box: the account is checked with an IMAP login and notes are mailed to the
 * same address over SMTP, both over SSL with the stored password.
 */
public class Gmail {

    private static final String IMAP_HOST = "imap.gmail.com";
    private static final int IMAP_PORT = 993;
    private static final String SMTP_HOST = "smtp.gmail.com";
    private static final int SMTP_PORT = 465;

    private Context mContext;

    public Gmail(Context context) {
        mContext = context;
    }

    /**
     * True when an IMAPS login with these credentials succeeds. Missing credentials, a rejected
     * login or a connection failure give false.
     */
    public boolean checkAccount(String user, String password) {
        if (user == null || password == null) {
            return false;
        }
        try {
            Store store = Session.getInstance(new Properties()).getStore("imaps");
            store.connect(IMAP_HOST, IMAP_PORT, user, password);
            store.close();
            return true;
        } catch (MessagingException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Mails the note to the stored Gmail address: the HTML letter first, then each attachment
     * whose file still exists. The subject is the note title, or the default note title.
     */
    public void sendNote(Note note) throws MessagingException, IOException {
        UserCredentials credentials = new UserCredentials(mContext.getApplicationContext());
        String account = credentials.getGmailAccount();

        Properties props = new Properties();
        props.put("mail.smtps.auth", "true");
        Session session = Session.getInstance(props);

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(account));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(account));
        String title = note.getTitle();
        if (title == null || title.length() == 0) {
            title = mContext.getString(R.string.text_note);
        }
        message.setSubject(title, "UTF-8");
        message.setSentDate(new Date());

        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart html = new MimeBodyPart();
        html.setText(new NoteConventer(mContext, note).toMessageHtml(), "UTF-8", "html");
        multipart.addBodyPart(html);

        List<Attachment> attachments = note.getAttachments();
        if (attachments != null) {
            for (Attachment attachment : attachments) {
                File file = new File(attachment.getFilePath());
                if (file.exists()) {
                    MimeBodyPart part = new MimeBodyPart();
                    part.attachFile(file);
                    multipart.addBodyPart(part);
                }
            }
        }
        message.setContent(multipart);

        Transport transport = session.getTransport("smtps");
        try {
            transport.connect(SMTP_HOST, SMTP_PORT, account, credentials.getGmailPassword());
            transport.sendMessage(message, message.getAllRecipients());
        } finally {
            transport.close();
        }
    }
}
