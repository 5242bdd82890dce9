package com.tellenix.glservice;

import com.tellenix.glservice.conversions.DateConversions;
import com.tellenix.glservice.entities.GlsClientEntity;
import com.tellenix.glservice.exceptions.LicensingFault;
import com.tellenix.glservice.interfaces.ClientCriterion;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.types.CriteriaField;
import com.tellenix.lm.binary.Timestamp;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.data.jpa.domain.Specification;

public class ClientSpecifications {

    private static final Map<CriteriaField, GlsClientSpecificationSource> CLIENT_CRITERIA_HANDLERS;
    private static final String[] STRINGS;

    // Decodes the encrypted string table in two parts, each with its own key
    static
    {
        String[] strings = new String[22];
        int totalStrings = 0;
        String str = "";
        int m = str.length();
        char c = '\u000b';
        int key = 17;
        boolean lastPart = false;
        int i = -1;
        while (true)
        {
            i++;
            char[] chars = str.substring(i, i + c).toCharArray();
            for (int j = 0; j < chars.length; j++)
            {
                int shift;
                switch (j % 7)
                {
                    case 0 :
                        shift = 36;
                        break;
                    case 1 :
                        shift = 38;
                        break;
                    case 2 :
                        shift = 119;
                        break;
                    case 3 :
                        shift = 59;
                        break;
                    case 4 :
                        shift = 77;
                        break;
                    case 5 :
                        shift = 91;
                        break;
                    default :
                        shift = 27;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ shift));
            }
            strings[totalStrings++] = new String(chars).intern();
            if ((i += c) < m)
            {
                c = str.charAt(i);
                continue;
            }
            if (lastPart)
            {
                break;
            }
            str = "";
            m = str.length();
            c = '\u009f';
            i = -1;
            key = 64;
            lastPart = true;
        }
        STRINGS = strings;
        CLIENT_CRITERIA_HANDLERS = new ClientCriteriaHandlers();
    }

    private ClientSpecifications()
    {
    }

    /**
     * Get all clients of the given instance AND (modified after given time)
     * AND matching all given criteria.
     *
     * @param instance     GLS server instance to filter on
     * @param currentTime  time to filter clients with a later value
     * @param criteria     optional criteria to filter on
     */
    public static Specification<GlsClientEntity> byInstanceDateAndCriteria(
        GlsServerInstance instance, Date currentTime, List<ClientCriterion> criteria
    ) throws LicensingFault
    {
        Specification r = Specification.where(
            byInstance(instance)
        ).and(
            modifiedAfter(currentTime)
        );

        if (criteria != null)
        {
            for (ClientCriterion criterion : criteria)
            {
                if (!CLIENT_CRITERIA_HANDLERS.containsKey(criterion.getField()))
                {
                    throw new LicensingFault(STRINGS[11], new Object[]{criterion.getField().name()});
                }
                r = r.and(CLIENT_CRITERIA_HANDLERS.get(criterion.getField()).byHostId(criterion.getValue()));
            }
        }

        return r;
    }

    public static Specification<GlsClientEntity> byDateAndCriteria(
        Date currentTime, List<ClientCriterion> criteria
    ) throws LicensingFault
    {
        Specification r = Specification.where(modifiedAfter(currentTime));
        if (criteria != null)
        {
            for (ClientCriterion criterion : criteria)
            {
                if (!CLIENT_CRITERIA_HANDLERS.containsKey(criterion.getField()))
                {
                    throw new LicensingFault(STRINGS[8], new Object[]{criterion.getField().name()});
                }
                r = r.and(CLIENT_CRITERIA_HANDLERS.get(criterion.getField()).byHostId(criterion.getValue()));
            }
        }
        return r;
    }

    /**
     *
     * @param instance       GLS server instance
     * @param syncThreshold  sync time to filter clients with a later value
     */
    public static Specification<GlsClientEntity> byInstanceAndSyncThreshold(
        GlsServerInstance instance, final Timestamp syncThreshold
    )
    {
        return Specification.where(
            byInstance(instance)
        ).and(
            syncedAfter(syncThreshold.getMilliseconds())
        );
    }

    public static Specification<GlsClientEntity> byInstance(
        final GlsServerInstance instance)
    {
        return (Specification<GlsClientEntity> & Serializable) (
                (root, query, cb) -> cb.equal(root.get(STRINGS[4]), instance)
            );
    }

    public static Specification<GlsClientEntity> modifiedAfter(
        final Date currentTime)
    {
        return (Specification<GlsClientEntity> & Serializable) (
                (root, query, cb) -> cb.greaterThan(
                root.get(STRINGS[13]), currentTime.getTime())
            );
    }

    public static Specification<GlsClientEntity> byConversionDate()
    {
        return (Specification<GlsClientEntity> & Serializable) (
                (root, query, cb) -> cb.equal(
                root.get(STRINGS[12]), DateConversions.getDate().getTime())
            );
    }

    /**
     *
     * @param syncThreshold  sync time in milliseconds to filter on
     */
    public static Specification<GlsClientEntity> syncedAfter(
        final long syncThreshold)
    {
        return (Specification<GlsClientEntity> & Serializable) (
                (root, query, cb) -> cb.greaterThan(
                root.get(STRINGS[10]), syncThreshold)
            );
    }

}
