// Stand-in for brandongogetap StickyHeaders (StickyLayoutManager), written from the app's calls, not the library's code.
package com.brandongogetap.stickyheaders;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler;

/**
 * A vertical LinearLayoutManager for a list whose headers come from the handler. In this
 * stand-in the headers scroll with the list like any other item.
 */
public class StickyLayoutManager extends LinearLayoutManager {

    private final StickyHeaderHandler headerHandler;
    private boolean elevateHeaders;

    public StickyLayoutManager(Context context, StickyHeaderHandler headerHandler) {
        super(context);
        this.headerHandler = headerHandler;
    }

    /**
     * Whether headers get a shadow.
     */
    public void elevateHeaders(boolean elevateHeaders) {
        this.elevateHeaders = elevateHeaders;
    }
}
