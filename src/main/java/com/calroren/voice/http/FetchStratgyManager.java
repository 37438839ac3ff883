/*
 * One shared instance records, per category, whether the first package page was fetched and the
 * last page the server reported. Its methods are synchronized because RxRemoteDataFetcher sets the
 * last page from an io thread while screens may read it.
 */
package com.calroren.voice.http;

import java.util.HashMap;
import java.util.Map;

/**
 * Per category: whether the first page of packages was fetched, and the last page that the
 * server reported (-1 until a page has been fetched).
 */
public class FetchStratgyManager {
    public enum FetchStatus {
        NONE, FETCHED_SUCCEED
    }

    private static FetchStratgyManager instance;
    private final Map<Integer, FetchStatus> firstPageStatus = new HashMap<>();
    private final Map<Integer, Integer> lastPages = new HashMap<>();

    public static synchronized FetchStratgyManager getInstance() {
        if (instance == null) {
            instance = new FetchStratgyManager();
        }
        return instance;
    }

    public synchronized boolean isPackageListFirstPageFetched(int categoryId) {
        // A category with no entry counts as not fetched.
        return firstPageStatus.get(categoryId) == FetchStatus.FETCHED_SUCCEED;
    }

    public synchronized void setPackageListFirstPageFetchStatus(int categoryId, FetchStatus status) {
        firstPageStatus.put(categoryId, status);
    }

    public synchronized int getPackageListLastPage(int categoryId) {
        Integer lastPage = lastPages.get(categoryId);
        // For example, after the server reports lastPage 5 for category 2 this returns 5; for a
        // category never fetched it returns -1.
        return lastPage == null ? -1 : lastPage;
    }

    public synchronized void setPackageListLastPage(int categoryId, int lastPage) {
        lastPages.put(categoryId, lastPage);
    }
}
