// Stand-in of the uni-app host's (Weex) API, which no registry serves: the base of a Weex-style
// module. The host sets both instance fields to the page that loaded the module.
package com.taobao.weex.common;

import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

public abstract class WXModule extends UniModule {
    public UniSDKInstance mWXSDKInstance;
}
