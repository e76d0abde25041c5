/* Stand-in for the uni-app runtime (not served by any registry): only the members this plug-in calls. */
package io.dcloud.feature.uniapp;

import android.content.Context;

/** One uni-app page: the plug-in's modules and components are created on its Context (an Activity). */
public class UniSDKInstance {
    private final Context mContext;

    public UniSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
