/*
 * Launcher screen that fills a list from one string array and, on a tap, starts the activity named
 * at the same position in a second array. The two arrays are matched only by position.
 */
package com.garberex.yegorcreedsongs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the screens that R.array.activity_000_classes names, with their titles,
 * and opens the one tapped. It is their parent, so their Up arrow leads back here.
 */
public class HomeActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_layout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        ListView list = findViewById(R.id.list);
        // The titles array sets the rows, so the row position that onItemClick receives is also an
        // index into the classes array.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The classes array must have the same order and at least as many entries as the titles
        // array. Each entry is a fully qualified class name, because setClassName uses it as
        // given.
        String className = getResources().getStringArray(R.array.activity_000_classes)[position];
        startActivity(new Intent().setClassName(this, className));
    }
}
