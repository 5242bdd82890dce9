package com.tellenix.glservice.db;

import com.tellenix.glservice.interfaces.PartitionService;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.dbservice.ReservationService;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.PartitionSaveDispatcher;
import com.tellenix.glservice.interfaces.persistence.ReservationSaveDispatcher;
import com.tellenix.glservice.interfaces.persistence.SaveDispatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the entities that one operation changes and writes them together, each through the
 * service that stores its kind: server instances and other entities through the {@link DbService},
 * reservations through the {@link ReservationService}, partitions through the
 * {@link PartitionService}.
 */
public class EntitySaver {

    private final DbService dbService;

    private final ReservationService reservationService;

    private final PartitionService partitionService;

    private final List<Object> pending = new ArrayList<>();

    public EntitySaver(DbService dbService, ReservationService reservationService) {
        this(dbService, reservationService, null);
    }

    public EntitySaver(DbService dbService, ReservationService reservationService, PartitionService partitionService) {
        this.dbService = dbService;
        this.reservationService = reservationService;
        this.partitionService = partitionService;
    }

    /**
     * Marks an entity to be written by {@link #save()}; an entity marked twice is written once.
     */
    public void save(Object entity) {
        for (Object each : pending) {
            if (each == entity) {
                return;
            }
        }
        pending.add(entity);
    }

    /**
     * Writes the marked entities in the order they were marked, then forgets them.
     */
    public void save() {
        List<Object> toSave = new ArrayList<>(pending);
        pending.clear();
        for (Object entity : toSave) {
            if (entity instanceof GlsServerInstance) {
                dbService.saveServerInstance((GlsServerInstance) entity);
            } else if (entity instanceof ReservationSaveDispatcher) {
                ((ReservationSaveDispatcher) entity).save(reservationService);
            } else if (entity instanceof PartitionSaveDispatcher) {
                ((PartitionSaveDispatcher) entity).save(partitionService);
            } else if (entity instanceof SaveDispatcher) {
                ((SaveDispatcher) entity).save(dbService);
            } else {
                throw new IllegalArgumentException("Not an entity: " + entity);
            }
        }
    }
}
