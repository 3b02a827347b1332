/*
 * Renders one note as HTML in two forms: a styled email body and a plainer fragment for a
 * document. Both read the context and note given to the constructor. Private helpers supply the
 * escaped text, the map coordinates and address, and the header icon name taken from the first
 * attachment. The no-argument toMessageHtml() first checks the user's OCR setting and may run
 * recognition on image attachments, then hands the text to the one-argument form, which builds the
 * markup.
 */
package ua.renlalix.deepmemo.util;

import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.List;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.model.Attachment;
import ua.renlalix.deepmemo.model.Coordinates;
import ua.renlalix.deepmemo.model.Note;
import ua.renlalix.deepmemo.model.UserCredentials;
import ua.renlalix.deepmemo.network.gdata.GDocs;

public class NoteConventer {
    private Context mContext;
    private Note mNote;
    /**
     * The date and time are formatted separately: the dd.MM.yyyy date is put into the
     * note_latter_date resource pattern, and the HH:mm time is added after a single space.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public NoteConventer(Context context, Note note){
        mContext = context;
        mNote = note;
    }
    /**
     * The ocr value stays null unless the user's credentials enable OCR, and a null value drops
     * the recognized-text paragraph from the output. Turning OCR on can mean one recognition
     * request per image attachment.
     */
    public String toMessageHtml() {
        String ocr = null;
        UserCredentials credentials = new UserCredentials(mContext.getApplicationContext());
        if(credentials.isOCR()){
            ocr = getOCR();
        }
        return toMessageHtml(ocr);
    }

    /**
     * A null or empty ocr leaves out the OCR paragraph. A null or empty title falls back to
     * R.string.text_note, and a null text gives an empty paragraph. User-supplied strings (title,
     * text, OCR and address) pass through htmlText before insertion. The header alt text is the
     * icon name's first letter in upper case, so "photo" gives "P". The map link appears only when
     * getLocate() is non-empty, which needs a stored address.
     */
    public String toMessageHtml(String ocr) {
        String html =
        "<div style=\"font-family: Arial, Verdana, Tahoma, sans-serif;font-size: 12px;padding: 0 0 20px;\"><div style=\"border: 1px solid #becfe6;background: #e8eff9;border-radius: 2px;-moz-border-radius: 2px;-khtml-border-radius: 2px;-webkit-border-radius: 2px;zoom: 1;\">"+
         "<div style=\"color: #fefefe;font-size: 22px;background: #4e6e9b repeat-x;border-radius: 2px 2px 0 0;-moz-border-radius: 2px 2px 0 0;-khtml-border-radius: 2px 2px 0 0;-webkit-border-radius: 2px 2px 0 0;margin: -1px -1px 0 -1px;height: 36px;line-height: 36px;\">" +
             "<div style=\"float: left;width: 36px;height: 36px;border-right: 1px solid #ffffff;text-align: center;margin-right: 10px;\">"+
             "<img src=\"http://notes-app.example/css/images/letter/"+getHtmlImgType()+".png\" alt=\""+getHtmlImgType().substring(0, 1).toUpperCase()+"\" style=\"width: 18px;height: 18px; overflow:hidden;\" />"+
         "</div>"+

        (mNote.getTitle()!= null && mNote.getTitle().length() > 0 ? htmlText(mNote.getTitle()) :  mContext.getString(R.string.text_note)) +
         "</div>"+
         "<p style=\"font-size: 12px;color: #363636;padding: 18px 9px;margin: 0;border-bottom: 1px solid #becfe6;\">"+
         (mNote.getText()!= null?htmlText(mNote.getText()):"")
         +"</p>"+
            ((ocr!=null && ocr.length()>0)?
                    "<p style=\"font-size:12px;color:#363636;padding:18px 9px;margin:0;border-bottom:1px solid #becfe6\"><span style=\"color:#4e6e9b;font-size:12px;padding: 0 21px 0 1px;\">"
                            +mContext.getString(R.string.able_orc)+"</span><br>"
                            +htmlText(ocr)+"</p>":"")
        +"<div style=\"border-top: 1px solid #f4f7fc;height: 43px;line-height: 43px; margin-left: 7px;\">"+
         "<span style=\"color: #4e6e9b;font-size: 12px;padding: 0 21px 0 9px;\">" +
                String.format(mContext.getString(R.string.note_latter_date), dateFormat.format(mNote.getCreationTime())) + " " +timeFormat.format(mNote.getCreationTime())+ "</span>"+
                        (getLocate().length() > 0 ? "<img src=\"http://notes-app.example/css/images/letter/link.png\" alt=\"Карта\" style=\"width: 13px;height: 15px;\" />"
         +"<a href=\"http://maps.google.com/maps?q="+getLocate()+"\" target=\"_blank\" style=\"font-size: 12px;color: #4e6e9b;text-decoration: underline;\">"
         +htmlText(getLocateAddress())+"</a>":"")+
                (mNote.isPublic() ? "<img src=\"http://notes-app.example/css/images/letter/unlock.png\" alt=\""+mContext.getString(R.string.public_note)+"\" style=\"float: right;margin: 16px 9px 0 0;\" />" :
                        "<img src=\"http://notes-app.example/css/images/letter/lock.png\" alt=\""+mContext.getString(R.string.private_note)+"\" style=\"float: right;margin: 16px 9px 0 0;\" />") +
         "</div>"+
         "</div>"+
         "<div style=\"font-size: 16px;color: #363636;margin-top: 20px;height: 40px;line-height: 40px;padding: 0 2px;\">"+

        "<a href=\"https://addons.mozilla.org/en-US/firefox/addon/ADDON_ID/\" style=\"display: block;float: right;overflow: hidden; zoom: 1;line-height: 19px;color: #476794;font-size: 12px;text-decoration: underline;margin-left: 75px;width: 110px;\">" +
            "<img src=\"http://notes-app.example/css/images/letter/firefox.png\" alt=\"Firefox\" style=\"float: left;margin-right: 9px;border: 0;width: 35px;height: 35px;\" />"
            +mContext.getString(R.string.install_for)+" Firefox"
        +"</a>"+

        "<a href=\"https://chrome.google.com/webstore/detail/EXTENSION_ID\" style=\"display: block;float: right;overflow: hidden; zoom: 1;line-height: 19px;color: #476794;font-size: 12px;text-decoration: underline;margin-left: 75px;width: 120px;\">" +
            "<img src=\"http://notes-app.example/css/images/letter/chrome.png\" alt=\"Chrome\" style=\"float: left;margin-right: 9px;border: 0;width: 35px;height: 35px;\" />"
            +mContext.getString(R.string.install_for)+" Chrome"
        +"</a>"+

        "<a href=\"https://market.android.com/details?id=APP_ID\" style=\"display: block;float: right;overflow: hidden; zoom: 1;line-height: 19px;color: #476794;font-size: 12px;text-decoration: underline;width: 115px;\">" +
            "<img src=\"http://notes-app.example/css/images/letter/android.png\" alt=\"Android\" style=\"float: left;margin-right: 9px;border: 0;width: 32px;height: 36px;\" />"
            +mContext.getString(R.string.install_for)+" Android"
        +"</a>"+

        mContext.getString(R.string.also_you_can_install)+

        "<div style=\"clear: both;\"></div>"+
         "</div>"+
    "</div>";
        return html;
    }

    /**
     * Returns the builder rather than a String, so more markup can still be appended after the
     * closing attachments heading. The title here comes from getTitleStr() instead of the
     * getTitle() fallback used in the email body.
     */
    public StringBuilder toGoogleDocBuiler(){
        StringBuilder htmlBuilder = new StringBuilder();
        htmlBuilder.append("<h3>"+htmlText(mNote.getTitleStr())+"</h3>");

        // The note text is wrapped in literal quotation marks, and a null text becomes an empty
        // quoted paragraph.
        htmlBuilder.append("<p>\""+ (mNote.getText()!= null? htmlText(mNote.getText()):"")+"\"</p></br>");

        htmlBuilder.append("<p>" +
           String.format(mContext.getString(R.string.note_latter_date), dateFormat.format(mNote.getCreationTime())) + " " +timeFormat.format(mNote.getCreationTime())+ "&nbsp;&nbsp;");

        // Same rule as the email body: the map link needs a non-empty address.
        if (getLocate().length() > 0){
           htmlBuilder.append("<a href=\"http://maps.google.com/maps?q="+getLocate()+"\" target=\"_blank\" style=\"font-size: 12px;color: #4e6e9b;text-decoration: underline;\">"
           +htmlText(getLocateAddress())+"</a>");
        }
        htmlBuilder.append("</p>");
        // The note's visibility is written as plain text from resources, with no lock icon.
        htmlBuilder.append("<p>" + (mNote.isPublic() ? mContext.getString(R.string.public_note) : mContext.getString(R.string.private_note))+"</p>");

        List<Attachment> attachments = mNote.getAttachments();
        // Only the heading is written, and only when at least one attachment exists. No attachment
        // entries are added here.
        if(attachments != null && !attachments.isEmpty())
            htmlBuilder.append("</br><p>" + mContext.getString(R.string.attachments) + ":</p>");

        return htmlBuilder;
    }

    // Returns the first non-empty OCR text recognized from an image attachment
    private String getOCR(){
        // Stays null when there are no attachments or none is an image. If every image yields
        // empty text, the last request's result is returned.
        String result = null;
        List<Attachment> attachments = mNote.getAttachments();

        if(attachments != null && attachments.size() >0){
            for(Attachment attachment : attachments){
                // The type is matched by substring, so any type string containing "image"
                // qualifies.
                if(attachment.getType().contains("image")){
                    // A fresh GDocs is created for each image tried. The loop stops at the first
                    // non-empty recognition result.
                    GDocs gDocs = new GDocs(mContext);
                    result = gDocs.getOCR(attachment);
                    if(result!= null && result.length() >0) break;
                }
            }
        }

        return result;
    }

    /**
     * Never returns null, so htmlText always gets a string here. It returns "" when the
     * coordinates or their address are missing or empty.
     */
    private String getLocateAddress(){
       String result = "";
       Coordinates coordinates = mNote.getCoordinates();
       if(coordinates != null && coordinates.getAddress()!= null && coordinates.getAddress().length() >0){
           result = coordinates.getAddress();
       }
       return result;
    }

    /**
     * Uses the same address test as getLocateAddress(), so a note with coordinates but no address
     * gets no map link in either output.
     */
    private  String getLocate(){
        String result = "";
        Coordinates coordinates = mNote.getCoordinates();
        if(coordinates != null && coordinates.getAddress()!= null && coordinates.getAddress().length() >0){
            // Any comma in the rendered numbers becomes a dot, so the only comma is the one
            // separating latitude from longitude. For example, 50.45 and 30.52 give "50.45,30.52"
            // for the q parameter.
            result = String.valueOf(coordinates.getLatitude()).replace(",", ".") +","+ String.valueOf(coordinates.getLongtitude()).replace(",", ".");
        }
        return result;
    }

    /**
     * Null passes through as null. Other text is escaped by TextUtils.htmlEncode, so characters
     * such as < and & become entities.
     */
    private static String htmlText(String text){
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    // Icon name for the note header, chosen by the type of the first attachment
    private String getHtmlImgType(){
        // "text" is kept when there are no attachments or the first one matches no known type. The
        // result names a PNG under the letter images path.
        String result = "text";
        List<Attachment> attachments = mNote.getAttachments();
        if(attachments != null && attachments.size() >0){
            Attachment attachment = attachments.get(0);
            // The checks run in order (audio, image, paint, video), each by substring, and the
            // first match wins.
            if(attachment.getType().contains("audio")){
                result = "audio";
            }
            else if(attachment.getType().contains("image")){
                result = "photo";
            }
            else if(attachment.getType().contains("paint")){
                result = "pen";
            }
            else if(attachment.getType().contains("video")){
                result = "video";
            }
        }
        return result;
    }

}
