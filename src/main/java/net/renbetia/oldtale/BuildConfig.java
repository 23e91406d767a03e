package net.renbetia.oldtale;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
