/*
 * Counts, for a chosen period, the notes that have text and their audio, video, photo and drawing
 * attachments, and shows the totals in a table. Picking a spinner entry maps its position to a
 * Period and calls loadNotes. loadNotes fetches the notes and their attachments on a worker thread
 * and tallies them with updateStatistic. loadTable then rebuilds the table on the UI thread. The
 * week period loads once when the screen is created.
 */
package ua.renlalix.deepmemo.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.dao.NoteAttachmentJoinDAO;
import ua.renlalix.deepmemo.dao.NoteDAO;
import ua.renlalix.deepmemo.model.Attachment;
import ua.renlalix.deepmemo.model.Note;
import ua.renlalix.deepmemo.model.Statistic;
import ua.renlalix.deepmemo.util.DateTimeUtils;

public class StatisticActivity extends Activity {
	private static final int FONT_SIZE = 20;

	private LinearLayout mProgress;
	private TableLayout mTable;
	private Spinner mSpPeriod;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.statistic);

		mProgress = (LinearLayout) findViewById(R.id.progress);
		mSpPeriod = (Spinner) findViewById(R.id.spPeriod);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, Period.getStrings(this));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpPeriod.setAdapter(adapter);
		mSpPeriod.setPrompt(getString(R.string.period));
		mSpPeriod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// This works only because the spinner list is built from Period.values() in the
				// same order, so reordering the constants changes which label loads which period.
				Period period = Period.values()[position];
				loadNotes(period);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mTable = (TableLayout) findViewById(R.id.table);

		loadNotes(Period.WEEK);

	}

	/**
	 * The table is hidden behind the progress view while a worker thread loads. Results go back
	 * through runOnUiThread because only the UI thread may touch the views. Each load counts into
	 * its own Statistic, so loads that overlap don't add up.
	 */
	private void loadNotes(Period period) {
		mTable.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Statistic statistic = new Statistic();
				DateTimeUtils dateTimeUtils = DateTimeUtils.getInstance(StatisticActivity.this);
				// Only the start bound moves back from now: one week, one month, six months or one
				// year. FOREVER resets it to the epoch, so every note up to the end date falls
				// inside.
				Calendar cal = Calendar.getInstance();
				Date endDate = dateTimeUtils.trunc(new Date());
				switch (period) {
				case WEEK:
					cal.add(Calendar.WEEK_OF_YEAR, -1);
					break;
				case MONTH:
					cal.add(Calendar.MONTH, -1);
					break;
				case HALF_YEAR:
					cal.add(Calendar.MONTH, -6);
					break;
				case YEAR:
					cal.add(Calendar.YEAR, -1);
					break;
				case FOREVER:
					cal.setTime(new Date(0));
					break;
				}
				NoteDAO noteDao = new NoteDAO(getApplicationContext());
				NoteAttachmentJoinDAO noteAttachmentJoinDAO = new NoteAttachmentJoinDAO(getApplicationContext());
				// Both bounds pass through the same trunc call. A null list counts as no notes and
				// still shows a table of zeros.
				List<Note> notes = noteDao.fetchNewestByPeriod(dateTimeUtils.trunc(cal.getTime()),endDate,0);
				if (notes != null) {
					for (Note note : notes) {
						// Attachments are set on the note before counting because updateStatistic
						// reads them from the note. A null result leaves the note's own list
						// unchanged.
						List<Attachment> attachments = noteAttachmentJoinDAO.fetchAttachments(note);
						if (attachments != null) {
							note.setAttachments(attachments);
						}
						updateStatistic(statistic, note);
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadTable(statistic);
					}
				});
			}
		}).start();

	}

	/**
	 * A note counts once as text when either its text or its title is non-empty, since && binds
	 * tighter than ||. Each attachment is matched by substring on its type, in the order audio,
	 * image, paint, video. The first match wins, so "image/png" counts as a photo, and a type
	 * matching none is not counted.
	 */
	private void updateStatistic(Statistic statistic, Note note) {
		if (note.getText() != null && note.getText().length() > 0 || note.getTitle() != null && note.getTitle().length() > 0) {
			statistic.incText();
		}
		List<Attachment> attachments = note.getAttachments();
		if (attachments != null) {
			for (Attachment attachment : attachments) {
				if (attachment.getType().contains("audio")) {
					statistic.incAudio();
				} else if (attachment.getType().contains("image")) {
					statistic.incPhoto();
				} else if (attachment.getType().contains("paint")) {
					statistic.incDrawable();
				} else if (attachment.getType().contains("video")) {
					statistic.incVideo();
				}
			}
		}
	}

	private void loadTable(Statistic statistic) {
		// Clearing first keeps a repeated load from stacking new rows under the old ones.
		mTable.removeAllViews();
		addHeader();
		// The color flag alternates true, false, true, false, true to stripe the rows. Only the
		// last row passes end as true, so it alone gets the bottom margin that closes the frame.
		addRow(R.string.text, statistic.getText(), true, false);
		addRow(R.string.audio, statistic.getAudio(), false, false);
		addRow(R.string.video, statistic.getVideo(), true, false);
		addRow(R.string.photo, statistic.getPhoto(), false, false);
		addRow(R.string.drawables, statistic.getDrawable(), true, true);
		mTable.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.GONE);
	}

	/**
	 * The first cell has a margin of 2 on every side and the second a left margin of 0, so the gap
	 * between them is 2 rather than 4.
	 */
	private void addHeader() {
		TableRow row = new TableRow(this);
		TableRow.LayoutParams lpCell = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		lpCell.setMargins(2, 2, 2, 2);

		LinearLayout cell = new LinearLayout(this);
		cell.setBackgroundColor(Color.rgb(153, 219, 219));
		cell.setLayoutParams(lpCell);

		TextView tv1 = new TextView(this);
		tv1.setTextSize(FONT_SIZE);
		tv1.setText(R.string.type);
		tv1.setPadding(5, 5, 5, 5);
		tv1.setTypeface(Typeface.DEFAULT_BOLD);
		cell.addView(tv1);

		row.addView(cell);

		LinearLayout cell2 = new LinearLayout(this);
		cell2.setBackgroundColor(Color.rgb(153, 219, 219));
		TableRow.LayoutParams lpCell1 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		lpCell1.setMargins(0, 2, 2, 2);
		cell2.setLayoutParams(lpCell1);

		TextView tv2 = new TextView(this);
		tv2.setText(R.string.count);
		tv2.setTextSize(FONT_SIZE);
		tv2.setPadding(5, 5, 5, 5);
		tv2.setTypeface(Typeface.DEFAULT_BOLD);
		cell2.addView(tv2);

		row.addView(cell2);

		mTable.addView(row);
	}

	/**
	 * Top margins are 0, so each row sits directly under the previous one. When color is false,
	 * the cells use the repeated grey drawable instead of a solid color.
	 */
	private void addRow(int str, int count, boolean color, boolean end) {
		TableRow row = new TableRow(this);
		TableRow.LayoutParams lpCell = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		lpCell.setMargins(2, 0, 2, end ? 2 : 0);

		LinearLayout cell = new LinearLayout(this);
		if (color) {
			cell.setBackgroundColor(Color.rgb(210, 224, 239));
		} else {
			cell.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_grey_repeat));
		}
		cell.setLayoutParams(lpCell);

		TextView tv1 = new TextView(this);
		tv1.setTextSize(FONT_SIZE);
		tv1.setText(str);
		tv1.setPadding(5, 2, 5, 2);
		cell.addView(tv1);

		row.addView(cell);

		LinearLayout cell2 = new LinearLayout(this);
		if (color) {
			cell2.setBackgroundColor(Color.rgb(210, 224, 239));
		} else {
			cell2.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_grey_repeat));
		}
		TableRow.LayoutParams lpCell1 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		lpCell1.setMargins(0, 0, 2, end ? 2 : 0);
		cell2.setLayoutParams(lpCell1);

		TextView tv2 = new TextView(this);
		// The count is converted to a String because TextView.setText(int) would treat the number
		// as a string resource id.
		tv2.setText(String.valueOf(count));
		tv2.setTextSize(FONT_SIZE);
		tv2.setPadding(5, 2, 5, 2);
		cell2.addView(tv2);

		row.addView(cell2);

		mTable.addView(row);
	}

	private enum Period {
		WEEK(R.string.week), MONTH(R.string.month), HALF_YEAR(R.string.half_year), YEAR(R.string.year), FOREVER(R.string.forever);

		private int string;

		private Period(int string) {
			this.string = string;
		}

		private String getString(Context context) {
			return context.getString(string);
		}

		private static String[] getStrings(Context context) {
			Period[] periods = values();
			String[] result = new String[periods.length];
			for (int i = 0; i < periods.length; i++) {
				Period period = periods[i];
				result[i] = period.getString(context);
			}
			return result;
		}
	}
}
