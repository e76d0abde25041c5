/* Stand-in for the uni-app runtime (not served by any registry): only the members this plug-in calls. */
package io.dcloud.feature.uniapp.bridge;

/** A JavaScript callback: invoke answers once, invokeAndKeepAlive lets more answers follow. */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
