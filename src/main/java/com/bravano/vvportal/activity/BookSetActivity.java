package com.bravano.vvportal.activity;

import android.os.Bundle;
import android.widget.TextView;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.provider.BookSetProvider;
import com.bravano.vvportal.provider.CategoryProvider;
import com.bravano.vvportal.provider.DataProvider;
import com.bravano.vvportal.provider.SearchProvider;
import com.bravano.vvportal.provider.ServiceProvider;

/**
 * The book set home screen (app modes other than 1, 4 and 9).
 * It hosts the home data fragments; its own pages are not part of this build yet.
 */
public class BookSetActivity extends BaseActivity implements BookSetProvider, CategoryProvider, SearchProvider,
        ServiceProvider, DataProvider {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        ((TextView) findViewById(R.id.home_title)).setText(R.string.book_set_title);
        attachHomeFragments(this);
    }
}
