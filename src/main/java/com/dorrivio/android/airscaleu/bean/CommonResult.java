/*
 * Answer that carries only rep.code and rep.msg.
 */
package com.dorrivio.android.airscaleu.bean;

import com.dorrivio.android.airscaleu.http.RepResult;

public class CommonResult extends RepResult<CommonResult.Rep> {

    public static class Rep extends Response {
    }
}
