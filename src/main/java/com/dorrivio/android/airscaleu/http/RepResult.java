package com.dorrivio.android.airscaleu.http;

/**
 * 服务器应答的外层: {"rep": {"code": 0, "msg": "...", "data": {...}}}
 */
public class RepResult<T> {

    public T rep;

    public static class Response {
        //0 成功, 1 token 无效
        public int code;
        public String msg;
    }
}
