/*
 * Keeps two ordered lists of scheme-plus-host base addresses, one for http and one for https,
 * where the first entry of the selected list is the preferred one. The https toggle picks which
 * list getSchemaHostList and bestSchemaHost read. setHttpList and setHttpsList move entries from a
 * comma-separated string to the front, and sortSchemaHosts rotates a list so a given address comes
 * first. Public methods are synchronized on the instance, so these reorderings do not interleave.
 */
package com.valrelia.android.dc.domain.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;

public class SchemaHostList {

    private LinkedList<String> httpList;
    private LinkedList<String> httpsList;
    private boolean isHttps = false;

    public SchemaHostList() {
        httpList = new LinkedList<>();
        httpsList = new LinkedList<>();
        String[] httpSchemaHost = new String[]{
                "http://line3-realtime-api.datacenter.example",
                "http://line1-realtime-api.datacenter.example"};
        String[] httpsSchemaHost = new String[]{
                "https://line3-realtime-api.datacenter.example",
                "https://line1-realtime-api.datacenter.example"};
        httpList.addAll(Arrays.asList(httpSchemaHost));
        httpsList.addAll(Arrays.asList(httpsSchemaHost));
    }

    public synchronized SchemaHostList setHttpList(String hostlist) {
        parse(httpList, hostlist);
        return this;
    }

    public synchronized SchemaHostList setHttpsList(String hostlist) {
        parse(httpsList, hostlist);
        return this;
    }

    public synchronized void setHttpsToggle(int toggle) {
        this.isHttps = toggle == 1;
    }

    /**
     * Returns a copy, so callers can iterate over it or change it without affecting the stored
     * order.
     */
    public synchronized ArrayList<String> getSchemaHostList() {
        return isHttps ? new ArrayList<>(httpsList) : new ArrayList<>(httpList);
    }

    public synchronized void sortSchemaHosts(String schema, String host) {

        if (TextUtils.isEmpty(schema) || TextUtils.isEmpty(host)) {
            return;
        }

        String schemaHost = schema + "://" + host;
        LinkedList<String> current = null;
        // A scheme other than http or https leaves current null, and sort then does nothing.
        if (TextUtils.equals(schema.toLowerCase(Locale.getDefault()), "http")) {
            current = httpList;
        } else if (TextUtils.equals(schema.toLowerCase(Locale.getDefault()), "https")) {
            current = httpsList;
        }

        sort(current, schemaHost);
    }

    // Rotates the list until schemaHost is at the front
    private void sort(LinkedList<String> list, String schemaHost) {
        // If schemaHost is not in the list, the loop rotates size times and leaves the list in its
        // starting order.
        if (list == null) {
            return;
        }
        int size = list.size();
        for (int i = 0; i < size; i ++) {
            String first = list.getFirst();
            if (TextUtils.equals(first, schemaHost)) {
                return;
            }
            list.addLast(first);
            list.removeFirst();
        }
    }

    public synchronized String bestSchemaHost() {
        // Neither list can be empty: each starts with two entries, and parse and sort only reorder
        // or add, so get(0) always finds an element.
        return isHttps ? httpsList.get(0) : httpList.get(0);
    }

    /**
     * Walking the items backwards and pushing each one to the front keeps their given order at the
     * head, and any earlier copy is removed first. For example, [A, B] with "C,A" becomes [A, B]
     * and then [C, A, B]. hostlist must not be null.
     */
    private void parse(LinkedList<String> target, String hostlist) {
        String[] item = hostlist.split(",");
        for (int i = item.length - 1; i >= 0; i--) {
            String schemaHost = item[i];

            if (target.contains(schemaHost)) {
                target.remove(schemaHost);
            }
            target.addFirst(schemaHost);
        }
    }
}
