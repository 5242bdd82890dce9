/*
 * Holds the Jackson view classes that choose which GlsPartition properties are written. Jackson
 * writes a property tagged with a view when the active view is that class or a subclass of it.
 * Each subclass here therefore shows at least what its parent shows. The Hostid views add the host
 * ID to the active or orphan slice views, and the Integration and WithLineItemInfo views extend
 * those. The classes also carry static holders: an int array, logger arrays and an orphan timeout.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.glservice.logging.FormatLogger;

public final class GlsPartitionView {
   private static int[] sizes;

   static {
      if (getSizes() != null) {
         setSizes(new int[4]);
      }

   }

   public static void setSizes(int[] sizes) {
      GlsPartitionView.sizes = sizes;
   }

   public static int[] getSizes() {
      return sizes;
   }
   /**
    * GlsPartition tags nothing with the Integration views directly, so each of them shows what its
    * parent view shows.
    */
   public static class PartitionIntegrationViewActive
   extends PartitionViewActive {
   }
   public static class PartitionIntegrationViewActiveHostid
   extends PartitionViewActiveHostid {
   }

   public static class PartitionIntegrationViewOrphans
   extends PartitionViewOrphans {
   }

   public static class PartitionIntegrationViewOrphansHostid
   extends PartitionViewOrphansHostid {
   }

   /**
    * Selects activeFeatureSlices in GlsPartition; serializing with this view alone leaves out the
    * host ID, which needs PartitionViewActiveHostid.
    */
   public static class PartitionViewActive
   extends PartitionViewDefault {
      private static FormatLogger[] activeLoggers;

      static {
         // After class load activeLoggers is an array of five slots, each null until a caller
         // stores loggers in it.
         if (getActiveLoggers() == null) {
            setActiveLoggers(new FormatLogger[5]);
         }

      }

      public static void setActiveLoggers(FormatLogger[] activeLoggers) {
         PartitionViewActive.activeLoggers = activeLoggers;
      }

      public static FormatLogger[] getActiveLoggers() {
         return activeLoggers;
      }
   }

   public static class PartitionViewActiveHostid
   extends PartitionViewActive {
   }

   public static class PartitionViewDefault {
      private static FormatLogger[] loggers;

      static {
         if (getLoggers() != null) {
            setLoggers(new FormatLogger[5]);
         }

      }

      public static void setLoggers(FormatLogger[] loggers) {
         PartitionViewDefault.loggers = loggers;
      }

      public static FormatLogger[] getLoggers() {
         return loggers;
      }
   }

   /**
    * Selects featureSlices in GlsPartition, not activeFeatureSlices.
    */
   public static class PartitionViewOrphans
   extends PartitionViewDefault {
      private static int orphanTimeout;

      static {
         if (getOrphanTimeout() != 0) {
            setOrphanTimeout(60);
         }

      }

      public static void setOrphanTimeout(int orphanTimeout) {
         PartitionViewOrphans.orphanTimeout = orphanTimeout;
      }

      public static int getOrphanTimeout() {
         return orphanTimeout;
      }

      /**
       * Returns 125 while orphanTimeout is still 0, its value after class load, and 0 once
       * setOrphanTimeout has stored any non-zero value; for example, after setOrphanTimeout(30) it
       * returns 0.
       */
      public static int defaultTimeout() {
         int timeout;
         if (getOrphanTimeout() == 0) {
            timeout = 125;
         } else {
            timeout = 0;
         }

         return timeout;
      }
   }

   /**
    * Adds the host ID to what PartitionViewOrphans shows.
    */
   public static class PartitionViewOrphansHostid
   extends PartitionViewOrphans {
   }

   /**
    * The views below add the line items of the features to the view they extend.
    */
   public static class PartitionViewActiveWithLineItemInfo
   extends PartitionViewActive {
   }

   public static class PartitionViewActiveHostIdWithLineItemInfo
   extends PartitionViewActiveHostid {
   }

   public static class PartitionViewOrphansWithLineItemInfo
   extends PartitionViewOrphans {
   }

   public static class PartitionViewOrphansHostIdWithLineItemInfo
   extends PartitionViewOrphansHostid {
   }

   public static class PartitionIntegrationViewActiveWithLineItemInfo
   extends PartitionIntegrationViewActive {
   }
}
