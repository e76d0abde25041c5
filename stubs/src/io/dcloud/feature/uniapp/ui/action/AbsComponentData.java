/* Stand-in for the uni-app runtime (not served by any registry): only the members this plug-in calls. */
package io.dcloud.feature.uniapp.ui.action;

/** The attributes a page gives a component. */
public class AbsComponentData {
}
