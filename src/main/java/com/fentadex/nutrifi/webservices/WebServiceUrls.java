package com.fentadex.nutrifi.webservices;

/** Paths of the backend calls, relative to their host. */
public final class WebServiceUrls {

    /**
     * Begins with a slash, so join it to a host that has no trailing slash.
     */
    public static final String attachCommentToReport = "/recordComments/add";

    private WebServiceUrls() {
    }
}
