package org.mitarex.avesha.mobilebank;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Empty shadows that let the real TabHost run under Robolectric, whose own TabHost stand-in
 * ignores the layout's tab host.
 */
public class RealTabHost {
	@Implements(TabHost.class)
	public static class ShadowHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class ShadowSpec {
	}
}
