/*
 * Stand-in for the maker's common library (com.ftcomm.www, not served anywhere reachable): the
 * answer to one HTTP request.
 */
package com.ftcomm.www.http;

public interface IFtHttpCallBack {
    /**
     * @param iHttpCode the HTTP status, or -101 when the request could not be made
     */
    void onResponse(int iHttpCode, FtRequest mRequest, FtResponse mResponse, String msg);
}
