/*
 * Opens lesson 1031 of book 103 from the store into MultimediaActivity and checks the playlist
 * shown by VideoToolbarHelper's fragment as the book downloads, is activated and has a lesson
 * chosen. Row text comes from BookOpenerTest.rows after the main looper is drained, so adapter
 * updates posted to it are shown first. The download, activation and buy list steps run through
 * their workers and end in broadcasts awaited by count. After that the playlist progress is
 * updated and the second row is clicked.
 */
package com.bravano.vvportal.account.task;

import static com.bravano.vvportal.account.task.BookOpenerTest.book;
import static com.bravano.vvportal.account.task.BookOpenerTest.openReader;
import static com.bravano.vvportal.account.task.BookOpenerTest.openStore;
import static com.bravano.vvportal.account.task.BookOpenerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.download.DownloadController;
import com.bravano.vvportal.multimedia.MultimediaActivity;
import com.bravano.vvportal.multimedia.adapter.MediaAdapter;
import com.bravano.vvportal.multimedia.playback.MultimediaService;

import org.junit.Test;

import java.util.List;

/**
 * The player's playlist follows the book's download through VideoToolbarHelper, shows no
 * progress of a lesson that is locked until the book is bought, and plays and records the lesson chosen from it.
 */
public class VideoToolbarHelperTest extends AppTest {

    private static String rows(RecyclerView list) {
        // Drains the main looper first so that posted adapter changes reach the RecyclerView
        // before its rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        return BookOpenerTest.rows(list);
    }

    @Test
    public void playlistFollowsTheDownloadAndPlaysTheChosenLesson() {
        BookStoreActivity store = openStore();
        BookOpener.getInstance().openBookLesson(store, 103, 7, "vvp-demo", "b103", 4, 1031, true);
        MultimediaActivity reader = openReader(store, MultimediaActivity.class).get();
        shadowOf(Looper.getMainLooper()).idle();
        // The toolbar fragment's root view is the playlist RecyclerView.
        RecyclerView list = (RecyclerView) VideoToolbarHelper.findVideoToolbar(reader.getSupportFragmentManager()).getView();
        assertEquals("Unit 1|Unit 2", rows(list));

        // Only Unit 1 is in the trial of the unbought book, so only its progress shows.
        List<Intent> done = receive("download_ok");
        DownloadController.processBookInfo(book(103));
        // The lessons' states and the book's broadcast arrive in either order.
        await("the download", () -> done.size() == 1 && reader.getTaskList().tasks.get(1).status == 3);
        // Only the trial lesson shows its progress; the locked one reads 0% although its task has
        // reached status 3.
        assertEquals("Unit 1 100%|Unit 2 0%", rows(list));
        // Once the guest activates the book and its buy list is stored, the book read from the
        // tables is bought and the rest of its lessons unlock; the unbought course stays locked.
        List<Intent> stored = receive("activate_success", "get_buy_list_success");
        PersonalTaskRunner.activate("VVP-0001", -1, -1, -1, -1, null, null, null);
        await("the activation", () -> stored.size() == 1);
        // The buy list is requested only after the activation's broadcast, so the stored list
        // includes the activated book.
        BuyListWorker.requestBuyList("tag", 0);
        await("the buy list", () -> stored.size() == 2);
        // book(103) is read again and is now bought; book(104) stays locked.
        assertTrue(PlaybackPolicy.isUnlocked(book(103)));
        assertFalse(PlaybackPolicy.isUnlocked(book(104)));
        // Updating row 1 to 100 with the now unlocked book makes its progress show.
        VideoToolbarHelper.updateListItemProgress(1, 100, book(103), reader.getTaskList(), (MediaAdapter) list.getAdapter());
        assertEquals("Unit 1 100%|Unit 2 100%", rows(list));

        // Clicking the second row plays Unit 2 of book 103 and names it in viewer_page.
        list.getChildAt(1).performClick();
        assertEquals(103, MultimediaService.getCurrentItem().id);
        assertEquals("正在播放：Unit 2", text(reader, R.id.viewer_page));
        // Waits until the played lesson's task has a readTime above 0.
        await("the played lesson recorded", () -> book(103).downloadTaskList.tasks.get(1).readTime > 0);
    }
}
