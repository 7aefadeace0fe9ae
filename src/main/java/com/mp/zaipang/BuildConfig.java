package com.mp.zaipang;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
