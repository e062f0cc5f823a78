package com.bravano.vvportal.microlib;

import android.os.Bundle;
import android.widget.TextView;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.provider.BookSetProvider;
import com.bravano.vvportal.provider.CategoryProvider;
import com.bravano.vvportal.provider.DataProvider;
import com.bravano.vvportal.provider.SearchProvider;
import com.bravano.vvportal.provider.ServiceProvider;

/**
 * The micro library screen: the home screen in app mode 9 (IS_PURE true) and a micro library
 * book's screen.
 * It hosts the home data fragments; its own pages are not part of this build yet.
 */
public class MicroLibActivity extends BaseActivity implements BookSetProvider, CategoryProvider, SearchProvider,
        ServiceProvider, DataProvider {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        ((TextView) findViewById(R.id.home_title)).setText(R.string.micro_lib_title);
        attachHomeFragments(this);
    }
}
