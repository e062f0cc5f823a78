/*
 * Runs a search with hits, one without hits and a keyword request through SearchTaskRunner, each
 * tagged A or B. The tag is appended to the broadcast action, so search_search_successA and
 * search_search_successB can be awaited separately from one list.
 */
package com.bravano.vvportal.account.task;

import static com.bravano.vvportal.account.task.StoreDataTest.awaitAction;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.qr.BookInfo;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

/** Searches and keywords come from the backend, each under the caller's tag. */
public class SearchTaskRunnerTest extends AppTest {

    @Test
    @SuppressWarnings("unchecked")
    public void searchAnswersTheBackendsBooksAndKeywords() {
        launch();
        List<Intent> received = receive("search_search_successA", "search_search_successB", "search_keyword_successA");
        SearchTaskRunner.runSearch(1, "童话", "A");
        List<BookInfo> books = (List<BookInfo>) awaitAction(received, "search_search_successA").getSerializableExtra("KEY_WORKER_DATA");
        assertEquals(List.of("小王子", "格林童话"), books.stream().map(b -> b.name).collect(Collectors.toList()));
        // The second book comes with its two download tasks filled in.
        assertEquals(2, books.get(1).downloadTaskList.tasks.size());

        SearchTaskRunner.runSearch(1, "没有的书", "B");
        // A search with no hits still ends as a success, carrying an empty list.
        assertEquals(List.of(), awaitAction(received, "search_search_successB").getSerializableExtra("KEY_WORKER_DATA"));

        SearchTaskRunner.searchKeywords(90, "zh_CN", "A");
        Intent keywords = awaitAction(received, "search_keyword_successA");
        assertEquals(List.of("童话", "英语", "绘画"), keywords.getSerializableExtra("KEY_WORKER_DATA"));
        // The 90 passed as the first argument comes back under KEY_WORKER_FLAG.
        assertEquals(90, keywords.getIntExtra("KEY_WORKER_FLAG", 0));
    }
}
