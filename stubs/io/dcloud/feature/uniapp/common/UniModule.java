// Stand-in of the uni-app host's API, which no registry serves: the base of a uni-app module. The
// host sets mUniSDKInstance to the page that loaded the module and hands on the results of the
// activities that the module starts.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
