package com.galtenor.assetsonly.net;

/**
 * An HTTP answer: the status code, -1 when the connection failed, and the body.
 */
public class NetworkResponse {
    public int code;
    public String body;

    public NetworkResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }
}
