/*
 * Listener that additionally accepts Event objects through its handle method.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.events.Event;

public interface EventHandler extends Listener {

  public void handle(Event evt);
}
