package wellefen.pack.lang.en_US;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
	public final static boolean DEBUG = true;
}
