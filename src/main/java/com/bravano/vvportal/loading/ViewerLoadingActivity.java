package com.bravano.vvportal.loading;

import android.content.Intent;
import android.os.Bundle;

import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.bootstrap.ItemTypeUtil;
import com.bravano.vvportal.epubx.activity.EPubXActivity;
import com.bravano.vvportal.multimedia.MultimediaActivity;
import com.bravano.vvportal.pdf.BookActivity;

/**
 * Opens the reader for the book's type, handing on the extras BookOpener set. Preparing the book's
 * files before that is not part of this build yet.
 */
public class ViewerLoadingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int type = getIntent().getIntExtra("KEY_BOOK_TYPE", -1);
        Class<?> reader;
        if (ItemTypeUtil.isEpub(type)) {
            reader = EPubXActivity.class;
        } else if (ItemTypeUtil.isAudioBook(type) || ItemTypeUtil.isVideoBook(type) || ItemTypeUtil.isMultimediaCourse(type)) {
            reader = MultimediaActivity.class;
        } else {
            reader = BookActivity.class;
        }
        startActivity(new Intent(getIntent()).setClass(this, reader));
        finish();
    }
}
