/*
 * Shadow classes that let the real TabActivity and TabHost code run. The empty shadows declare no
 * @Implementation methods, so the framework methods run unchanged, and Group and Activity inherit
 * Embedded's finish. Manager replaces LocalActivityManager with one activity controller per tab
 * id, the current id and whether the parent is resumed. startActivity uses these to pause the tab
 * being left and to create or resume the tab being shown. The parent's dispatch calls drive the
 * rest of the lifecycle.
 */
package com.quarera.phoenix;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How Robolectric hosts the app's tab screens (MainActivity, SetMenuActivity,
 * CondimentGroupActivity, SplitActivity), named in robolectric.properties. Robolectric's own
 * shadows of TabActivity and TabHost keep fake tabs apart from the layout, so those are replaced by
 * shadows that implement nothing and the framework's own code runs. The framework's
 * LocalActivityManager starts tab activities through parts of ActivityThread that Robolectric does
 * not host, so Manager starts them with Robolectric's activity controller instead, embedded in their
 * parent under their tab's id, and pauses and resumes them as the parent and the tabs change.
 * An embedded activity's finish() hands on to its parent, as the framework's Activity.finish does.
 */
public final class RealTabs {
	@Implements(android.app.Activity.class)
	public static class Embedded extends ShadowActivity {
		@Implementation
		protected void finish() {
			// A parent means the activity is embedded, so the parent's finishFromChild decides;
			// without one the ordinary shadow behaviour applies.
			if (getParent() != null)
				getParent().finishFromChild(realActivity);
			else
				super.finish();
		}
	}

	@Implements(ActivityGroup.class)
	public static class Group extends Embedded {
	}

	@Implements(TabActivity.class)
	public static class Activity extends Group {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(LocalActivityManager.class)
	public static class Manager {
		/**
		 * The manager itself, whose private mParent field gives the hosting activity.
		 */
		@RealObject
		private LocalActivityManager real;
		/**
		 * Kept until dispatchDestroy; the insertion order makes stop and destroy visit tabs in the
		 * order they were first started.
		 */
		private final Map<String, ActivityController<? extends android.app.Activity>> controllers =
				new LinkedHashMap<>();
		private String currentId;
		/**
		 * True between dispatchResume and dispatchPause; a new or switched-to tab is resumed only
		 * while it holds.
		 */
		private boolean resumed;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			ActivityController<? extends android.app.Activity> old = current();
			ActivityController<? extends android.app.Activity> c = controllers.get(id);
			// Leaving a different tab while the parent is resumed pauses that tab; starting the
			// current id again leaves it alone.
			if (old != null && old != c && resumed)
				old.pause();
			if (c == null) {
				try {
					// Builds the class named in the intent's component; a missing class becomes
					// IllegalArgumentException.
					c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
							.asSubclass(android.app.Activity.class), intent);
				} catch (ClassNotFoundException e) {
					throw new IllegalArgumentException(e);
				}
				controllers.put(id, c);
				c.create();
				// The parent goes into the child's mParent for the real Activity code and into its
				// shadow for Embedded.finish's getParent.
				android.app.Activity parent = ReflectionHelpers.getField(real, "mParent");
				ReflectionHelpers.setField(c.get(), "mParent", parent);
				((ShadowActivity) Shadow.extract(c.get())).setParent(parent);
				ReflectionHelpers.setField(c.get(), "mEmbeddedID", id);
				// Embedded screens never have a title (Window.setContainer); the window here was
				// made before the parent was known, so its title bar is hidden instead.
				android.view.View title = c.get().getWindow().getDecorView().findViewById(android.R.id.title);
				if (title != null)
					((android.view.View) title.getParent()).setVisibility(android.view.View.GONE);
				// Start and postCreate always run; resume follows only if the parent is already
				// resumed, otherwise dispatchResume resumes the tab later.
				c.start().postCreate(null);
				if (resumed)
					c.resume().postResume();
			} else if (old != c && resumed) {
				// An existing tab shown again is only resumed, never recreated.
				c.resume();
			}
			currentId = id;
			return c.get().getWindow();
		}

		private ActivityController<? extends android.app.Activity> current() {
			return currentId == null ? null : controllers.get(currentId);
		}

		@Implementation
		protected android.app.Activity getActivity(String id) {
			ActivityController<? extends android.app.Activity> c = controllers.get(id);
			return c == null ? null : c.get();
		}

		@Implementation
		protected android.app.Activity getCurrentActivity() {
			return current() == null ? null : current().get();
		}

		@Implementation
		protected String getCurrentId() {
			return currentId;
		}

		/**
		 * Left empty because tabs are created in startActivity; no state is saved or restored, and
		 * saveInstanceState returns null.
		 */
		@Implementation
		protected void dispatchCreate(Bundle state) {
		}

		@Implementation
		protected Bundle saveInstanceState() {
			return null;
		}

		@Implementation
		protected void dispatchResume() {
			resumed = true;
			// Only the current tab follows the parent's resume and pause; background tabs stay
			// paused.
			if (current() != null)
				current().resume();
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			resumed = false;
			if (current() != null)
				current().pause();
		}

		@Implementation
		protected void dispatchStop() {
			// Stops every tab, including those already paused in the background.
			for (ActivityController<? extends android.app.Activity> c : controllers.values())
				c.stop();
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends android.app.Activity> c : controllers.values())
				c.destroy();
			// The manager is empty afterwards, so a later startActivity builds new activities.
			controllers.clear();
			currentId = null;
		}
	}

	private RealTabs() {
	}
}
