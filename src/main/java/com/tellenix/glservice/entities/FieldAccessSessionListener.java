package com.tellenix.glservice.entities;

import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.descriptors.changetracking.DeferredChangeDetectionPolicy;
import org.eclipse.persistence.internal.descriptors.InstanceVariableAttributeAccessor;
import org.eclipse.persistence.internal.descriptors.PersistenceObjectAttributeAccessor;
import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.sessions.SessionEvent;
import org.eclipse.persistence.sessions.SessionEventAdapter;

/**
 * Session event listener (persistence-unit property {@code eclipselink.session-event-listener})
 * that has EclipseLink read and write the entities' fields by reflection.
 * <p>
 * The entity classes carry the weaving interfaces themselves. For a class that directly implements
 * {@code PersistenceObject}, EclipseLink (ClassDescriptor.preInitialize, during login) gives every
 * field-access mapping a {@link PersistenceObjectAttributeAccessor}, which goes through the
 * entity's {@code _persistence_get/_persistence_set}; for a class that directly implements
 * {@code PersistenceWeavedChangeTracking} it chooses attribute change tracking, which relies on the
 * entity's property-change events. Both are keyed by attribute names the entities keep in their
 * string tables. Before login this listener sets deferred change detection on every descriptor
 * (changes are found by comparing with the backup clone); after login, when the descriptors are
 * initialized, it replaces each {@link PersistenceObjectAttributeAccessor} by an
 * {@link InstanceVariableAttributeAccessor} on the same field, also in the aggregate (embedded)
 * descriptors.
 */
public class FieldAccessSessionListener extends SessionEventAdapter {

    @Override
    public void preLogin(SessionEvent event) {
        for (ClassDescriptor descriptor : event.getSession().getDescriptors().values()) {
            descriptor.setObjectChangePolicy(new DeferredChangeDetectionPolicy());
        }
    }

    @Override
    public void postLogin(SessionEvent event) {
        for (ClassDescriptor descriptor : event.getSession().getDescriptors().values()) {
            useFieldAccess(descriptor);
        }
    }

    /**
     * Puts a reflective field accessor in place of each weaving accessor of the descriptor and of
     * the aggregate descriptors its mappings hold.
     */
    static void useFieldAccess(ClassDescriptor descriptor) {
        for (DatabaseMapping mapping : descriptor.getMappings()) {
            if (mapping.getAttributeAccessor() instanceof PersistenceObjectAttributeAccessor) {
                InstanceVariableAttributeAccessor accessor = new InstanceVariableAttributeAccessor();
                accessor.setAttributeName(mapping.getAttributeName());
                accessor.initializeAttributes(descriptor.getJavaClass());
                mapping.setAttributeAccessor(accessor);
            }
            if (mapping.isAggregateMapping() && mapping.getReferenceDescriptor() != null
                    && mapping.getReferenceDescriptor() != descriptor) {
                useFieldAccess(mapping.getReferenceDescriptor());
            }
        }
    }
}
