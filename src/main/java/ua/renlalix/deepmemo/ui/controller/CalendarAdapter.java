package ua.renlalix.deepmemo.ui.controller;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ua.renlalix.deepmemo.model.Note;
import ua.renlalix.deepmemo.ui.CalendarNotesActivity;

/**
 * The cells of one month for a 7-column grid: blank cells up to the month's first weekday, then
 * one cell a day with the day number and, when there are any, the count of notes created that
 * day. Tapping a day opens CalendarNotesActivity for it.
 */
public class CalendarAdapter extends BaseAdapter {

    private Context mContext;
    private int mMonth;
    private int mYear;
    private List<Note> mNotes;

    /** Blank cells before day 1. */
    private int mFirstDayOffset;
    private int mDaysInMonth;

    /**
     * @param month Calendar.MONTH value, 0-based
     */
    public CalendarAdapter(Context context, int month, int year) {
        this(context, month, year, null);
    }

    /**
     * @param notes notes to count per day; may be null
     */
    public CalendarAdapter(Context context, int month, int year, List<Note> notes) {
        mContext = context;
        mMonth = month;
        mYear = year;
        mNotes = notes;

        Calendar cal = getDay(1);
        mFirstDayOffset = (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7;
        mDaysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public List<Note> getNotes() {
        return mNotes;
    }

    public void setNotes(List<Note> notes) {
        mNotes = notes;
    }

    @Override
    public int getCount() {
        return mFirstDayOffset + mDaysInMonth;
    }

    /**
     * The day of month of the cell, or null for a blank cell.
     */
    @Override
    public Object getItem(int position) {
        int day = position - mFirstDayOffset + 1;
        return day > 0 ? Integer.valueOf(day) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return position >= mFirstDayOffset;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = (TextView) convertView;
        if (cell == null) {
            cell = new TextView(mContext);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, 15, 0, 15);
            cell.setLines(2);
        }

        Integer day = (Integer) getItem(position);
        if (day == null) {
            cell.setText("");
            cell.setOnClickListener(null);
            cell.setClickable(false);
            return cell;
        }

        final long dayStart = getDay(day).getTimeInMillis();
        int count = countNotes(dayStart);
        cell.setText(count > 0 ? day + "\n(" + count + ")" : day + "\n");
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, CalendarNotesActivity.class);
                // CalendarNotesActivity reads the day back with getLongExtra.
                intent.putExtra(Date.class.getName(), dayStart);
                mContext.startActivity(intent);
            }
        });
        return cell;
    }

    /**
     * Local midnight of the given day of the adapter's month.
     */
    private Calendar getDay(int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(mYear, mMonth, dayOfMonth);
        return cal;
    }

    private int countNotes(long dayStart) {
        List<Note> notes = mNotes;
        if (notes == null) {
            return 0;
        }
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(dayStart);
        next.add(Calendar.DAY_OF_MONTH, 1);
        long dayEnd = next.getTimeInMillis();

        int count = 0;
        for (Note note : notes) {
            if (note.getCreationTime() >= dayStart && note.getCreationTime() < dayEnd) {
                count++;
            }
        }
        return count;
    }
}
