/*
 * Stand-in for the maker's common library (com.ftcomm.www, not served anywhere reachable): one
 * HTTP request as the SDK sent it, for its logs.
 */
package com.ftcomm.www.http;

public class FtRequest {
    private final String url;
    private final String body;

    public FtRequest(String url, String body) {
        this.url = url;
        this.body = body;
    }

    @Override
    public String toString() {
        return "FtRequest{url=" + url + ", body=" + body + "}";
    }
}
