/* Stand-in for the uni-app runtime (not served by any registry): only the members this plug-in calls. */
package io.dcloud.feature.uniapp.ui.component;

/** The container a component is placed in. */
public class AbsVContainer {
}
