/*
 * Prepares the arguments of a persistence call before it runs, in two passes. describeParameters
 * classifies each argument as null, left alone, refreshable, new entity or stored entity.
 * convertArguments then acts on each kind: it clears the ids of new entities, refreshes
 * refreshable ones, and swaps each stored entity for the copy loaded from its repository by id_2.
 * A stored entity that can no longer be found raises OptimisticLockRefreshException. Once a web
 * request is bound to the thread, the last server instance argument is handed to the request bean.
 * Message texts come from a small string table, decoded on first use.
 */
package com.tellenix.glservice.dbservice;

import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.MetricsUtil;
import com.tellenix.glservice.RequestBean;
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
import com.tellenix.glservice.types.ConfigFlag;
import com.tellenix.lm.FlxException;

import javax.persistence.EntityManager;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Marshals arguments of methods passed through the persistence layer: new entities get their ids cleared,
 * refreshable parameters are refreshed and detached entity references are replaced by their persistent state.
 */
public class EntityParamResolver implements ParameterMarshaller {

  /**
   * Assigned as the last step of the static block, after the string table has been built.
   */
  private static final FormatLogger log;

  /**
   * Raw entries of the string table, six of them, filled by the static block in the order they are
   * unpacked.
   */
  private static final String[] encodedStrings;
  /**
   * Cache parallel to encodedStrings; a slot stays null until decodeString first decodes that
   * entry.
   */
  private static final String[] decodedStrings;

  /**
   * One repository per supported entity type; each resolve method uses only its own repository, to
   * reload an entity by its id_2.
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
  /**
   * Injected optionally and may stay null; resolveBoResponse then returns the argument unchanged
   * instead of reloading it.
   */
  private GlsBackOfficeResponseRepository boResponseRepository;
  /**
   * Optional as well; convertArguments writes the server instance into it only while request
   * attributes are bound to the thread.
   */
  private RequestBean requestBean;

  /**
   * Used only by refreshFeature, which refreshes features in place rather than reloading them.
   */
  private EntityManager entityManager;
  
  /**
   * Only touched when the EXTENDED_METRICS flag is enabled, so it is not needed for the main path.
   */
  private MetricsUtil metricsUtil;

  // Unpacks the encoded string table; strings are decoded lazily by decodeString()
  static {
    String[] strings = new String[6];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    // The first chunk has a fixed length; after that, the char just before each chunk gives its
    // length, and offset is advanced past that char.
    char chunkLength = 8;
    int offset = -1;

    decoding:
    while (true) {
      // The XOR key starts at 64 for the first segment; the second segment, entered at the bottom
      // of the inner loop, uses 73.
      int key = 64;
      offset++;
      String chunk = data.substring(offset, offset + chunkLength);
      int mode = -1;

      while (true) {
        char[] chars = chunk.toCharArray();
        int pos = 0;
        do {
          // The per-position mask repeats every seven chars and is combined with the current key
          // before the XOR, so a char's position in its chunk affects how it is restored.
          int mask = switch (pos % 7) {
            case 0 -> 50;
            case 1 -> 20;
            case 2 -> 123;
            case 3 -> 27;
            case 4 -> 90;
            case 5 -> 58;
            default -> 47;
          };
          chars[pos] = (char) (chars[pos] ^ (key ^ mask));
          pos++;
        } while (pos < chars.length);

        // Entries are stored in unpacking order, and count must not pass the six slots of the
        // array.
        strings[count++] = new String(chars).intern();

        // mode is -1 while reading the first segment and 0 once the second segment has started;
        // reaching the end of the second segment ends the whole unpacking.
        if (mode == 0) {
          if ((offset += chunkLength) >= dataLength) {
            break decoding;
          }
          chunkLength = data.charAt(offset);
        } else {
          // If more data remains in the first segment, the next chunk length is read and the outer
          // loop restarts with key 64; otherwise the code switches to the second segment.
          if ((offset += chunkLength) < dataLength) {
            chunkLength = data.charAt(offset);
            continue decoding;
          }
          data = "";
          dataLength = data.length();
          chunkLength = '-';
          offset = -1;
        }

        key = 73;
        offset++;
        chunk = data.substring(offset, offset + chunkLength);
        mode = 0;
      }
    }

    encodedStrings = strings;
    decodedStrings = new String[6];
    // The logger is created after the table, so nothing logged during unpacking could use it.
    log = FormatLogger.getLogger(EntityParamResolver.class);
  }

  /**
   * Spring calls these setters after construction; convertArguments needs the relevant
   * repositories set before its first call.
   */
  @Autowired
  protected void setInstanceRepository(GlsServerInstanceRepository instanceRepository) {
    this.instanceRepository = instanceRepository;
  }

  @Autowired
  protected void setFeatureRepository(GlsFeatureRepository featureRepository) {
    this.featureRepository = featureRepository;
  }

  @Autowired
  protected void set(GlsClientRepository clientRepository) {
    this.clientRepository = clientRepository;
  }

  @Autowired
  protected void setRGroupRepository(GlsReservationGroupRepository rGroupRepository) {
    this.reservationGroupRepository = rGroupRepository;
  }

  @Autowired
  protected void setRRepository(GlsReservationRepository rRepository) {
    this.reservationRepository = rRepository;
  }

  @Autowired
  protected void setREntryRepository(GlsReservationEntryRepository rEntryRepository) {
    this.reservationEntryRepository = rEntryRepository;
  }

  @Autowired
  protected void setSyncDataRepository(GlsServerInstanceSyncDataRepository syncDataRepository) {
    this.syncDataRepository = syncDataRepository;
  }

  @Autowired
  protected void setCapaDataRepository(GlsServerInstanceCapabilityDataRepository capaDataRepository) {
    this.capabilityDataRepository = capaDataRepository;
  }

  @Autowired
  protected void setRsrvDataRepository(GlsServerInstanceReservationDataRepository rsrvDataRepository) {
    this.reservationDataRepository = rsrvDataRepository;
  }

  /**
   * Optional, so the service can run without a back-office response repository.
   */
  @Autowired(required=false)
  protected void setBoResponseRepository(GlsBackOfficeResponseRepository boResponseRepository) {
    this.boResponseRepository = boResponseRepository;
  }

  @Autowired(required=false)
  protected void setRequestBean(RequestBean requestBean) {
    this.requestBean = requestBean;
  }
  
  @Autowired
  protected void setEm(EntityManager em) {
    this.entityManager = em;
  }
  
  @Autowired
  public void setMetricsUtil(MetricsUtil metricsUtil) {
    this.metricsUtil = metricsUtil;
  }


  /**
   * Prepares the arguments of a persistence call according to their kind.
   * Detached entities are replaced by the instance currently stored in the database; if none is found,
   * an {@link OptimisticLockRefreshException} is thrown.
   *
   * @param params the call arguments, replaced in place
   * @param parameterKind the kind of each argument, as given by {@link #describeParameters(Method, Object[])}
   * @return the converted arguments
   */
  @Override
  public Object[] convertArguments(Object[] params, RuntimeFlags[] parameterKind) {

    // the last server instance passed as an entity parameter
    GlsServerInstance instance = null;

    // With a null params array, no argument is touched, but the request bean is still given a null
    // server instance below.
    if (params != null) {
      for (int i = 0; i < params.length; i++) {

        if (params[i] != null) {
          // parameterKind must be at least as long as params and in the same order, as produced by
          // describeParameters; NULL_PARAM and UNKNOWN_PARAM arguments pass through unchanged.
          if (parameterKind[i] == RuntimeFlags.NEW_ENTITY_PARAM) {

            // never saved: make sure no ids are carried over
            BaseEntity nrf = (BaseEntity) params[i];
            // Both ids are cleared, so the persistence call treats the object as new even if it
            // was copied from a saved one.
            nrf.setId(null);
            nrf.setId_2((Long) null);

          } else if (parameterKind[i] == RuntimeFlags.PERSISTENCE_REFRESHABLE_PARAM) {

            PersistentRefreshable entity = (PersistentRefreshable)params[i];
            try {
              // A refresh failure logs only the FlxException's message, then throws
              // OptimisticLockRefreshException with a decoded prefix followed by the entity class.
              entity.refresh();
            } catch (FlxException e) {
              log.error(e.getLocalizedMessage());
              throw new OptimisticLockRefreshException(decodeString(-13614, -28042) + entity.getClass());
            }

          } else if (parameterKind[i] == RuntimeFlags.ENTITY_PARAM) {

            // id_2 is checked again here, so an argument marked ENTITY_PARAM whose id_2 has since
            // become null is left as it is.
            if (params[i] instanceof BaseEntity nref && nref.getId_2() != null) {

              Class<?> entityClazz = params[i].getClass();

              // One counter per entity type: the counter name is a fixed prefix plus the class's
              // simple name.
              if(ConfigFlag.EXTENDED_METRICS.isEnabled())
                this.metricsUtil.counter(decodeString(-13610, -7947) + entityClazz.getSimpleName(), new String[0]).increment();

              // The first matching type wins, so an object implementing several of these
              // interfaces is handled by the earliest branch. For server instances, instance keeps
              // the argument as passed, not the reloaded copy, and a later server instance
              // argument replaces an earlier one.
              if (params[i] instanceof GlsServerInstance in) {
                params[i] = resolveInstance(in);
                instance = in;
              } else if (params[i] instanceof GlsReservationGroup) {
                params[i] = resolveReservationGroup(params[i]);
              } else if (params[i] instanceof GlsReservation) {
                params[i] = resolveReservation(params[i]);
              } else if (params[i] instanceof GlsReservationEntry) {
                params[i] = resolveReservationEntry(params[i]);
              } else if (params[i] instanceof GlsFeature) {
                // Features go through the entity manager's refresh, with a repository lookup only
                // as a fallback.
                params[i] = refreshFeature(params[i]);
              } else if (params[i] instanceof GlsClient) {
                params[i] = resolveClient(params[i]);
              } else if (params[i] instanceof GlsServerInstanceSyncData) {
                params[i] = resolveSyncData(params[i]);
              } else if (params[i] instanceof GlsServerInstanceCapabilityData) {
                params[i] = resolveCapabilityData(params[i]);
              } else if (params[i] instanceof GlsServerInstanceReservationData) {
                params[i] = resolveReservationData(params[i]);
              } else if (params[i] instanceof GlsBackOfficeResponse) {
                params[i] = resolveBoResponse(params[i]);
              } else {
                // Types with no resolver are logged and stay in place; being non-null, they do not
                // trigger the exception below.
                log.warn(decodeString(-13609, -17270) + params[i].getClass().getSimpleName());
              }

              // the referenced entity no longer exists in the database
              if (params[i] == null) {
                throw new OptimisticLockRefreshException(decodeString(-13613, -31412) + entityClazz
                    + decodeString(-13611, -3371) + nref.getId_2());
              }
            }
          }
        }
      }
    }

    // Outside a web request no request attributes are bound, so the request bean is skipped.
    // Inside one it is always overwritten, with null if no server instance argument was seen.
    if (RequestContextHolder.getRequestAttributes() != null) {
      requestBean.setServerInstance(instance);
    }

    return params;
  }

  /**
   * Returns false when the annotation array is null or shorter than parameterIndex, so extra
   * arguments count as not annotated.
   */
  private boolean hasNoRefreshAnnotation(Annotation[][] parameterAnnotations, int parameterIndex) {
    if( parameterAnnotations != null &&
        parameterIndex < parameterAnnotations.length ) {

      // check if we have annotation of specific type
      for( Annotation a : parameterAnnotations[parameterIndex] ) {

        if( a instanceof NoRefresh ) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public RuntimeFlags[] describeParameters(Method method, Object[] params) {

    // Unlike convertArguments, this method needs a non-null params array, because params.length
    // would throw on null.
    RuntimeFlags[] parmDto = new RuntimeFlags[params.length];
    Annotation[][] parmAnns = method.getParameterAnnotations();

    for( int i = 0; i < params.length; i++ ) {
      if( params[i] == null ) {

        parmDto[i] = RuntimeFlags.NULL_PARAM;

      } else if( hasNoRefreshAnnotation(parmAnns, i) ) {

        // parameters marked with @NoRefresh are left untouched
        parmDto[i] = RuntimeFlags.UNKNOWN_PARAM;

      } else if( params[i] instanceof PersistentRefreshable ) {

        parmDto[i] = RuntimeFlags.PERSISTENCE_REFRESHABLE_PARAM;

      } else if( params[i] instanceof BaseEntity )

        parmDto[i] = ((BaseEntity) params[i]).getId_2() == null
            ? RuntimeFlags.NEW_ENTITY_PARAM
            : RuntimeFlags.ENTITY_PARAM;

      else
        parmDto[i] = RuntimeFlags.UNKNOWN_PARAM;
    }

    return parmDto;
  }

  /**
   * With id_2 set, this reloads from the repository and maps an empty result to null, which
   * convertArguments turns into an exception; with id_2 null it returns the argument itself.
   */
  private GlsServerInstance resolveInstance(Object nrf) {
    GlsServerInstance nrfIn = (GlsServerInstance) nrf;
    Long id_2 = nrfIn.getId_2();
    return id_2 == null ? nrfIn : instanceRepository.findById(id_2).orElse(null);
  }

  /**
   * On success, the same object is returned with its state reloaded by the entity manager. JPA's
   * refresh throws a RuntimeException when the entity is not managed or no longer exists; that
   * case falls back to a lookup by id_2.
   */
  private GlsFeature refreshFeature(Object nrf) {
    GlsFeature nrfF = (GlsFeature) nrf;

    try {
      entityManager.refresh(nrf);
    } catch ( RuntimeException e ) {
      // refresh failed: load the feature from the repository instead
      log.error(decodeString(-13612, -2110), e);
      Long id_2 = nrfF.getId_2();
      // If id_2 is null the fallback is skipped and the unrefreshed feature is returned; otherwise
      // the result may be null when the row is gone.
      if (id_2 != null) {
        nrfF = (GlsFeature) featureRepository.findById(id_2).orElse(null);
      }
    }

    return nrfF;
  }

  /**
   * Like resolveInstance, this returns the loaded client or null, so the caller can tell that the
   * row is gone.
   */
  private GlsClient resolveClient(Object nrf) {
    GlsClient nrfC = (GlsClient) nrf;
    Long id_2 = nrfC.getId_2();
    return id_2 == null ? nrfC : clientRepository.findById(id_2).orElse(null);
  }

  /**
   * The resolvers for groups, reservations, entries and server instance data below all follow the
   * same pattern: the argument if id_2 is null, else the repository result or null.
   */
  private GlsReservationGroup resolveReservationGroup(Object nrf) {
    GlsReservationGroup myNrf = (GlsReservationGroup) nrf;
    Long id_2 = myNrf.getId_2();
    return id_2 == null ? myNrf : reservationGroupRepository.findById(id_2).orElse(null);
  }

  private GlsReservation resolveReservation(Object nrf) {
    GlsReservation myNrf = (GlsReservation) nrf;
    Long id_2 = myNrf.getId_2();
    return id_2 == null ? myNrf : reservationRepository.findById(id_2).orElse(null);
  }

  private GlsReservationEntry resolveReservationEntry(Object nrf) {
    GlsReservationEntry myNrf = (GlsReservationEntry) nrf;
    Long id_2 = myNrf.getId_2();
    return id_2 == null ? myNrf : reservationEntryRepository.findById(id_2).orElse(null);
  }

  private GlsServerInstanceSyncData resolveSyncData(Object nrf) {
    GlsServerInstanceSyncData myNrf = (GlsServerInstanceSyncData) nrf;
    Long id_2 = myNrf.getId_2();
    return id_2 == null ? myNrf : syncDataRepository.findById(id_2).orElse(null);
  }

  private GlsServerInstanceCapabilityData resolveCapabilityData(Object nrf) {
    GlsServerInstanceCapabilityData myNrf = (GlsServerInstanceCapabilityData) nrf;
    Long id_2 = myNrf.getId_2();
    return id_2 == null ? myNrf : capabilityDataRepository.findById(id_2).orElse(null);
  }

  private GlsServerInstanceReservationData resolveReservationData(Object nrf) {
    GlsServerInstanceReservationData myNrf = (GlsServerInstanceReservationData) nrf;
    Long id_2 = myNrf.getId_2();
    return id_2 == null ? myNrf : reservationDataRepository.findById(id_2).orElse(null);
  }

  /**
   * Also returns the argument unchanged when the optional repository was not injected, so
   * back-office responses are then used as passed.
   */
  private GlsBackOfficeResponse resolveBoResponse(Object nrf) {
    GlsBackOfficeResponse myNrf = (GlsBackOfficeResponse) nrf;
    Long id_2 = myNrf.getId_2();
    return id_2 == null || boResponseRepository == null ? myNrf :
        boResponseRepository.findById(id_2).orElse(null);
  }

  // Decodes an entry of the string table once and caches the result
  private static String decodeString(int id, int salt) {
    // The id is XORed with a constant and cut to 16 bits to get the table index; for example
    // -13610 is 0xFFFFCAD6 in two's complement and maps to index 0. The ids used in this class map
    // to 0 through 5, within the six slots.
    int index = (id ^ 0xffffcad6) & 0xffff;
    if (decodedStrings[index] == null) {
      char[] chars = encodedStrings[index].toCharArray();
      // The low byte of the entry's first char selects a seed through this fixed 256-entry table;
      // both per-parity keys below are derived from it.
      int seed = switch (chars[0] & 0xff) {
        case 0 -> 84; case 1 -> 9; case 2 -> 111; case 3 -> 49;
        case 4 -> 190; case 5 -> 138; case 6 -> 189; case 7 -> 193;
        case 8 -> 95; case 9 -> 85; case 10 -> 44; case 11 -> 240;
        case 12 -> 184; case 13 -> 129; case 14 -> 149; case 15 -> 38;
        case 16 -> 17; case 17 -> 86; case 18 -> 146; case 19 -> 161;
        case 20 -> 175; case 21 -> 231; case 22 -> 148; case 23 -> 234;
        case 24 -> 144; case 25 -> 249; case 26 -> 243; case 27 -> 200;
        case 28 -> 73; case 29 -> 154; case 30 -> 106; case 31 -> 211;
        case 32 -> 171; case 33 -> 221; case 34 -> 199; case 35 -> 104;
        case 36 -> 8; case 37 -> 6; case 38 -> 151; case 39 -> 163;
        case 40 -> 45; case 41 -> 126; case 42 -> 57; case 43 -> 75;
        case 44 -> 232; case 45 -> 23; case 46 -> 76; case 47 -> 36;
        case 48 -> 71; case 49 -> 150; case 50 -> 252; case 51 -> 116;
        case 52 -> 226; case 53 -> 123; case 54 -> 251; case 55 -> 153;
        case 56 -> 152; case 57 -> 158; case 58 -> 81; case 59 -> 28;
        case 60 -> 98; case 61 -> 235; case 62 -> 83; case 63 -> 142;
        case 64 -> 105; case 65 -> 182; case 66 -> 29; case 67 -> 131;
        case 68 -> 225; case 69 -> 245; case 70 -> 168; case 71 -> 46;
        case 72 -> 159; case 73 -> 195; case 74 -> 170; case 75 -> 87;
        case 76 -> 173; case 77 -> 162; case 78 -> 51; case 79 -> 125;
        case 80 -> 92; case 81 -> 112; case 82 -> 35; case 83 -> 167;
        case 84 -> 188; case 85 -> 216; case 86 -> 220; case 87 -> 72;
        case 88 -> 65; case 89 -> 135; case 90 -> 43; case 91 -> 140;
        case 92 -> 1; case 93 -> 7; case 94 -> 192; case 95 -> 114;
        case 96 -> 179; case 97 -> 13; case 98 -> 194; case 99 -> 209;
        case 100 -> 236; case 101 -> 108; case 102 -> 52; case 103 -> 143;
        case 104 -> 97; case 105 -> 130; case 106 -> 202; case 107 -> 34;
        case 108 -> 100; case 109 -> 248; case 110 -> 58; case 111 -> 254;
        case 112 -> 79; case 113 -> 181; case 114 -> 50; case 115 -> 141;
        case 116 -> 214; case 117 -> 37; case 118 -> 63; case 119 -> 30;
        case 120 -> 113; case 121 -> 217; case 122 -> 147; case 123 -> 103;
        case 124 -> 169; case 125 -> 239; case 126 -> 96; case 127 -> 93;
        case 128 -> 180; case 129 -> 213; case 130 -> 25; case 131 -> 12;
        case 132 -> 61; case 133 -> 78; case 134 -> 253; case 135 -> 74;
        case 136 -> 53; case 137 -> 47; case 138 -> 222; case 139 -> 109;
        case 140 -> 134; case 141 -> 82; case 142 -> 115; case 143 -> 107;
        case 144 -> 122; case 145 -> 196; case 146 -> 208; case 147 -> 198;
        case 148 -> 22; case 149 -> 139; case 150 -> 174; case 151 -> 39;
        case 152 -> 89; case 153 -> 160; case 154 -> 241; case 155 -> 178;
        case 156 -> 121; case 157 -> 136; case 158 -> 206; case 159 -> 191;
        case 160 -> 212; case 161 -> 3; case 162 -> 157; case 163 -> 19;
        case 164 -> 207; case 165 -> 15; case 166 -> 101; case 167 -> 24;
        case 168 -> 119; case 169 -> 80; case 170 -> 31; case 171 -> 102;
        case 172 -> 69; case 173 -> 230; case 174 -> 133; case 175 -> 77;
        case 176 -> 27; case 177 -> 11; case 178 -> 67; case 179 -> 223;
        case 180 -> 16; case 181 -> 172; case 182 -> 90; case 183 -> 91;
        case 184 -> 205; case 185 -> 32; case 186 -> 2; case 187 -> 70;
        case 188 -> 4; case 189 -> 228; case 190 -> 120; case 191 -> 33;
        case 192 -> 128; case 193 -> 14; case 194 -> 145; case 195 -> 60;
        case 196 -> 66; case 197 -> 118; case 198 -> 54; case 199 -> 127;
        case 200 -> 137; case 201 -> 40; case 202 -> 117; case 203 -> 237;
        case 204 -> 88; case 205 -> 177; case 206 -> 26; case 207 -> 183;
        case 208 -> 94; case 209 -> 68; case 210 -> 10; case 211 -> 59;
        case 212 -> 218; case 213 -> 64; case 214 -> 164; case 215 -> 20;
        case 216 -> 233; case 217 -> 229; case 218 -> 244; case 219 -> 250;
        case 220 -> 185; case 221 -> 155; case 222 -> 99; case 223 -> 242;
        case 224 -> 219; case 225 -> 210; case 226 -> 255; case 227 -> 62;
        case 228 -> 246; case 229 -> 204; case 230 -> 176; case 231 -> 56;
        case 232 -> 238; case 233 -> 124; case 234 -> 132; case 235 -> 41;
        case 236 -> 5; case 237 -> 201; case 238 -> 166; case 239 -> 55;
        case 240 -> 165; case 241 -> 203; case 242 -> 156; case 243 -> 187;
        case 244 -> 227; case 245 -> 110; case 246 -> 21; case 247 -> 18;
        case 248 -> 247; case 249 -> 0; case 250 -> 215; case 251 -> 48;
        case 252 -> 224; case 253 -> 42; case 254 -> 197;
        default -> 186;
      };

      // Key for even positions: the salt's low byte minus the seed, wrapped into 0..255. For
      // example, a low byte of 10 with a seed of 20 gives -10, which becomes 246.
      int evenKey = (salt & 0xff) - seed;
      if (evenKey < 0) {
        evenKey += 256;
      }
      // Key for odd positions: the second byte of the salt's low 16 bits minus the same seed,
      // wrapped the same way.
      int oddKey = ((salt & 0xffff) >>> 8) - seed;
      if (oddKey < 0) {
        oddKey += 256;
      }

      // After each XOR, the key for that parity is rotated right by three bits within a byte and
      // mixed with the decoded char. Each char therefore depends on every earlier char of the same
      // parity, so decoding has to run in order from index 0.
      for (int k = 0; k < chars.length; k++) {
        if (k % 2 == 0) {
          chars[k] = (char) (chars[k] ^ evenKey);
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[k]) & 0xff;
        } else {
          chars[k] = (char) (chars[k] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[k]) & 0xff;
        }
      }
      // Interned and cached, so later calls with the same id skip decoding and return the same
      // String instance.
      decodedStrings[index] = new String(chars).intern();
    }
    return decodedStrings[index];
  }
}
