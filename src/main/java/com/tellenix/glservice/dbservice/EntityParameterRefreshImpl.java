/*
 * Reattaches entity-typed method arguments to the persistence context before a method runs.
 * getParameterRefs classifies each argument once from its runtime type, its id and any NoRefresh
 * annotation, and refreshParameters then acts on each argument by that class. New entities lose
 * their id and version, refreshable objects refresh themselves, and stored entities are swapped
 * for the copy loaded from their repository, or refreshed in place for features. The last server
 * instance argument seen is bound to the request bean when a web request is active. Log and
 * exception texts come from a static string table built once when the class loads.
 */
package com.tellenix.glservice.dbservice;

import com.tellenix.glservice.Metrics;
import com.tellenix.glservice.annotations.NoRefresh;
import com.tellenix.glservice.entities.BaseEntity;
import com.tellenix.glservice.exceptions.OptimisticLockRefreshException;
import com.tellenix.glservice.interfaces.persistence.GlsBackOfficeResponse;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsReservation;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.glservice.interfaces.persistence.GlsReservationGroup;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstanceCapabilityData;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstanceReservationData;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstanceSyncData;
import com.tellenix.glservice.interfaces.persistence.PersistentRefreshable;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.repositories.GlsBackOfficeResponseRepository;
import com.tellenix.glservice.repositories.GlsClientRepository;
import com.tellenix.glservice.repositories.GlsFeatureRepository;
import com.tellenix.glservice.repositories.GlsReservationEntryRepository;
import com.tellenix.glservice.repositories.GlsReservationGroupRepository;
import com.tellenix.glservice.repositories.GlsReservationRepository;
import com.tellenix.glservice.repositories.GlsServerInstanceCapabilityDataRepository;
import com.tellenix.glservice.repositories.GlsServerInstanceRepository;
import com.tellenix.glservice.repositories.GlsServerInstanceReservationDataRepository;
import com.tellenix.glservice.repositories.GlsServerInstanceSyncDataRepository;
import com.tellenix.glservice.request.GlsRequest;
import com.tellenix.glservice.types.FeatureToggle;
import com.tellenix.lm.FlxException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import javax.persistence.EntityManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.RequestContextHolder;

public class EntityParameterRefreshImpl
    implements EntityParameterRefresh {

    private static final FormatLogger logger =
            FormatLogger.getLogger(EntityParameterRefreshImpl.class);

    /**
     * Each repository below is injected by a setter and used only to reload an entity of its own
     * type by id.
     */
    private GlsServerInstanceRepository instanceRepository;

    private GlsFeatureRepository featureRepository;

    private GlsClientRepository clientRepository;

    private GlsReservationGroupRepository reservationGroupRepository;

    private GlsReservationRepository reservationRepository;

    private GlsReservationEntryRepository reservationEntryRepository;

    private GlsServerInstanceSyncDataRepository syncDataRepository;

    private GlsServerInstanceCapabilityDataRepository capabilityDataRepository;

    private GlsServerInstanceReservationDataRepository reservationDataRepository;

    private GlsBackOfficeResponseRepository boResponseRepository;

    private GlsRequest requestBean;

    private EntityManager entityManager;

    private Metrics metricsUtil;

    @Autowired
    protected void setInstanceRepository(
            GlsServerInstanceRepository instanceRepository) {
        this.instanceRepository = instanceRepository;
    }

    @Autowired
    protected void setFeatureRepository(
            GlsFeatureRepository featureRepository) {
        this.featureRepository = featureRepository;
    }

    @Autowired
    protected void set(
            GlsClientRepository clientRepository) {
        this.clientRepository = clientRepository;
    }

    @Autowired
    protected void setRGroupRepository(
            GlsReservationGroupRepository rGroupRepository) {
        this.reservationGroupRepository = rGroupRepository;
    }

    @Autowired
    protected void setRRepository(
            GlsReservationRepository rRepository) {
        this.reservationRepository = rRepository;
    }

    @Autowired
    protected void setREntryRepository(
            GlsReservationEntryRepository rEntryRepository) {
        this.reservationEntryRepository = rEntryRepository;
    }

    @Autowired
    protected void setSyncDataRepository(
            GlsServerInstanceSyncDataRepository syncDataRepository) {
        this.syncDataRepository = syncDataRepository;
    }

    @Autowired
    protected void setCapaDataRepository(
            GlsServerInstanceCapabilityDataRepository capaDataRepository) {
        this.capabilityDataRepository = capaDataRepository;
    }

    @Autowired
    protected void setRsrvDataRepository(
            GlsServerInstanceReservationDataRepository rsrvDataRepository) {
        this.reservationDataRepository = rsrvDataRepository;
    }

    /**
     * Optional: when no back-office response repository exists, resolveBoResponse hands its
     * argument back unchanged.
     */
    @Autowired(required = false)
    protected void setBoResponseRepository(
            GlsBackOfficeResponseRepository boResponseRepository) {
        this.boResponseRepository = boResponseRepository;
    }

    /**
     * Optional bean; refreshParameters calls it only while RequestContextHolder reports active
     * request attributes.
     */
    @Autowired(required = false)
    protected void setRequestBean(GlsRequest requestBean) {
        this.requestBean = requestBean;
    }

    /**
     * The entity manager is used only by refreshFeature, which refreshes features in place instead
     * of reloading them.
     */
    @Autowired
    protected void setEm(EntityManager em) {
        this.entityManager = em;
    }

    @Autowired
    public void setMetricsUtil(Metrics metricsUtil) {
        this.metricsUtil = metricsUtil;
    }

    /**
     * Refreshes feature or resolve it by id.
     *
     * @param paramObj - must be a feature
     * @return - found or detached feature
     */
    private GlsFeature refreshFeature(Object paramObj) {
        // The cast assumes refreshParameters has already checked the type with instanceof.
        GlsFeature feature = (GlsFeature)paramObj;
        try {
            // Refresh reloads the state of a managed instance; JPA throws a runtime exception for
            // a detached one, which sends control to the repository fallback below.
            entityManager.refresh(paramObj);
        } catch (RuntimeException ex) {
            logger.error(messages[1], ex);
            // If the id is null the original, unrefreshed feature is returned; otherwise the
            // result may be null when no row exists, and the caller turns that null into an
            // OptimisticLockRefreshException.
            Long id = feature.getId();
            if (id != null) {
                feature =
                    this.featureRepository.findById(id.longValue())
                        .orElse(null);
            }
        }
        return feature;
    }

    /**
     * Resolves client by id.
     *
     * @param paramObj - must be a client
     * @return - found client
     */
    private GlsClient resolveClient(Object paramObj)  {
        GlsClient feature = (GlsClient)paramObj;
        Long id = feature.getId();
        // The returned object is a new repository-loaded instance, not the argument, so the caller
        // must store it back into the argument array.
        if (id != null) {
            feature =
                this.clientRepository.findById(id.longValue())
                    .orElse(null); 
        }
        return feature;
    }

    private GlsReservationGroup resolveReservationGroup(Object paramObj)
            {
        GlsReservationGroup group = (GlsReservationGroup)paramObj;
        Long id = group.getId();
        if (id != null) {
            group =
                this.reservationGroupRepository.findById(id.longValue())
                    .orElse(null);
        }
        return group;
    }

    private GlsReservation resolveReservation(Object paramObj)
            {
        GlsReservation reservation = (GlsReservation)paramObj;
        Long id = reservation.getId();
        if (id != null) {
            reservation =
                this.reservationRepository.findById(id.longValue())
                    .orElse(null);
        }
        return reservation;
    }

    private GlsReservationEntry resolveReservationEntry(
            Object paramObj)  {
        GlsReservationEntry entry = (GlsReservationEntry)paramObj;
        Long id = entry.getId();
        if (id != null) {
            entry =
                this.reservationEntryRepository.findById(id.longValue())
                    .orElse(null);
        }
        return entry;
    }

    private GlsServerInstanceSyncData resolveSyncData(Object paramObj)
            {
        GlsServerInstanceSyncData data = (GlsServerInstanceSyncData)paramObj;
        Long id = data.getId();
        if (id != null) {
            data =
                this.syncDataRepository.findById(id.longValue())
                    .orElse(null);
        }
        return data;
    }

    private GlsServerInstanceCapabilityData resolveCapabilityData(
            Object paramObj)  {
        GlsServerInstanceCapabilityData data =
                (GlsServerInstanceCapabilityData)paramObj;
        Long id = data.getId();
        if (id != null) {
            data =
                this.capabilityDataRepository.findById(id.longValue())
                    .orElse(null);
        }
        return data;
    }

    private GlsServerInstanceReservationData resolveReservationData(
            Object paramObj)  {
        GlsServerInstanceReservationData data =
                (GlsServerInstanceReservationData)paramObj;
        Long id = data.getId();
        if (id != null) {
            data =
                this.reservationDataRepository.findById(id.longValue())
                    .orElse(null);
        }
        return data;
    }

    private GlsBackOfficeResponse resolveBoResponse(Object paramObj)
            {
        GlsBackOfficeResponse data = (GlsBackOfficeResponse)paramObj;
        Long id = data.getId();
        // Without the optional repository the detached argument is kept, so the caller never sees
        // null here and raises no lock exception.
        if (id != null && this.boResponseRepository != null) {
            data =
                this.boResponseRepository.findById(id.longValue())
                    .orElse(null);
        }
        return data;
    }

    private GlsServerInstance resolveServerInstance(Object paramObj)
            {
        GlsServerInstance data = (GlsServerInstance)paramObj;
        Long id = data.getId();
        if (id != null) {
            data =
                this.instanceRepository.findById(id.longValue())
                    .orElse(null);
        }
        return data;
    }

    /**
     * Both arrays are indexed by the same position, so paramKinds must be at least as long as obj,
     * normally because it came from getParameterRefs on the same arguments.
     */
    @Override
    public Object[] refreshParameters(Object[] obj,
                                      RuntimeFlags[] paramKinds) {
        // Holds the most recent resolved server instance; with several such arguments the later
        // one wins, and with none it stays null and null is bound.
        GlsServerInstance sInstance = null;
        if (obj != null)
            for (int i = 0; i < obj.length; i++) {
                if (obj[i] != null) {
                    // Clearing id and version makes the entity count as new, so persisting it
                    // inserts a row instead of merging into an existing one.
                    if (paramKinds[i] == RuntimeFlags.NEW_ENTITY_PARAM) {
                        BaseEntity entity = (BaseEntity)obj[i];
                        entity.setId(null);
                        entity.setVersion((Long)null);
                    } else if (paramKinds[i] ==
                               RuntimeFlags.PERSISTENCE_REFRESHABLE_PARAM) {
                        PersistentRefreshable refreshable =
                            (PersistentRefreshable)obj[i];
                        try {
                            // A FlxException from refresh is logged and rethrown as
                            // OptimisticLockRefreshException carrying the argument's class, so
                            // callers handle one exception type.
                            refreshable.refresh();
                        } catch (FlxException be) {
                            logger.error(be.getLocalizedMessage());
                            throw new OptimisticLockRefreshException(messages[5] +
                                                                     refreshable.getClass());
                        }
                    } else if (paramKinds[i] == RuntimeFlags.ENTITY_PARAM &&
                               obj[i] instanceof
                               BaseEntity) {
                        BaseEntity entity = (BaseEntity)obj[i];
                        // Only entities that already have an id are reloaded; an ENTITY_PARAM with
                        // a null id passes through unchanged.
                        if (entity.getId() != null) {
                            Class clazz = obj[i].getClass();
                            // When extended metrics are on, a counter named by a table prefix plus
                            // the class simple name is incremented for each reloaded argument.
                            if (FeatureToggle.EXTENDED_METRICS.isEnabled())
                                this.metricsUtil.counter(messages[2] +
                                                                     clazz.getSimpleName(), new String[0]).increment();
                            // The checks run in order and the first matching type wins, so an
                            // object implementing two of these interfaces is handled by the
                            // earlier branch only.
                            if (obj[i] instanceof GlsServerInstance) {
                                obj[i] =
                                        this.resolveServerInstance((GlsServerInstance)obj[i]);
                                // Captured after resolution, so the bound server is the
                                // repository-loaded copy, not the caller's object.
                                sInstance =
                                        (GlsServerInstance)obj[i];
                            } else if (obj[i] instanceof GlsReservationGroup)
                                obj[i] =
                                        this.resolveReservationGroup(obj[i]);
                            else if (obj[i] instanceof GlsReservation)
                                obj[i] =
                                        this.resolveReservation(obj[i]);
                            else if (obj[i] instanceof GlsReservationEntry)
                                obj[i] =
                                        this.resolveReservationEntry(obj[i]);
                            else if (obj[i] instanceof GlsFeature)
                                obj[i] = this.refreshFeature(obj[i]);
                            else if (obj[i] instanceof GlsClient)
                                obj[i] = this.resolveClient(obj[i]);
                            else if (obj[i] instanceof GlsServerInstanceSyncData)
                                obj[i] = this.resolveSyncData(obj[i]);
                            else if (obj[i] instanceof GlsServerInstanceCapabilityData)
                                obj[i] = this.resolveCapabilityData(obj[i]);
                            else if (obj[i] instanceof GlsServerInstanceReservationData)
                                obj[i] =
                                        this.resolveReservationData(obj[i]);
                            else if (obj[i] instanceof GlsBackOfficeResponse)
                                obj[i] = this.resolveBoResponse(obj[i]);
                            else
                                logger.warn(messages[0] +
                                            obj[i].getClass().getSimpleName());
                            // A null here means the row for this id is gone, reported with the
                            // class and id. An unrecognised type only logs a warning and keeps its
                            // original object, so it never reaches this throw.
                            if (obj[i] == null)
                                throw new OptimisticLockRefreshException(messages[4] +
                                                                         clazz +
                                                                         messages[3] +
                                                                         entity.getId());
                        }
                    }
                }
            }
        // Binding only with request attributes present lets the method run outside a web request
        // without touching the request-scoped bean.
        if (RequestContextHolder.getRequestAttributes() != null)
            this.requestBean.bindServer(sInstance);
        return obj;
    }

    private boolean hasNoRefreshAnnotation(Annotation[][] annotations,
                                           int parNum) {
        // Guards an index past the annotation array, which yields false rather than an exception.
        if (annotations != null && parNum < annotations.length)
            for (Annotation annotation : annotations[parNum]) {
                if (annotation instanceof NoRefresh)
                    return true;
            }
        return false;
    }

    @Override
    public RuntimeFlags[] getParameterRefs(Method m, Object[] params) {
        // Precedence per argument: null, then a NoRefresh annotation, then PersistentRefreshable,
        // then BaseEntity, else unknown. For example, an annotated entity is marked unknown and
        // left alone.
        RuntimeFlags[] kind = new RuntimeFlags[params.length];
        // Annotations are indexed by declared parameter position, which is why
        // hasNoRefreshAnnotation bounds-checks against the call's argument count.
        Annotation[][] annotations = m.getParameterAnnotations();
        for (int i = 0; i < params.length; i++)
            if (params[i] == null)
                kind[i] = RuntimeFlags.NULL_PARAM;
            else if (hasNoRefreshAnnotation(annotations, i))
                kind[i] = RuntimeFlags.UNKNOWN_PARAM;
            else if (params[i] instanceof PersistentRefreshable) {
                kind[i] = RuntimeFlags.PERSISTENCE_REFRESHABLE_PARAM;
            } else if (params[i] instanceof BaseEntity) {
                BaseEntity entity = (BaseEntity)params[i];
                // The id decides the kind: an entity with id 7 becomes ENTITY_PARAM and is
                // reloaded later, one with a null id becomes NEW_ENTITY_PARAM and has its version
                // cleared.
                kind[i] =
                        entity.getId() == null ? RuntimeFlags.NEW_ENTITY_PARAM :
                        RuntimeFlags.ENTITY_PARAM;
            } else
                kind[i] = RuntimeFlags.UNKNOWN_PARAM;
        return kind;
    }

    /**
     * Built once in the static block; indexes 0 to 5 are read by the methods above for log and
     * exception texts.
     */
    private static final String[] messages;

    static {
        String[] decoded = new String[6];
        // The returned count is the next free slot, so the second call appends after the first
        // call's entries instead of overwriting them.
        int count = unpackStrings("", 'D', 45, decoded, 0);
        unpackStrings("", '$', 10, decoded, count);
        messages = decoded;
    }

    /*
     * Splits a packed string into length-prefixed chunks (the first length is
     * passed separately) and unmasks every chunk into the target array.
     */
    private static int unpackStrings(String packed, int firstLength, int seed,
                                     String[] target, int count) {
        // The first chunk length comes from the parameter; each later length is the numeric value
        // of the single char that follows the previous chunk.
        int length = firstLength;
        int pos = 0;
        while (true) {
            // A chunk that would run past the end stops decoding without storing it, leaving that
            // slot of the target untouched.
            if (pos + length > packed.length()) return count;
            char[] chars = packed.substring(pos, pos + length).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                // Each char is XORed with the seed combined with a position mask, and the mask
                // position restarts at zero for every chunk.
                chars[k] = (char) (chars[k] ^ (seed ^ maskAt(k)));
            }
            // Interning returns the canonical pooled instance for each decoded text.
            target[count++] = new String(chars).intern();
            pos += length;
            if (pos >= packed.length()) {
                return count;
            }
            // As a trace: with a first length of 3, chars 0 to 2 form a chunk, the char at
            // position 3 gives the next length, and the next chunk starts at position 4.
            length = packed.charAt(pos);
            pos++;
        }
    }

    /**
     * The mask repeats every seven positions, so index 9 uses the same value as index 2.
     */
    private static int maskAt(int index) {
        switch (index % 7) {
            case 0:
                return 2;
            case 1:
                return 105;
            case 2:
                return 66;
            case 3:
                return 1;
            case 4:
                return 114;
            case 5:
                return 34;
            default:
                return 79;
        }
    }
}
