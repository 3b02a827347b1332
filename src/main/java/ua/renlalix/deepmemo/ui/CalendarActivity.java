/*
 * Shows one month as a grid, with a title button naming month and year and arrow buttons stepping
 * a month back or forward. mCurrDate is the shared cursor: each control changes it, then
 * updateAdapter rebuilds the grid's adapter for the new month, passing on the notes held by the
 * old one. Notes are fetched once on a background thread at start and handed to whichever adapter
 * is current when they arrive. Tapping the title lists the twelve months of the shown year to jump
 * to.
 */
package ua.renlalix.deepmemo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.dao.NoteDAO;
import ua.renlalix.deepmemo.model.Note;
import ua.renlalix.deepmemo.ui.controller.CalendarAdapter;

public class CalendarActivity extends Activity {
    /**
     * Full month name plus four-digit year, shared by the title and the month picker so both read
     * alike.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMMMM yyyy");

    private GridView mCalendar;
    private Button mBtnTitle;

    /**
     * The grid reads only the month and year of this cursor.
     */
    private Calendar mCurrDate;
    private CalendarAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar);

        mCalendar = (GridView) findViewById(R.id.gridView);
        mBtnTitle = (Button) findViewById(R.id.btnTitle);

        mCurrDate = Calendar.getInstance();
        mBtnTitle.setText(DATE_FORMAT.format(mCurrDate.getTime()));

        // The first adapter starts without notes; loadNotes fills them in later.
        mAdapter = new CalendarAdapter(this, mCurrDate.get(Calendar.MONTH),
                mCurrDate.get(Calendar.YEAR));
        mCalendar.setAdapter(mAdapter);

        ImageButton btnPrev = (ImageButton) findViewById(R.id.btnPrev);
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar.add carries into the year, so stepping back from January shows December
                // of the previous year.
                mCurrDate.add(Calendar.MONTH, -1);
                updateAdapter();
            }
        });

        ImageButton btnNext = (ImageButton) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrDate.add(Calendar.MONTH, 1);
                updateAdapter();
            }
        });

        mBtnTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CalendarActivity.this);
                builder.setTitle(R.string.select_month);
                // The months offered belong to the year currently shown, not the present year.
                builder.setAdapter(new MonthAdapter(CalendarActivity.this, getMonthArr(mCurrDate
                        .get(Calendar.YEAR))), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Avoid rolling over into the next month for short months
                        mCurrDate.set(Calendar.DAY_OF_MONTH, 1);
                        // which is the list position 0 to 11, matching Calendar's month numbering,
                        // so item 0 selects January.
                        mCurrDate.set(Calendar.MONTH, which);
                        updateAdapter();
                    }
                });
                builder.create().show();
            }
        });

        loadNotes();
    }

    /**
     * Keeps the title and grid in step with mCurrDate; notes come from the old adapter, so paging
     * triggers no reload.
     */
    private void updateAdapter() {
        mBtnTitle.setText(DATE_FORMAT.format(mCurrDate.getTime()));
        mAdapter = new CalendarAdapter(CalendarActivity.this, mCurrDate.get(Calendar.MONTH),
                mCurrDate.get(Calendar.YEAR), mAdapter.getNotes());
        mCalendar.setAdapter(mAdapter);

    }

    /**
     * Builds the picker labels for the given year, index i holding month i formatted like the
     * title.
     */
    private String[] getMonthArr(int year) {
        String[] arr = new String[12];
        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.YEAR, year);
        // Avoid rolling over into the next month for short months
        cal.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < 12; i++) {
            cal.set(Calendar.MONTH, i);
            arr[i] = DATE_FORMAT.format(cal.getTime());
        }
        return arr;
    }

    private void loadNotes() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                NoteDAO dao = new NoteDAO(getApplicationContext());
                // A null result leaves the adapter untouched and nothing is retried.
                List<Note> nListTemp = dao.fetchNewest(0);
                if (nListTemp != null) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The notes are set and refreshed on the UI thread, since only views
                            // owned by it may be redrawn, on the adapter shown by then.
                            mAdapter.setNotes(nListTemp);
                            mAdapter.notifyDataSetChanged();
                        }
                    });

                }

            }
        }).start();
    }

    /**
     * Draws each month name as a centred TextView; resource id 0 is passed because getView builds
     * its own views instead of inflating one.
     */
    private static class MonthAdapter extends ArrayAdapter<String> {
        public MonthAdapter(Context context, String[] items) {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) convertView;
            // Padding and gravity are set only on new views; recycled views already carry them.
            if (view == null) {
                view = new TextView(getContext());
                view.setPadding(0, 15, 0, 15);
                view.setGravity(Gravity.CENTER);
            }

            view.setText(getItem(position));
            return view;
        }
    }

}
