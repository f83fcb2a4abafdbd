/*
 * Gives the views their styleable attribute array from the app's R.
 */
package com.valsavel.umamkhoir;

/**
 * Resource ids the views use, taken from the app's R.
 */
public final class LibraryResources {

	private LibraryResources() {
	}

	/**
	 * Named in lowercase like the R class it copies from.
	 */
	public static final class styleable {
		/**
		 * Attribute indices: 0 fit flags, 1 height ratio, 2 relative-to id, 3 width ratio.
		 */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
