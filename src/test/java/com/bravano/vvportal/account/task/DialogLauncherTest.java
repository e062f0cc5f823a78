/*
 * Drives DialogLauncher against a freshly set-up BookSetActivity under Robolectric and reads each
 * dialog back by its fragment tag. Every check goes through shown(), which drains the main looper
 * so that committed show and dismiss transactions have run before the FragmentManager is asked;
 * texts, click and size all build on it. Button callbacks write into the shared calls list, so
 * each test's final check on that list covers both which callbacks fired and their order. The last
 * test recreates the activity to check that a shown MessageDialogFragment comes back with its
 * texts and record.
 */
package com.bravano.vvportal.account.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.activity.BookSetActivity;
import com.bravano.vvportal.fragment.dialog.MessageDialogFragment;
import com.bravano.vvportal.fragment.dialog.PayDialogFragment;
import com.bravano.vvportal.qr.BookInfo;
import com.bravano.vvportal.record.PageRecord;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * DialogLauncher's dialogs on a screen of the app, their texts, buttons and sizes.
 */
public class DialogLauncherTest extends AppTest {
    private ActivityController<BookSetActivity> screen;
    private FragmentManager fm;
    private Resources r;
    /**
     * Grows in the order callbacks fire; JUnit makes a new test instance per test method, so each
     * test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * onAction records the tag, followed by a space and the page id when the clicked view carries
     * a PageRecord under alert_material_record. onCancel records "cancel " plus the tag. For
     * example, a click on the restored "turn" dialog, whose record has pageId 42, gives "turn 42".
     */
    private final MessageDialogFragment.MessageCallback callback = new MessageDialogFragment.MessageCallback() {
        @Override
        public void onAction(String tag, View view) {
            PageRecord record = (PageRecord) view.getTag(R.id.alert_material_record);
            calls.add(tag + (record == null ? "" : " " + record.pageId));
        }

        @Override
        public void onCancel(String tag, View view) {
            calls.add("cancel " + tag);
        }
    };

    @Before
    public void openScreen() {
        // setup() takes the activity through create, start and resume, so its FragmentManager can
        // commit dialog transactions.
        screen = Robolectric.buildActivity(BookSetActivity.class).setup();
        fm = screen.get().getSupportFragmentManager();
        r = app.getResources();
    }

    /** The dialog under this tag, once the pending transactions have run. */
    private DialogFragment shown(String tag) {
        // show() and dismiss() commit asynchronously; idling the main looper runs the pending
        // transactions, so a dismissed dialog reads as null and a newly shown one is found.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) fm.findFragmentByTag(tag);
    }

    /** Title, message, hint and the buttons from the third to the first as shown; "-" when hidden. */
    private String texts(String tag) {
        // Each of the six views adds its text, or "-" when not visible, followed by "|". The
        // result therefore always has six fields, in the order title, message, hint, btn3, btn2,
        // btn1; the simple dialog shows only its message and btn1, giving
        // "-|sts_12019|-|-|-|sts_14028|".
        StringBuilder sb = new StringBuilder();
        for (int id : new int[]{R.id.dialog_title, R.id.dialog_message, R.id.dialog_hint, R.id.dialog_btn3, R.id.dialog_btn2, R.id.dialog_btn1}) {
            // Every view is looked up again through shown(), so each lookup first drains the
            // looper.
            TextView view = shown(tag).requireView().findViewById(id);
            sb.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append('|');
        }
        return sb.toString();
    }

    private void click(String tag, int button) {
        shown(tag).requireView().findViewById(button).performClick();
    }

    private WindowManager.LayoutParams size(String tag) {
        // The window's layout params hold the width and height the dialog was given.
        return shown(tag).requireDialog().getWindow().getAttributes();
    }

    @Test
    public void messageDialogsShowOncePerTagAndReportTheirButtons() {
        DialogLauncher.showSimpleDialog(r, fm, "simple");
        shown("simple");
        // The first dialog was already committed by shown() above, so the single-fragment count
        // below checks that a tag already showing is not shown a second time.
        DialogLauncher.showSimpleDialog(r, fm, "simple");
        assertEquals("-|sts_12019|-|-|-|sts_14028|", texts("simple"));
        assertEquals(1, fm.getFragments().stream().filter(f -> "simple".equals(f.getTag())).count());

        DialogLauncher.showConfirmDialog(r, fm, "confirm", callback);
        assertEquals("sts_14041|-|-|sts_14042|sts_14044|sts_14043|", texts("confirm"));
        // Clicking btn3 of the confirm dialog dismisses it and reports onCancel, which gives the
        // first entry expected in calls.
        click("confirm", R.id.dialog_btn3);
        assertNull(shown("confirm"));

        DialogLauncher.showActionDialog(r, fm, "action", callback, "hint", "directive", 2, "http://x");
        assertEquals("-|sts_12018|hint|-|sts_14027|sts_14008|", texts("action"));
        // Clicking btn1 of the action dialog reports onAction with no record on the view, hence
        // the plain "action" entry.
        click("action", R.id.dialog_btn1);
        // With true the option dialog keeps only btn1; with false, below, it shows btn2 and btn1
        // as well.
        DialogLauncher.showOptionDialog(r, fm, "todo", true, callback);
        assertEquals("sts_20004|sts_20005|-|-|-|sts_14028|", texts("todo"));
        DialogLauncher.showOptionDialog(r, fm, "option", false, callback);
        assertEquals("sts_20004|sts_20005|-|-|sts_20006|sts_20007|", texts("option"));
        click("option", R.id.dialog_btn2);
        DialogLauncher.showMessageDialog(fm, "message", "Saved", callback);
        assertEquals("-|Saved|-|-|-|sts_14028|", texts("message"));
        click("message", R.id.dialog_btn1);
        assertEquals(List.of("cancel confirm", "action", "cancel option", "message"), calls);
    }

    @Test
    public void payAndShareDialogsTakeTheirSizesAndClose() {
        PayDialogFragment.PayCallback pay = new PayDialogFragment.PayCallback() {
            @Override
            public void onPay(String orderNo) {
                calls.add("pay " + orderNo);
            }

            @Override
            public void onPayCancel(String orderNo) {
            }
        };
        DialogLauncher.showPayDialog(fm, R.string.sts_14043, R.string.sts_14044, 1, "9.90", 1, "9.90", "A1", "5",
                pay, null, "book", "Order", new ArrayList<>(), 1, false);
        shown("FRAG_PAY");
        // This second order arrives while FRAG_PAY is already up; the texts below still show the
        // first order's title and amount, so the first dialog stays.
        DialogLauncher.showPayDialog(fm, R.string.sts_14043, 0, 1, "1.00", 1, "1.00", "B2", "6",
                null, null, "book", "Other", new ArrayList<>(), 1, false);
        assertEquals("Order|9.90|-|-|sts_14044|sts_14043|", texts("FRAG_PAY"));
        // The pay dialog's window takes both dimensions from resources, unlike the share dialog
        // below.
        assertEquals(r.getDimensionPixelSize(R.dimen.pay_dialog_width), size("FRAG_PAY").width);
        assertEquals(r.getDimensionPixelSize(R.dimen.pay_dialog_height), size("FRAG_PAY").height);
        // The listener is registered before the click, so the empty list afterwards shows that the
        // pay button calls onPay without sending any of these broadcasts.
        List<Intent> paySuccess = receive("book_pay_success", "viewer_book_pay_success", "series_pay_success");
        click("FRAG_PAY", R.id.dialog_btn1);
        assertNull(shown("FRAG_PAY"));
        // onPay receives A1, the order number of the kept first dialog.
        assertEquals(List.of("pay A1"), calls);
        assertEquals(List.of(), paySuccess);

        BookInfo book = new BookInfo();
        book.id = 5;
        book.name = "Book";
        DialogLauncher.shareBook(fm, book);
        // The share dialog shows the book's name as both title and message, with the share_close
        // string on btn1.
        assertEquals("Book|Book|-|-|-|" + r.getString(R.string.share_close) + "|", texts("FRAG_VVP_SHARE"));
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, size("FRAG_VVP_SHARE").width);
        // Its height is taken from share_dialog_width, while its width fills the parent.
        assertEquals(r.getDimensionPixelSize(R.dimen.share_dialog_width), size("FRAG_VVP_SHARE").height);
        DialogLauncher.dismissShareDialog(fm);
        assertNull(shown("FRAG_VVP_SHARE"));
    }

    @Test
    public void restoredMessageDialogKeepsItsTextsAndRecord() {
        PageRecord record = new PageRecord();
        record.pageId = 42;
        // Title, message and both button labels are passed in directly; after recreation "Yes"
        // shows on btn1 and "No" on btn2.
        MessageDialogFragment dialog = MessageDialogFragment.newInstance("turn", "Title", "Go on?", "Yes", "No", true, true);
        dialog.setRecord(record);
        dialog.show(fm, "turn");
        shown("turn");

        // recreate() destroys the activity and builds a new one, so the FragmentManager must be
        // fetched again; the old fm does not hold the restored dialog.
        screen.recreate();
        fm = screen.get().getSupportFragmentManager();
        assertEquals("Title|Go on?|-|-|No|Yes|", texts("turn"));
        ((MessageDialogFragment) shown("turn")).setCallback(callback);
        click("turn", R.id.dialog_btn1);
        // The restored instance received the callback just above; the click then reports page id
        // 42 from the record that came back with the dialog.
        assertEquals(List.of("turn 42"), calls);
    }
}
