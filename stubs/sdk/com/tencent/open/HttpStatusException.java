// Stand-in for the Tencent QQ SDK's HttpStatusException: the real open API service is not reachable here.
package com.tencent.open;

public class HttpStatusException extends Exception {
    public HttpStatusException(String message) { super(message); }
}
