/*
 * Keeps a browsing history of HistoryEntry objects as a stack whose top is the page being shown,
 * with a home URL standing in when the history runs out. push records an entry and remembers its
 * URL as current. pop discards the top and hands back the entry beneath it, or a made-up home
 * entry once the stack is empty. isHomeUrl and isCurrentUrl let callers test a URL against the
 * home page and the last pushed page.
 */
package com.ixtatix.instantphr.iphr.navigation;

import android.util.Log;

import java.io.Serializable;
import java.net.URI;
import java.util.Stack;

public class BackStack implements Serializable {
    private static final String TAG = "BackStack";
    /**
     * Index 0 is the bottom of the stack; the last pushed entry sits at the end.
     */
    Stack<HistoryEntry> stack = new Stack<HistoryEntry>();
    private String homeUrl;
    private String lastPoppedUrl;

    public BackStack() {
    }

    public BackStack(String hUrl) {
        homeUrl = hUrl;
    }

    private String currentUrl;

    public boolean isHomeUrl(String url) {
        // With no home URL set, nothing counts as home, not even a path that would match below.
        if (homeUrl == null || homeUrl.isEmpty())
            return false;

        try {
            URI uri = new URI(url);
            // Matches on the lowercased path alone, so a URL whose path is /x/Home.aspx counts as
            // home whatever its host or query. A string that URI rejects, or one with a null path,
            // lands in the catch and falls back to the whole-string comparison below.
            if (uri.getPath().toLowerCase().contains("/home.aspx") || uri.getPath().toLowerCase().contains("/applandingpage.aspx"))
                return true;
        } catch (Exception ex) {
            // not a usable URI, fall back to comparing the whole url
        }
        return homeUrl.compareToIgnoreCase(url) == 0;
    }

    public void setHomeUrl(String url) {
        homeUrl = url;
    }

    public void push(HistoryEntry entry) {
        Log.d(TAG, "Count before push BackStack : " + stack.size());
        Log.d(TAG, "Trying to add: " + entry.getUrl());
        // Only push moves currentUrl; pop leaves it at the last pushed URL.
        currentUrl = entry.getUrl();
        stack.push(entry);
        Log.i(TAG, "Push " + entry.getUrl() + " now @ size  " + stack.size());
        dumpStack();
    }

    public void clear() {
        stack.clear();
    }

    public HistoryEntry pop() {
        Log.d(TAG, "Popping  size" + stack.size());

        // Stack.pop throws EmptyStackException on an empty stack, so callers check isEmpty first.
        HistoryEntry entry = stack.pop();

        Log.d(TAG, "Popped : " + entry.getUrl());
        lastPoppedUrl = entry.getUrl();

        dumpStack();
        Log.i(TAG, "Count BackStack" + stack.size());

        // Returns the new top, not the removed entry: with [A, B, C], popping drops C and returns
        // B, which stays on the stack. With [A], the stack empties and a fresh home entry with no
        // items, position 0 and not visible is returned instead.
        if (stack.size() == 0) {
            Log.d(TAG, "popping return " + homeUrl);
            return new HistoryEntry(homeUrl, null, 0, false);
        } else {
            Log.d(TAG, "popping return" + stack.get(stack.size() - 1));
            return stack.get(stack.size() - 1);
        }
    }

    public boolean isEmpty() {
        return stack.size() == 0;
    }

    public boolean hasSingleEntry() {
        dumpStack();
        Log.d(TAG, "Size =" + stack.size());

        return (stack.size() == 1);
    }

    public String dumpStack() {
        StringBuilder dump = new StringBuilder();
        if (stack.size() > 0) {
            for (int i = 0; i < stack.size(); i++)
                dump.append("Stack of i = " + i + " Element : " + stack.elementAt(i).getUrl() + " \n");
        }
        return dump.toString();
    }

    public boolean isCurrentUrl(String url) {
        if (currentUrl == null || currentUrl.isEmpty())
            return false;
        return currentUrl.equalsIgnoreCase(url);
    }

    public String getCurrentUrl() {
        return currentUrl;
    }
}
