/*
 * Adapts a Cursor to a FragmentStatePagerAdapter. The page count is the row count, and getItem
 * moves the cursor and asks the subclass for a fragment. swapCursor replaces the data and forces
 * every page to be recreated.
 */
package com.mivorio.dev468896.app507411;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * One page per cursor row; subclasses build the page from the cursor moved to its row.
 */
public abstract class CursorPagerAdapter extends FragmentStatePagerAdapter {
    private Cursor cursor;

    public CursorPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    public abstract Fragment createFragment(Cursor cursor);

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * The loader owns the cursors, so the old one is returned, not closed. All pages are rebuilt.
     */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return old;
    }

    @Override
    public Fragment getItem(int position) {
        // Moves the one shared cursor, so createFragment must copy out what it needs before
        // another page moves it again.
        cursor.moveToPosition(position);
        return createFragment(cursor);
    }

    @Override
    public int getCount() {
        // No cursor yet means no pages.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every existing page as gone, so after notifyDataSetChanged each one
        // is rebuilt from the new cursor.
        return POSITION_NONE;
    }
}
