package com.mp.zaipang.browse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/** Small helpers of the browse tests: the rows and headers of a list, the screen a tap opened. */
class Screens {

	/** The list's own adapter (inside the header/footer wrapper), or null before one is set. */
	static ListAdapter rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** The number of data rows, 0 before an adapter is set. */
	static int count(ListView list) {
		return rows(list) == null ? 0 : rows(list).getCount();
	}

	/** Row i as the list would show it. */
	static View row(ListView list, int i) {
		return rows(list).getView(i, null, list);
	}

	/** The view with that id in the list's header views. */
	static <T extends View> T header(ListView list, int id) {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getHeadersCount(); i++) {
			T v = adapter.getView(i, null, list).findViewById(id);
			if (v != null) return v;
		}
		for (int i = adapter.getCount() - adapter.getFootersCount(); i < adapter.getCount(); i++) {
			T v = adapter.getView(i, null, list).findViewById(id);
			if (v != null) return v;
		}
		return null;
	}

	/** The first descendant of the group (itself included) whose tag is that value. */
	static View withTag(View v, Object tag) {
		if (tag.equals(v.getTag())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withTag(((ViewGroup) v).getChildAt(i), tag);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The screen that the activity started last (and forgets it). */
	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** The class name that an intent opens. */
	static String target(Intent intent) {
		return intent.getComponent().getClassName();
	}
}
