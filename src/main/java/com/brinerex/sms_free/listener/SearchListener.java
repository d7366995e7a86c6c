/*
 * Callback interface whose one method takes a keyword string.
 */
package com.brinerex.sms_free.listener;

public interface SearchListener {
    void doSearch(String keyword);
}
