// Stand-in of the uni-app host's API, which no registry serves: the answer channel back to
// JavaScript.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
