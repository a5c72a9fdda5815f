/*
 * Stand-in for the maker's com.beldetia.search.mcs.SearchMode (not available).
 */
package com.beldetia.search.mcs;

public enum SearchMode {
    FAST, NORMAL
}
