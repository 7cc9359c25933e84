package com.prirara.zeo;

public final class BuildConfig {
	public static final boolean log = false;
	/** Key of the maker's native media library: not ours to make, so it stays empty. */
	public static final String shortK = "";
}
