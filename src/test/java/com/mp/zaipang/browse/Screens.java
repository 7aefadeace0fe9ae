package com.mp.zaipang.browse;

import android.view.View;
import android.view.ViewGroup;

/** A small helper of the browse tests: the view of a banner or an image pager by its tag. */
class Screens {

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
}
