/*
 * Stand-in for the maker's common library (com.ftcomm.www, not served anywhere reachable): one
 * HTTP response, its code and body.
 */
package com.ftcomm.www.http;

public class FtResponse {
    private final int code;
    private final String body;

    public FtResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "FtResponse{code=" + code + ", body=" + body + "}";
    }
}
