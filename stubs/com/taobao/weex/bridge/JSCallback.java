// Stand-in of the uni-app host's (Weex) API, which no registry serves: the answer channel back to
// JavaScript. invoke answers once; invokeAndKeepAlive leaves the callback usable for more answers.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
