package com.bravano.vvportal.activity;

import android.os.Bundle;
import android.widget.TextView;

import cn.touchv.av4fj92.R;

/**
 * The book set home screen (app modes other than 1, 4 and 9): the store's book sets and pages
 * under its own title.
 */
public class BookSetActivity extends BookStoreActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.home_title)).setText(R.string.book_set_title);
    }
}
