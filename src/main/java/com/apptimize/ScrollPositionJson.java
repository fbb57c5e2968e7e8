/*
 * JSONObject filled from a view's getScrollX and getScrollY at construction, which also keeps the
 * view and its ViewTreeNode.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

class ScrollPositionJson extends JSONObject {
    final View view;
    final ViewTreeNode viewTree;

    ScrollPositionJson(ViewTreeNode viewTreeNode, View view) throws JSONException {
        this.viewTree = viewTreeNode;
        this.view = view;
        put("", view.getScrollX());
        put("", view.getScrollY());
    }
}
