package com.bravano.vvportal.reader.task;

import com.bravano.vvportal.qr.BookInfo;
import com.bravano.vvportal.viewer.questionbank.data.model.QuestionAnswer;

import java.util.HashMap;

/**
 * A reader's loading work. It outlives activity recreation inside DataFragment, so its listener
 * is swapped to the current activity and cleared while none is attached.
 */
public class ViewerTask {
    public interface Listener {
        void onItemsLoaded(BookInfo book, Object data, int paymentId, boolean isQuestionBankOpen,
                           HashMap<Integer, Boolean> questionPayStatusMap, HashMap<String, QuestionAnswer> answerMap);

        void onPageReady();
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Once cancelled, the task reports nothing more to its listener.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        listener = null;
    }
}
