// Stand-in for brandongogetap StickyHeaders (exposed.StickyHeaderHandler), written from the app's calls, not the library's code.
package com.brandongogetap.stickyheaders.exposed;

import java.util.List;

/**
 * Gives the layout manager the adapter's items, so it can tell which are {@link StickyHeader}s.
 */
public interface StickyHeaderHandler {
    List<?> getAdapterData();
}
