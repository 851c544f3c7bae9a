// Stand-in for brandongogetap StickyHeaders (exposed.StickyHeader), written from the app's calls, not the library's code.
package com.brandongogetap.stickyheaders.exposed;

/**
 * Marks the adapter items that are headers.
 */
public interface StickyHeader {
}
