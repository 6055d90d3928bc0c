/*
 * Puts header rows into a cursor-backed list. The sections and each header's list position are
 * worked out lazily from the cursor and cached until either notify method marks them stale. Each
 * list position maps either to a header, shown through newSectionView and bindSectionView, or to a
 * cursor row, which the base class shows through newView and bindView, which delegate to
 * newItemView and bindItemView. The same cached positions serve the fast-scroll index methods.
 */
package com.bridenix.ui.utils;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.List;

/**
 * A cursor adapter that puts a section header before each run of rows with the same section (as
 * getSectionFromCursor gives it; the cursor must be ordered so that a section's rows are
 * together). List positions count headers and rows; the fast-scroll index shows each section cut
 * to getMaxIndexerLength characters.
 */
public abstract class SectionCursorAdapter extends CursorAdapter implements SectionIndexer {

    /**
     * These two view types make the list hand recycled header views only to headers.
     * getViewTypeCount returns 2 to match.
     */
    private static final int VIEW_TYPE_SECTION = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    private final LayoutInflater layoutInflater;
    /**
     * Sections in order, and the list position of each one's header. Built when first needed after
     * a change, so that a subclass reads the new cursor with its own state already updated.
     */
    private final List<Object> sections = new ArrayList<Object>();
    /**
     * Header positions in rising order, parallel to sections by index.
     */
    private final List<Integer> sectionPositions = new ArrayList<Integer>();
    /**
     * Starts false so the first count or lookup builds the sections.
     */
    private boolean sectionsValid = false;

    public SectionCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        layoutInflater = LayoutInflater.from(context);
    }

    protected abstract Object getSectionFromCursor(Cursor cursor);

    protected abstract View newSectionView(Context context, Object section, ViewGroup parent);

    protected abstract void bindSectionView(View view, Context context, int position, Object section);

    protected abstract View newItemView(Context context, Cursor cursor, ViewGroup parent);

    protected abstract void bindItemView(View view, Context context, Cursor cursor);

    /**
     * With the default of 1, the index shows the first character of each section.
     */
    protected int getMaxIndexerLength() {
        return 1;
    }

    protected LayoutInflater getLayoutInflater() {
        return layoutInflater;
    }

    @Override
    public void notifyDataSetChanged() {
        // The cache is marked stale before observers are told, so their new reads rebuild against
        // the new data.
        sectionsValid = false;
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        sectionsValid = false;
        super.notifyDataSetInvalidated();
    }

    private List<Integer> sectionPositions() {
        if (!sectionsValid) {
            sectionsValid = true;
            buildSections(getCursor());
        }
        return sectionPositions;
    }

    private void buildSections(Cursor cursor) {
        sections.clear();
        sectionPositions.clear();
        // A null, closed or empty cursor leaves no sections.
        if (cursor == null || cursor.isClosed() || !cursor.moveToFirst()) {
            return;
        }
        Object last = null;
        do {
            Object section = getSectionFromCursor(cursor);
            // Only the previous row's section is compared, so an unsorted cursor repeats headers.
            // For rows A, A, B the headers land at 0 (0+0) and 3 (2+1), with the rows at 1, 2 and
            // 4.
            if (sections.isEmpty() || !section.equals(last)) {
                sectionPositions.add(cursor.getPosition() + sections.size());
                sections.add(section);
                last = section;
            }
        } while (cursor.moveToNext());
    }

    private boolean isSection(int position) {
        return sectionPositions().contains(position);
    }

    /** The cursor row shown at a list position that is not a header. */
    private int cursorPosition(int position) {
        // Example: with headers at [0, 3], position 4 is in section 1, so the cursor row is 4-2 =
        // 2.
        return position - (getSectionForPosition(position) + 1);
    }

    @Override
    public int getCount() {
        // Rows plus headers, for example 3+2 = 5. An empty cursor gives 0.
        return super.getCount() == 0 ? 0 : super.getCount() + sectionPositions().size();
    }

    @Override
    public Object getItem(int position) {
        return isSection(position) ? sections.get(sectionPositions().indexOf(position)) : super.getItem(cursorPosition(position));
    }

    @Override
    public long getItemId(int position) {
        // Headers get ids -1, -2 and so on by section order, so no two headers share an id.
        return isSection(position) ? -1 - sectionPositions().indexOf(position) : super.getItemId(cursorPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isSection(position) ? VIEW_TYPE_SECTION : VIEW_TYPE_ITEM;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Headers are disabled, so they cannot be clicked.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isSection(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isSection(position)) {
            Object section = getItem(position);
            View view = convertView != null ? convertView : newSectionView(mContext, section, parent);
            bindSectionView(view, mContext, position, section);
            return view;
        }
        // The base getView moves the cursor to the mapped row and then calls newView or bindView.
        return super.getView(cursorPosition(position), convertView, parent);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return newItemView(context, cursor, parent);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        bindItemView(view, context, cursor);
    }

    @Override
    public Object[] getSections() {
        Object[] index = new Object[sectionPositions().size()];
        for (int i = 0; i < index.length; i++) {
            String name = String.valueOf(sections.get(i));
            // For example, "Berlin" with the default length of 1 becomes "B".
            index[i] = name.length() > getMaxIndexerLength() ? name.substring(0, getMaxIndexerLength()) : name;
        }
        return index;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        if (sectionPositions().isEmpty()) {
            return 0;
        }
        // An out-of-range index is clamped: with 2 sections, 5 gives the last header and -1 gives
        // the first.
        return sectionPositions().get(Math.max(0, Math.min(sectionIndex, sectionPositions().size() - 1)));
    }

    @Override
    public int getSectionForPosition(int position) {
        int section = 0;
        // Scans for the last header at or before the position; any position before the second
        // header gives 0.
        while (section + 1 < sectionPositions().size() && sectionPositions().get(section + 1) <= position) {
            section++;
        }
        return section;
    }
}
