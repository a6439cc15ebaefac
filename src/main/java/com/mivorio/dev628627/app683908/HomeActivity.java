/*
 * Builds a ListView whose rows are the page titles in PAGES order, followed by one market row. A
 * tap on an index below PAGES.length opens that page, and the last row runs the market intent.
 * PAGES and PAGE_TITLES are parallel arrays read by the same index.
 */
package com.mivorio.dev628627.app683908;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the audio pages by their titles, and the market link, and opens the one tapped. */
public class HomeActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
    /**
     * Must keep the same length and order as PAGE_TITLES: row i shows PAGE_TITLES[i] and opens
     * PAGES[i].
     */
    static final Class<?>[] PAGES = {
            Audio207650.class, Audio207659.class, Audio207664.class, Audio207670.class,
            Audio207682.class, Audio207688.class, Audio207690.class, Audio207692.class,
            Audio207701.class, Audio207704.class, Audio207706.class, Audio207708.class};
    static final int[] PAGE_TITLES = {
            R.string.Audio207650_activity_title, R.string.Audio207659_activity_title,
            R.string.Audio207664_activity_title, R.string.Audio207670_activity_title,
            R.string.Audio207682_activity_title, R.string.Audio207688_activity_title,
            R.string.Audio207690_activity_title, R.string.Audio207692_activity_title,
            R.string.Audio207701_activity_title, R.string.Audio207704_activity_title,
            R.string.Audio207706_activity_title, R.string.Audio207708_activity_title};

    ListView listView;

    @Override
    protected void setContentView() {
        // One extra slot holds the market row: with 12 pages, rows 0 to 11 are pages and row 12 is
        // the market link.
        String[] entries = new String[PAGES.length + 1];
        for (int i = 0; i < PAGES.length; i++) {
            entries[i] = getString(PAGE_TITLES[i]);
        }
        entries[PAGES.length] = getString(R.string.Market142814_title);
        listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries));
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the last row has position equal to PAGES.length; every index from 0 to
        // PAGES.length-1 opens a page.
        if (position < PAGES.length) {
            startActivity(new Intent(this, PAGES[position]));
        } else {
            new Market142814().runIntent(this);
        }
    }
}
