/*
 * Builds one of two screens, chosen by the IS_PURE extra, which defaults to true. The home form
 * sets the home layout, attaches the home fragments and, on first creation only, adds a
 * StorePageFragment and requests the home page's data. The book form sets the viewer layout with
 * the book's name and runs a ViewerTask whose result comes back to onItemsLoaded.
 */
package com.bravano.vvportal.microlib;

import android.os.Bundle;
import android.widget.TextView;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.account.task.BuyListWorker;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.fragment.bookstore.StorePageFragment;
import com.bravano.vvportal.provider.BookSetProvider;
import com.bravano.vvportal.provider.CategoryProvider;
import com.bravano.vvportal.provider.DataProvider;
import com.bravano.vvportal.provider.SearchProvider;
import com.bravano.vvportal.provider.ServiceProvider;
import com.bravano.vvportal.qr.BookInfo;
import com.bravano.vvportal.reader.task.ViewerTask;
import com.bravano.vvportal.viewer.questionbank.data.model.QuestionAnswer;

import java.util.HashMap;

/**
 * The micro library screen: the home screen in app mode 9 (IS_PURE true), listing the books of the
 * home page's sets over the home data fragments, and a micro library book's screen (IS_PURE false),
 * showing the book's name and items.
 */
public class MicroLibActivity extends BaseActivity implements BookSetProvider, CategoryProvider, SearchProvider,
        ServiceProvider, DataProvider, ViewerTask.Listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("IS_PURE", true)) {
            setContentView(R.layout.activity_home);
            ((TextView) findViewById(R.id.home_title)).setText(R.string.micro_lib_title);
            attachHomeFragments(this);
            // Skipped when restoring, because the fragment manager brings the fragment back
            // itself; adding it again would stack a second copy, and the page data would be
            // requested twice.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.home_container, StorePageFragment.newInstance(StorePageFragment.MICRO_LIB, null))
                        .commit();
                BuyListWorker.requestPageData(HOME_PAGE);
            }
        } else {
            setContentView(R.layout.activity_viewer);
            ((TextView) findViewById(R.id.viewer_title)).setText(getIntent().getStringExtra("KEY_MICRO_LIB_BOOK_NAME"));
            // A missing book id arrives as -1 and is handed to the task unchanged.
            ViewerTask task = new ViewerTask(getIntent().getIntExtra("KEY_MICRO_LIB_BOOK_ID", -1));
            task.setListener(this);
            task.execute();
        }
    }

    @Override
    public void onItemsLoaded(BookInfo book, Object data, int paymentId, boolean isQuestionBankOpen,
                              HashMap<Integer, Boolean> questionPayStatusMap, HashMap<String, QuestionAnswer> answerMap) {
        // Only the book is used here; when it is null, nothing is shown.
        if (book != null) showItems(book);
    }

    @Override
    public void onPageReady() {
    }
}
