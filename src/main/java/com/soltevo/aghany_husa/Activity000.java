/*
 * Launcher screen: onCreate resolves each title resource into a String and shows the titles in a
 * plain ListView that is the whole content. onItemClick starts the screen at the tapped position.
 * SCREENS and TITLES are parallel arrays, so list entry i shows TITLES[i] and opens SCREENS[i];
 * both arrays must keep the same length and order.
 */
package com.soltevo.aghany_husa;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the playlist screens by title and opens the one tapped. It is the parent
 * that R.array.activity_000_classes names.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Indexed by list position, so adding a screen needs a matching TITLES entry at the same
     * index.
     */
    static final Class<?>[] SCREENS = {
            Audio565262.class,
            Audio565263.class,
            Audio565264.class,
            Audio565266.class,
            Audio565267.class,
            Audio565268.class,
            Audio565269.class,
            Audio565271.class,
            Audio565272.class,
            Audio565274.class,
    };
    static final int[] TITLES = {
            R.string.Audio565262_activity_title,
            R.string.Audio565263_activity_title,
            R.string.Audio565264_activity_title,
            R.string.Audio565266_activity_title,
            R.string.Audio565267_activity_title,
            R.string.Audio565268_activity_title,
            R.string.Audio565269_activity_title,
            R.string.Audio565271_activity_title,
            R.string.Audio565272_activity_title,
            R.string.Audio565274_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter holds exactly TITLES.length rows, so position stays inside SCREENS only
        // while the two arrays match in length.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
