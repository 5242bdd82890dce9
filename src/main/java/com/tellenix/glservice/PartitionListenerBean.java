/*
 * Holds the partition listeners in a synchronized list and runs a caller's action on each one in
 * turn. After construction a PartitionLogger is registered, and later add and remove calls change
 * the set that forEachListener visits.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.PartitionListener;
import com.tellenix.glservice.interfaces.PartitionListenerRegistry;

import javax.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

public class PartitionListenerBean implements PartitionListenerRegistry {
    
    private final List<PartitionListener> listeners = 
        Collections.synchronizedList(new ArrayList<>());
    
    @PostConstruct
    public void init() {
        addListener(new PartitionLogger());
    }
    
    public void addListener(PartitionListener listener) {
        listeners.add(listener);
    }
    
    public void removeListener(PartitionListener listener) {
        // Removes only the first entry equal to the listener, so a listener added twice stays
        // registered once.
        listeners.remove(listener);
    }
    
    @Override
    public void forEachListener(Consumer<? super PartitionListener> action) {
        Objects.requireNonNull(action);
        // Listeners are visited in registration order, and an action that throws stops the
        // remaining listeners from being called.
        for (PartitionListener listener : new ArrayList<>(listeners)) action.accept(listener);
    } 

}
