// Stand-in for the Tencent QQ SDK's NetworkUnavailableException: the real open API service is not reachable here.
package com.tencent.open;

public class NetworkUnavailableException extends Exception {
    public NetworkUnavailableException(String message) { super(message); }
}
