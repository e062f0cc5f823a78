/*
 * Reads the book id from the launching intent and loads the book on a background executor. Back on
 * the main thread it starts the reader chosen by the book's type and closes itself.
 */
package com.bravano.vvportal.loading;

import android.content.Intent;
import android.os.Bundle;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.bootstrap.BookTypeUtil;
import com.bravano.vvportal.bootstrap.ItemTypeUtil;
import com.bravano.vvportal.epubx.activity.EPubXActivity;
import com.bravano.vvportal.multimedia.MultimediaActivity;
import com.bravano.vvportal.pdf.BookActivity;
import com.bravano.vvportal.qr.BookInfo;
import com.bravano.vvportal.reader.task.ViewerTask;

/**
 * Loads the book from the databases and opens the reader for its stored type, handing on the
 * extras BookOpener set (KEY_BOOK_ID, KEY_BOOK_LESSON_ID, KEY_OPEN_MEDIA_PLAYLIST). A book that is
 * not stored opens nothing.
 */
public class ViewerLoadingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 stands for a missing id and is passed to loadBook like any other.
        int bookId = getIntent().getIntExtra("KEY_BOOK_ID", -1);
        VVPApplication.instance.cachedExecutor.execute(() -> {
            BookInfo book = ViewerTask.loadBook(bookId);
            runOnUiThread(() -> openReader(book));
        });
    }

    private void openReader(BookInfo book) {
        if (book != null) {
            Class<?> reader;
            // The checks run in order: an EPUB type wins over a player type, and any other type
            // opens BookActivity.
            if (ItemTypeUtil.isEpub(book.type)) {
                reader = EPubXActivity.class;
            } else if (BookTypeUtil.isPlayerType(book.type)) {
                reader = MultimediaActivity.class;
            } else {
                reader = BookActivity.class;
            }
            // Copying the launching intent keeps all its extras; setClass swaps the target and
            // KEY_BOOK_TYPE is added.
            startActivity(new Intent(getIntent()).setClass(this, reader).putExtra("KEY_BOOK_TYPE", book.type));
        }
        finish();
    }
}
