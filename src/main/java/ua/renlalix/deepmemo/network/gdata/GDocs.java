/*
 * Sends notes, attachments and usage counts to Google Docs and Spreadsheets. It uses a DocsClient
 * and a SpreadsheetsClient, each built on first use and authorized with the stored Google Docs
 * token. saveNote converts a note to HTML and uploads each existing attachment into a type-named
 * subfolder of a "deepmemo" folder, linking each upload in the HTML. It then creates the note
 * document in the notes subfolder. getOCR uploads an image for OCR conversion, reads the text back
 * and deletes the temporary document. updateStatistics opens or creates a statistics spreadsheet,
 * finds or appends today's date row and increments per-kind counter cells in that row.
 */
package ua.renlalix.deepmemo.network.gdata;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpResponseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.model.Attachment;
import ua.renlalix.deepmemo.model.Note;
import ua.renlalix.deepmemo.model.UserCredentials;
import ua.renlalix.deepmemo.network.gdata.model.Cell;
import ua.renlalix.deepmemo.network.gdata.model.CellEntry;
import ua.renlalix.deepmemo.network.gdata.model.CellsFeed;
import ua.renlalix.deepmemo.network.gdata.model.DocumentEntry;
import ua.renlalix.deepmemo.network.gdata.model.FolderEntry;
import ua.renlalix.deepmemo.network.gdata.model.SpreadsheetEntry;
import ua.renlalix.deepmemo.network.gdata.model.WorksheetEntry;
import ua.renlalix.deepmemo.network.gdata.model.WorksheetsFeed;
import ua.renlalix.deepmemo.util.NoteConventer;

public class GDocs {

    /**
     * Column indices in the statistics worksheet, 1-based as cells report them: the date goes in
     * column 1, then one counter column per content kind.
     */
    private static final int STATISTICS_DATE_COL = 1;
    private static final int STATISTICS_TEXT_COL = 2;
    private static final int STATISTICS_IMAGE_COL = 3;
    private static final int STATISTICS_VIDEO_COL = 4;
    private static final int STATISTICS_AUDIO_COL = 5;
    private static final int STATISTICS_DRAWING_COL = 6;

    private static final String STATISTICS_FILE = "statistics.ods";

    private static final String FOLDER = "deepmemo";
    private static final String FOLDER_NOTES = "notes";
    private static final String FOLDER_DRAWING = "drawing";
    private static final String FOLDER_IMAGE = "image";
    private static final String FOLDER_VIDEO = "video";
    private static final String FOLDER_AUDIO = "audio";
    private static final String FOLDER_FILE = "file";

    private static final String APP_NAME = "deepmemo";

    /**
     * Day, month and four-digit year separated by dots, so every note saved on the same day
     * produces the same string and therefore lands in the same row.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    private Context mContext;

    private DocsClient docsClient;
    private SpreadsheetsClient spreadsheetsClient;

    public GDocs(Context context) {
        mContext = context;
    }

    /**
     * Built once per GDocs instance on first use. The token is read only at that moment, so later
     * calls on this instance reuse the same client.
     */
    private DocsClient getDocsClient() throws IOException {
        if (docsClient == null) {
            UserCredentials credentials = new UserCredentials(mContext.getApplicationContext());
            docsClient = DocsClient.createByOauthToken(credentials.getGoogleDocsToken());
        }

        return docsClient;
    }

    private SpreadsheetsClient getSpreadsheetsClient() throws IOException {
        if (spreadsheetsClient == null) {
            UserCredentials credentials = new UserCredentials(mContext.getApplicationContext());
            spreadsheetsClient = SpreadsheetsClient.createByOauthToken(credentials.getGoogleDocsToken());
        }

        return spreadsheetsClient;
    }

    /**
     * Any exception is printed and swallowed. The result is null when the upload or the read
     * fails, but text already extracted is still returned if deleting the temporary document
     * fails.
     */
    public String getOCR(Attachment attachment) {
        String text = null;
        try {
            File f = new File(attachment.getFilePath());

            DocsClient services = getDocsClient();

            // Upload the image as a document with OCR conversion and read it back as text.
            DocumentEntry ocrDocumentEntry = services.createOCRDocument(f, getOCRLang());
            text = services.readDocument(ocrDocumentEntry, "txt");
            StringBuilder res = new StringBuilder();
            int i = 0;
            BufferedReader bufReader = new BufferedReader(new StringReader(text));
            String line = null;
            // The first three lines of the exported text are skipped.
            while ((line = bufReader.readLine()) != null) {
                if (i > 2) {
                    // Kept lines are joined with no separator, so line breaks are lost: after the
                    // skipped header, "ab" and "cd" become "abcd".
                    res.append(line);
                }
                i++;
            }

            text = res.toString().trim();

            // Reached only when upload and read succeeded, so the temporary OCR document is
            // removed only on that path.
            services.deleteDocument(ocrDocumentEntry);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Each attachment is uploaded inside its own try, so one failing attachment is printed and
     * skipped without losing the note. Attachments whose local file is missing get no link,
     * because saveAttachment returns null for them.
     */
    public void saveNote(Note note) {
        try {
            DocsClient services = getDocsClient();

            StringBuilder content = new NoteConventer(mContext, note).toGoogleDocBuiler();

            List<Attachment> attachments = note.getAttachments();
            if (attachments != null && !attachments.isEmpty()) {
                for (Attachment attachment : attachments) {
                    try {
                        String fileUrl = saveAttachment(services, attachment);
                        if (fileUrl != null) {
                            content.append("<p>");
                            // The uploaded file's alternate link is inserted into the href
                            // unchanged, with the local file name as the link text.
                            content.append("<a href=\"" + fileUrl + "\">");
                            File attachedFile = new File(attachment.getFilePath());
                            content.append(attachedFile.getName());
                            content.append("</a>");
                            content.append("</p>");
                        }
                    } catch (Exception e) {
                        if (e != null) e.printStackTrace();
                    }
                }
            }

            DocumentEntry entry = new DocumentEntry();
            String title = note.getTitle();
            // A null or empty title falls back to a localized string resource.
            if (title == null || title.length() <= 0) {
                title = mContext.getString(R.string.text_note);
            }
            entry.setTitle(title);
            // The notes subfolder is resolved here, after the attachments. getSubFolder also
            // creates the top folder and the subfolder when either is absent.
            services.createDocumentInFolder(entry,
                    new ByteArrayContent("text/html", content.toString().getBytes()),
                    getSubFolder(services, FOLDER_NOTES), DocumentEntry.class);
        } catch (HttpResponseException e) {
            try {
                System.err.println(e.getResponse().parseAsString());
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the uploaded file's alternate link, or null when the local file does not exist. The
     * content type comes from the file extension through MediaType, falling back to a mapping of
     * the attachment type.
     */
    public String saveAttachment(DocsClient services, Attachment attachment) throws Exception {
        String fileUrl = null;
        File attachedFile = new File(attachment.getFilePath());
        if (attachedFile.exists()) {
            String sfldTitle = getAttachmentFolderTitle(attachment);
            FolderEntry sbfolder = getSubFolder(services, sfldTitle);

            MediaType mediaType = MediaType.fromFileName(attachedFile.getName());
            String contentType = mediaType != null ? mediaType.getMimeType() : getAttachmentContentType(attachment);
            DocumentEntry uploadedDoc = services.uploadFile(attachedFile, contentType,
                    sbfolder.getResumableUploadLink(), DocumentEntry.class);
            fileUrl = uploadedDoc.getAlternateLink();
        }

        return fileUrl;
    }

    /**
     * Looks up the top-level folder by title and creates it only when the lookup returns null, so
     * repeated saves reuse one folder.
     */
    private FolderEntry getDMFolder(DocsClient services) throws IOException {
        FolderEntry folder = services.getFolderByTitle(FOLDER);
        if (folder == null) {
            folder = new FolderEntry();
            folder.setTitle(FOLDER);
            folder = services.createFolder(folder);
        }

        return folder;
    }

    /**
     * Resolves the top folder on every call and then finds or creates the named child under its
     * self link. Each call therefore makes at least two remote lookups.
     */
    private FolderEntry getSubFolder(DocsClient services, String name) throws IOException {
        FolderEntry folder = getDMFolder(services);

        FolderEntry sbfolder = services.getSubFolderByTitle(name, folder.getSelfLink());
        if (sbfolder == null) {
            sbfolder = new FolderEntry();
            sbfolder.setTitle(name);
            sbfolder = services.createSubFolder(sbfolder, folder.getSelfLink());
        }

        return sbfolder;
    }

    private String getAttachmentFolderTitle(Attachment attachment) {
        return attachment.getType().contains("audio") ? FOLDER_AUDIO : (attachment.getType().contains("image") ? FOLDER_IMAGE : (attachment.getType().contains("paint") ? FOLDER_DRAWING : (attachment.getType().contains("video") ? FOLDER_VIDEO : FOLDER_FILE)));
    }

    private String getAttachmentContentType(Attachment attachment) {
        return attachment.getType().contains("*") ? (attachment.getType().contains("audio") ? "audio/3gpp" : (attachment.getType().contains("image") ? "image/jpeg" : (attachment.getType().contains("paint") ? "image/jpeg" : (attachment.getType().contains("video") ? "video/3gpp" : "application/file")))) : attachment.getType();
    }

    /**
     * getDisplayLanguage names the language in the default locale itself, so a Russian device
     * yields the Russian word tested here and selects "ru". Every other language gives "en".
     */
    private String getOCRLang() {
        String lng = "en";
        String devLang = Locale.getDefault().getDisplayLanguage();
        if (devLang.equalsIgnoreCase("русский") || (devLang.contains("русский"))) {
            lng = "ru";
        }

        return lng;
    }

    public void updateStatistics(Note note) throws IOException {
        DocsClient docsClient = getDocsClient();
        SpreadsheetsClient spreadsheetsClient = getSpreadsheetsClient();

        UserCredentials credentials = new UserCredentials(mContext.getApplicationContext());

        WorksheetEntry worksheet = null;
        // The stored link is the worksheet feed link saved below. If fetching it fails, the error
        // is printed and execution falls through to upload a fresh copy, which replaces the stored
        // link.
        if (credentials.getStatisticsDocLink() != null) {
            try {
                WorksheetsFeed wfeed = spreadsheetsClient.getWorksheets(credentials.getStatisticsDocLink());
                worksheet = wfeed.getEntries().get(0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (worksheet == null) {
            FolderEntry dmFolder = getDMFolder(docsClient);
            // The template comes from the app assets. Its available() count is passed as the
            // upload length.
            AssetManager.AssetInputStream ait = (AssetManager.AssetInputStream) mContext.getAssets().open(STATISTICS_FILE);
            SpreadsheetEntry spreadsheet = docsClient.upload(ait, STATISTICS_FILE, ait.available(), "application/vnd.oasis.opendocument.spreadsheet", dmFolder.getResumableUploadLink(), SpreadsheetEntry.class);
            WorksheetsFeed wfeed = spreadsheetsClient.getWorksheets(spreadsheet);
            worksheet = wfeed.getEntries().get(0);
            credentials.setStatisticsDocLink(spreadsheet.getWorksheetFeedLink());
        }

        // This is the sheet's row capacity, not its last used row; getLastRow supplies the latter
        // from the cells feed.
        int max = worksheet.getRowCount();
        CellsFeed cfeed = spreadsheetsClient.getCells(worksheet, null);
        String today = dateFormat.format(new Date());

        // Today's row is found by matching the date text against either the entered or the
        // computed value of column 1.
        CellEntry todayCell = findCellByValue(today, STATISTICS_DATE_COL, cfeed);
        int currentRow;

        if (todayCell == null) {
            // Example: last used row 12 and capacity 12 give currentRow 13, so the sheet grows to
            // 32 rows. The cells are then refetched against the updated worksheet before the new
            // date is written.
            currentRow = getLastRow(cfeed) + 1;
            if (currentRow > max) {
                worksheet.setRowCount(max + 20);
                worksheet = spreadsheetsClient.updateWorksheet(worksheet);
                cfeed = spreadsheetsClient.getCells(worksheet, null);
            }
            CellEntry dateCell = new CellEntry();
            Cell cel = new Cell();
            cel.setCol(STATISTICS_DATE_COL);
            cel.setRow(currentRow);
            cel.setInputValue(today);
            dateCell.setCell(cel);
            // The returned entry is not added to cfeed; only counter cells are appended, inside
            // updateCell.
            spreadsheetsClient.changeCell(dateCell, worksheet);
        } else {
            currentRow = todayCell.getCell().getRow();
        }

        // The text column counts a note once when it has either non-empty text or a non-empty
        // title.
        if ((note.getText() != null && note.getText().length() > 0) || (note.getTitle() != null && note.getTitle().length() > 0)) {
            updateCell(spreadsheetsClient, currentRow, STATISTICS_TEXT_COL, cfeed, worksheet);
        }
        List<Attachment> attachments = note.getAttachments();
        if (attachments != null) {
            // Each attachment increments its own column, so two images add 2 to the image count.
            // Types that contain none of the four substrings are not counted.
            for (Attachment attachment : attachments) {
                if (attachment.getType().contains("audio")) {
                    updateCell(spreadsheetsClient, currentRow, STATISTICS_AUDIO_COL, cfeed, worksheet);
                } else if (attachment.getType().contains("image")) {
                    updateCell(spreadsheetsClient, currentRow, STATISTICS_IMAGE_COL, cfeed, worksheet);
                } else if (attachment.getType().contains("paint")) {
                    updateCell(spreadsheetsClient, currentRow, STATISTICS_DRAWING_COL, cfeed, worksheet);
                } else if (attachment.getType().contains("video")) {
                    updateCell(spreadsheetsClient, currentRow, STATISTICS_VIDEO_COL, cfeed, worksheet);
                }
            }
        }
    }

    /**
     * A missing counter cell is created with "1" and appended to cfeed, so a second increment in
     * the same call finds it and does not create a duplicate. An existing cell is incremented: a
     * formula input (containing "=") is replaced by its computed value first. For example "4"
     * becomes "5", while unparsable text or null becomes "1".
     */
    private CellEntry updateCell(SpreadsheetsClient spreadsheetsClient, int currentRow, int col, CellsFeed cfeed, WorksheetEntry worksheet) throws IOException {
        CellEntry counterCell = getCellEntry(currentRow, col, cfeed);
        if (counterCell == null) {
            counterCell = new CellEntry();
            Cell cel = new Cell();
            cel.setCol(col);
            cel.setRow(currentRow);
            cel.setInputValue("1");
            counterCell.setCell(cel);
            counterCell = spreadsheetsClient.changeCell(counterCell, worksheet);
            cfeed.getEntries().add(counterCell);
        } else {
            String value = counterCell.getCell().getInputValue();
            if (value != null && value.contains("=")) {
                value = counterCell.getCell().getValue();
            }
            try {
                value = value != null ? Integer.toString(Integer.parseInt(value) + 1) : "1";
            } catch (Exception e) {
                value = null;
            }
            if (value == null || value.length() == 0) {
                value = "1";
            }
            counterCell.getCell().setInputValue(value);
            spreadsheetsClient.updateCell(counterCell);
        }
        return counterCell;
    }

    /**
     * Returns the first matching cell, or null. A null column matches any column. The entered
     * value is trimmed before comparison but the computed value is not.
     */
    private CellEntry findCellByValue(String value, Integer column, CellsFeed cfeed) {
        CellEntry todayCell = null;
        Iterator<CellEntry> it = cfeed.getEntries().iterator();
        while (it.hasNext()) {
            CellEntry cellEntry = it.next();
            Cell cell = cellEntry.getCell();
            if (cell != null) {
                if (column == null || cell.getCol() == column) {
                    if (value.equals(cell.getInputValue().trim()) || value.equals(cell.getValue())) {
                        todayCell = cellEntry;
                        break;
                    }
                }
            }
        }

        return todayCell;
    }

    /**
     * Returns the highest row number among the fetched cells, or 0 for an empty feed, so the first
     * date then goes into row 1.
     */
    private int getLastRow(CellsFeed cfeed) {
        int value = 0;
        List<CellEntry> entries = cfeed.getEntries();
        for (CellEntry cell : entries) {
            Cell ce = cell.getCell();
            if (ce.getRow() > value) {
                value = ce.getRow();
            }
        }
        return value;
    }

    /**
     * Linear scan for the exact row and column pair; returns null when no such cell was fetched.
     */
    private CellEntry getCellEntry(int row, int col, CellsFeed cfeed) {
        CellEntry result = null;
        Iterator<CellEntry> it = cfeed.getEntries().iterator();
        while (it.hasNext()) {
            CellEntry cellEntry = it.next();
            Cell cell = cellEntry.getCell();
            if (cell != null) {
                if (cell.getRow() == row && cell.getCol() == col) {
                    result = cellEntry;
                    break;
                }
            }
        }

        return result;
    }

}
