package com.ralvodor.lib.utils;

/**
 * Basic utilities for dealing with URLs
 *
 */
public class UrlUtil {

    private UrlUtil() {
        // not allowed to instantiate
    }

    private static final String SCHEME_INDICATOR_STR = "://";

    /**
     * Strip the scheme from the url (e.g. http:// or https://)
     *
     * @param url url to strip
     * @return url with scheme removed
     */
    public static String stripScheme(String url) {
        // Null or empty input is returned unchanged.
        if (!StringUtil.isNullOrEmpty(url)) {
            final int schemeEndInd = url.indexOf(SCHEME_INDICATOR_STR);
            if (schemeEndInd >= 0) {
                url = url.substring(schemeEndInd + SCHEME_INDICATOR_STR.length());
            }
        }
        return url;
    }
}
