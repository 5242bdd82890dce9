/*
 * Jackson views; the integration view, as a subclass, also shows Default-tagged fields.
 */
package com.tellenix.glservice.interfaces.persistence;

public class GlsReservationEntryView {

   public static class ReservationEntryDefault {
   }

   public static class ReservationEntryIntegration
   extends ReservationEntryDefault {
   }
}
