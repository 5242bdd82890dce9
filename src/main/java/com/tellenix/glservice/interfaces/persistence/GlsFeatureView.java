package com.tellenix.glservice.interfaces.persistence;

/**
 * Defines the layered views used when rendering Features to JSON.
 * Each view includes everything included by the views it extends.
 *
 */
public class GlsFeatureView {

	
	/**
	 * This is the set of attributes which will be included when 
	 * any Feature Views are applied.
	 *
	 */
	public static class FeatureDefault {
		private static String[] names;
		static {
			if (names != null) {
				names = new String[3];
			}
		}
		/**
		 * Stores the caller's array itself; getNames hands back that same static array to every
		 * caller.
		 */
		public static void setNames(String[] names) {
			GlsFeatureView.FeatureDefault.names = names;
		}
		public static String[] getNames() {
			return names;
		}
	}
	
	/**
	 * Adds the integration attributes to the slices view.
	 *
	 */
	public static class FeatureIntegration extends FeatureSlices {}
	/**
	 * Extends FeatureDefault, so this view also includes all default properties.
	 * FeatureIntegration extends this in turn.
	 */
	public static class FeatureSlices extends FeatureDefault {

		/**
		 * Static, so one array is shared by every user of the view.
		 */
		private static int[] sliceIndexes;
		static {
			// At class load the field is still null, so the view starts with an array of three
			// zeros.
			if (sliceIndexes == null) {
				sliceIndexes = new int[3];
			}
		}
		/**
		 * Keeps the caller's array. Later changes to it show up in getSliceIndexes, and passing
		 * null makes the getter return null.
		 */
		public static void setSliceIndexes(int[] sliceIndexes) {
			GlsFeatureView.FeatureSlices.sliceIndexes = sliceIndexes;
		}
		public static int[] getSliceIndexes() {
			return sliceIndexes;
		}
	}
}
