/*
 * Contract for a capped collection of clients that also records their usages and keeps a start
 * time, an end time and a last-sync timestamp. The cap can be changed through setLimit.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.lm.binary.Timestamp;

import java.util.List;

public interface ClientRegistry {

  /**
   * Interface fields are implicitly public static final, and both defaults here are 10.
   */
  public static final int DEFAULT_LIMIT = 10;

  public static final int DEFAULT_BATCH_SIZE = 10;

  boolean isEnabled();

  void setLimit(int limit);

  int getLimit();

  boolean containsClient(GlsClient client);

  void addClient(GlsClient client);

  void recordUsage(GlsUsage ud);

  void setLastSync(Timestamp ld);

  Timestamp getStartTime();

  Timestamp getEndTime();

  List<GlsClient> getClients();

  boolean hasUsage(GlsUsage usage);

}
