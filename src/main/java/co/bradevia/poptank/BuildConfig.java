package co.bradevia.poptank;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
