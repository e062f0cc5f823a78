/*
 * Runs the media player screen on top of ViewerActivity. When the book's items load it takes over
 * the book's lessons, marks the opened lesson as pending media, syncs the stored records and shows
 * the video toolbar. The playing flag is set by a direct open, a playlist pick or a media page
 * turn and cleared when resources are released; it decides whether onPageReady writes the
 * now-playing line. playItem relies on the task list filled by onItemsLoaded.
 */
package com.bravano.vvportal.multimedia;

import android.os.Bundle;
import android.widget.TextView;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.account.task.VideoToolbarHelper;
import com.bravano.vvportal.activity.ViewerActivity;
import com.bravano.vvportal.multimedia.model.DownloadTask;
import com.bravano.vvportal.multimedia.model.DownloadTaskList;
import com.bravano.vvportal.multimedia.model.MediaSession;
import com.bravano.vvportal.multimedia.playback.MultimediaService;
import com.bravano.vvportal.multimedia.video.VideoToolbarFragment;
import com.bravano.vvportal.pdf.BookActivity;
import com.bravano.vvportal.qr.BookInfo;
import com.bravano.vvportal.record.MediaRecord;
import com.bravano.vvportal.record.PageRecord;
import com.bravano.vvportal.sync.BookRecordSet;
import com.bravano.vvportal.viewer.questionbank.data.model.QuestionAnswer;

import java.util.HashMap;

/**
 * The audio, video and course player. Its video toolbar holds the playlist. Playing the media is a
 * device's work, so the stand-in shows the name of the item that plays.
 */
public class MultimediaActivity extends ViewerActivity {
    /**
     * Handed out by getTaskList; when items load, its tasks field is set to the book's own list,
     * so both refer to the same lessons.
     */
    private final DownloadTaskList taskList = new DownloadTaskList();
    private final MediaSession mediaSession = new MediaSession();
    private boolean playing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout();
    }

    public DownloadTaskList getTaskList() {
        return taskList;
    }

    @Override
    public void setupLayout() {
        setContentView(R.layout.activity_viewer);
    }

    @Override
    public int[] getTabIds() {
        return new int[0];
    }

    /**
     * The item opened on plays at once, unless the playlist was asked for. A newer record of
     * another item is offered against the one opened on.
     */
    @Override
    public void onItemsLoaded(BookInfo book, Object data, int paymentId, boolean isQuestionBankOpen,
                              HashMap<Integer, Boolean> questionPayStatusMap, HashMap<String, QuestionAnswer> answerMap) {
        if (book == null) return;
        taskList.tasks = book.downloadTaskList.tasks;
        taskList.maxIndex = book.downloadTaskList.maxIndex;
        super.onItemsLoaded(book, data, paymentId, isQuestionBankOpen, questionPayStatusMap, answerMap);
        playing = !getIntent().getBooleanExtra("KEY_OPEN_MEDIA_PLAYLIST", false);
        // data, when present, must be a BookRecordSet. position is read after super.onItemsLoaded
        // and checked against the lesson count, so an index past the end skips the sync instead of
        // throwing.
        if (data != null && position < taskList.tasks.size()) {
            DownloadTask current = taskList.tasks.get(position);
            mediaSession.pendingMedia = new MediaRecord();
            mediaSession.pendingMedia.mediaId = current.resourceId;
            mediaSession.pendingMedia.timestamp = current.readTime;
            syncMediaRecords((BookRecordSet) data, mediaSession, taskList, current);
        }
        VideoToolbarFragment toolbar = VideoToolbarHelper.findVideoToolbar(getSupportFragmentManager());
        // A toolbar that exists but has no view yet is left alone; only one with a view is told to
        // show its list.
        if (toolbar == null) {
            VideoToolbarHelper.addVideoToolbar(getSupportFragmentManager().beginTransaction(), new VideoToolbarFragment());
        } else if (toolbar.getView() != null) {
            toolbar.showList();
        }
    }

    public BookInfo getBook() {
        return book;
    }

    /**
     * Plays the lesson chosen from the playlist: its book becomes the player's item, and the
     * lesson is recorded as played.
     */
    public void playItem(int position) {
        // position must lie within the task list, or get throws; playing is set first so that
        // onPageReady, whenever it runs next, writes the now-playing line.
        DownloadTask task = taskList.tasks.get(position);
        playing = true;
        MultimediaService.play(book);
        VideoToolbarHelper.saveRecord(position, book, task, taskList);
        moveToItem(task.resourceId);
    }

    @Override
    public void onPageReady() {
        super.onPageReady();
        // The line is written only while playing and while BookActivity.currentTask is set;
        // otherwise the text is left as it was.
        if (playing && BookActivity.currentTask != null) {
            ((TextView) findViewById(R.id.viewer_page)).setText(getString(R.string.viewer_playing, BookActivity.currentTask.title));
        }
    }

    @Override
    protected void onMediaTurnPage(MediaRecord mediaRecord, PageRecord pageRecord) {
        playing = true;
        super.onMediaTurnPage(mediaRecord, pageRecord);
    }

    @Override
    protected void releaseResources() {
        // Clearing the flag first means the onPageReady call that follows writes no playing line.
        playing = false;
        onPageReady();
    }

    @Override
    protected void onPayItemSuccess(int id, int type) {
        showBought(id);
    }

    @Override
    protected void onLoginNotify() {
        loadItems();
    }

    @Override
    protected void onViewerTouch() {
    }
}
