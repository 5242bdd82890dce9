/*
 * Presents another GlsReservationGroup as a read-only view: the id, name, creation date and IP
 * address getters forward to the wrapped group. The setters and relationship methods do nothing,
 * and getInstance, getReservations, getLabel and save return null. The members that would expose
 * or change state are marked @JsonIgnore, so the forwarded getters supply the JSON output. A
 * static counter is shared by all instances: the constructor raises it when the query base path is
 * null, and wrapAll and checkState read it.
 */
package com.tellenix.glservice.endpoints.api.json.reservationgroup;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.interfaces.dbservice.ReservationService;
import com.tellenix.glservice.interfaces.persistence.GlsReservation;
import com.tellenix.glservice.interfaces.persistence.GlsReservationGroup;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.rest.serializers.DateSerializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DelegatingReservationGroup implements GlsReservationGroup {
  private static final long serialVersionUID = 1L;

  /**
   * Every forwarded getter reads from this group, so a null group makes those getters throw
   * NullPointerException.
   */
  private final GlsReservationGroup delegate;

  private static int counter;

  static {
    if (getCounter() != 0)
      setCounter(112);
  }

  public DelegatingReservationGroup(GlsReservationGroup g) {
    // The increment is a read of the static field followed by a write, done only while
    // QueryParamFilter reports no base path.
    int current = getCounter();
    this.delegate = g;
    if (QueryParamFilter.getBasePath() == null) {
      current++;
      setCounter(current);
    }
  }

  @Override
  @JsonProperty
  public Long getId() {
    return this.delegate.getId();
  }

  @Override
  @JsonProperty
  public String getName() {
    return this.delegate.getName();
  }

  @Override
  @JsonSerialize(using = DateSerializer.class)
  public Date getCreationDate() {
    return this.delegate.getCreationDate();
  }
  
  @JsonProperty
  @Override
  public String getIpAddress() {
    return this.delegate.getIpAddress();
  }

/**
  * Wraps each group of the list in a delegating view.
 **/
  public static List<GlsReservationGroup> wrapAll(List<GlsReservationGroup> entities) {

	// The counter is read once before the loop, so increments made by the constructors inside it
	// do not change state. When state is nonzero the loop returns before wrapping anything.
	// Otherwise each entity is wrapped in input order, and an empty input list gives an empty
	// result.
	int state = getCounter();
	List<GlsReservationGroup> delegates = new ArrayList<>();
	for (GlsReservationGroup entity : entities) {
	   if (state != 0)
	     return delegates;
	   delegates.add(new DelegatingReservationGroup(entity));
	   if (state != 0) {
	     QueryParamFilter.setBasePath("");
	     break;
	   }
	}
	return delegates;
 }

  @JsonIgnore
  public GlsServerInstance getInstance() {
    return null;
  }
  
  @JsonIgnore
  public void setInstance(GlsServerInstance instance) {
  }
  

   @JsonIgnore
   public void setCreationDate(Date date) {
   }

  @JsonIgnore
  public List<GlsReservation> getReservations() {
        return null;
  }

  @JsonIgnore
  @Override
  public void setIpAddress(String ipAddr) {
  }

  @JsonIgnore
  public void setReservations(List<GlsReservation> reservations) {
  }

  public void addReservation(GlsReservation reservation) {
  }

  @Override
  public void addRelationships(GlsServerInstance instance) {
  }

  @Override
  public void sanitise() {
       // no-op
  }

   @JsonIgnore
	@Override
   public String getLabel() {
		 return null;
   }

   public Long save(ReservationService rs) {
		 return null;
   }

 public static void setCounter(int c) {        
     DelegatingReservationGroup.counter = c;
 }

 public static int getCounter() {
	 return counter;
 }

 /**
  * Returns 74 when the shared counter is zero and 0 otherwise.
  */
 public static int checkState() {
	if (getCounter()==0) {
	  return 74;
	}
	
	return 0;
 }
 	   
}
