package com.tellenix.glservice.dbservice;

import com.tellenix.glservice.exceptions.HostIdException;
import com.tellenix.glservice.interfaces.configuration.ActiveHostIdDao;
import com.tellenix.glservice.interfaces.configuration.TrustedStorageConfig;
import com.tellenix.glservice.interfaces.persistence.ActiveHostIdService;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.HostId;
import com.google.common.base.Splitter;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.lang.NonNull;

/**
 * Contains logic to choose correct active native {@link HostId}.
 * Determines its behavior based on:
 * <OL>
 * <LI> Native HostIds supplied from license file(s). </LI>
 * <LI> Active HostId defined in server configuration
 * or stored through the active hostid DAO. </LI>
 * <LI>  {@linkplain TrustedStorageConfig}</LI>
 * </OL>
 *
 * Makes final decision on <code>resolveActiveHostId</code>:
 * <OL>
 * <LI>Option A: Honor override defined in server configuration if present </LI>
 * <LI>Option B: If there are NO native hostIds discovered, return <code>Optional.empty()</code>. </LI>
 * <LI>Option C: If Active HostId already set: </LI>
 * <UL>
 * <LI>If it is one of native hostids, use it. </LI>
 * <LI>If it is <u>NOT</u> one of native hostids, just choose the first native hostid </LI>
 * </UL>
 * <LI>Option D: If there is NO active hostid set: </LI>
 * <UL>
 * <LI>Use first hostid matching PREFERRED hostid types, or just choose the first native hostid </LI>
 * </UL>
 * </OL>
 */

@Profile("lls")
public class ActiveHostIdServiceBean implements ActiveHostIdService {

    private static final String[] messages;

    // Decodes the string table used by this class.
    static {
        String[] decoded = new String[6];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '!';
        int offset = -1;
        outer: while (true) {
            int key = 72;
            offset++;
            if (offset + chunkLength > encodedLength) { messages = decoded; break; }
            String chunk = encoded.substring(offset, offset + chunkLength);
            int state = -1;
            while (true) {
                int currentState = state;
                int unusedState = state;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                char[] buffer = chars;
                int currentKey = key;
                int pos = 0;
                while (true) {
                    int limit = charCount;
                    char[] bufferCopy = buffer;
                    int keyCopy = currentKey;
                    charCount = limit;
                    if (limit <= pos) {
                        String text = new String(buffer).intern();
                        int limitCopy = charCount;
                        switch (currentState) {
                            case 0:
                                decoded[count++] = text;
                                if ((offset += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(offset);
                                    break;
                                }
                                messages = decoded;
                                break outer;
                            default:
                                decoded[count++] = text;
                                if ((offset += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(offset);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = ""
                                        .length();
                                chunkLength = '\u001f';
                                offset = -1;
                                break;
                        }
                        key = 26;
                        offset++;
                        chunk = encoded.substring(offset, offset + chunkLength);
                        state = 0;
                        break;
                    }
                    char[] target = buffer;
                    int charKey = currentKey;
                    int index = pos;
                    char original = target[index];
                    int salt;
                    switch (pos % 7) {
                        case 0:
                            salt = 123;
                            break;
                        case 1:
                            salt = 16;
                            break;
                        case 2:
                            salt = 1;
                            break;
                        case 3:
                            salt = 110;
                            break;
                        case 4:
                            salt = 46;
                            break;
                        case 5:
                            salt = 65;
                            break;
                        default:
                            salt = 67;
                            break;
                    }
                    target[index] = (char) (original ^ (charKey ^ salt));
                    pos++;
                }
            }
        }
    }

    private static final FormatLogger logger = FormatLogger.getLogger(ActiveHostIdServiceBean.class);

    private final AtomicReference<Set<HostId>> nativeHostIds = new AtomicReference<>(new LinkedHashSet<>());
    private final AtomicReference<HostId> activeHostId = new AtomicReference<>();
    private TrustedStorageConfig configuration;
    private ActiveHostIdDao activeHostIdDao;

    private volatile ActiveHostIdServiceBean$HostIdChoice hostIdChoice = ActiveHostIdServiceBean$HostIdChoice.CHOOSE_NONE;

    private void updateChoice(ActiveHostIdServiceBean$HostIdChoice newChoice, HostId... hostIds) {
        if (hostIdChoice != newChoice && newChoice != ActiveHostIdServiceBean$HostIdChoice.CHOOSE_NONE) {
            hostIdChoice = newChoice;
            logger.fmtWarn(newChoice.getLogFormat(), (Object[]) hostIds);
        }
    }

    @Autowired
    public void setConfiguration(TrustedStorageConfig configuration) {
        this.configuration = configuration;
    }

    public void setActiveHostIdDao(ActiveHostIdDao llsActiveHostIdDAO) {
        this.activeHostIdDao = llsActiveHostIdDAO;
    }

    private boolean hasNativeHostIds() {
        return !nativeHostIds.get().isEmpty();
    }

    @Override
    @EventListener(ContextRefreshedEvent.class)
    public void onApplicationEvent() {
        Optional<HostId> configuredHostId = configuration.getConfiguredHostId();
        if (configuredHostId.isPresent()) {
            activeHostId.set(configuredHostId.get());
            logger.debug(messages[3] + activeHostId.get() + "");
        } else {
            if (activeHostIdDao != null) {
                Optional<HostId> daoHostId = activeHostIdDao.findActiveHostId();
                daoHostId.ifPresent(h -> logger.info(messages[4] + h + ""));
                daoHostId.ifPresent(activeHostId::set);
            }
        }
    }

    /**
     *
     * @{link ActiveHostIdService#setActiveHostId}
     */

    @Override
    public void setActiveHostId(@NonNull HostId hostId) throws FlxException {
        if (!hasNativeHostIds()) {
            throw new HostIdException(messages[0]);
        }   // can't set active if no native hostids
        if (!nativeHostIds.get().contains(hostId)) {
            throw new HostIdException(messages[5], hostId.toString());
        }

        // if cannot persist active hostId, do not update local cache
        if (activeHostIdDao != null) {
            if (!activeHostIdDao.saveHostId(hostId.getValue(), hostId.getType())) {
                throw new FlxException(messages[2] + hostId);
            }
        }

        // DB (if present) is up-to-date, so update local cache
        activeHostId.set(hostId);
    }

    /**
     *
     * @{link ActiveHostIdService#setNativeHostIds}
     */
    @Override
    public void setNativeHostIds(List<HostId> hostIds) {
        this.nativeHostIds.set(new LinkedHashSet<>(hostIds));
        // if currently active host id not among native hostids, warn
        if (activeHostId.get() != null && !isNativeHostId(activeHostId.get())) {
            logger.fmtWarn(messages[1], activeHostId.get());
        }
    }

    /**
     * @{link ActiveHostIdService#getNativeHostIds}
     */
    @Override
    public Set<HostId> getNativeHostIds() {
        Set<HostId> hostIds = nativeHostIds.get();
        return hostIds == null ? Collections.emptySet() : hostIds;
    }

    /**
     * @{link ActiveHostIdService#resolveActiveHostId}
     */
    @Override
    public Optional<HostId> resolveActiveHostId() {

        Optional<HostId> overrideTestServerHostId = configuration.getOverrideTestServerHostId();
        if (overrideTestServerHostId.isPresent()) {
            // Option A
            updateChoice(ActiveHostIdServiceBean$HostIdChoice.CHOOSE_OVERRIDE, overrideTestServerHostId.get());
            return overrideTestServerHostId;

        }

        if (!hasNativeHostIds()) {
            // Option B
            updateChoice(ActiveHostIdServiceBean$HostIdChoice.CHOOSE_NO_NATIVE_HOSTIDS);
            return Optional.empty();
        } else if (activeHostId.get() == null // no active hostid set
                && null != configuration.getServerHostTypes() && !configuration.getServerHostTypes().isEmpty()) {
            String hostTypes = configuration.getServerHostTypes();

            // split the preferred hostid types
            List<String> hostIdTypes = Splitter.on("").omitEmptyStrings().trimResults().splitToList(hostTypes);

            if (hasNativeHostIds()) {
                for (String hostIdType : hostIdTypes) {
                    // Select first hostId of the specified preference; first preference wins.
                    Optional<HostId> active = nativeHostIds.get().stream()
                            .filter(id -> id.getType().name().equalsIgnoreCase(hostIdType)).findFirst();
                    if (active.isPresent()) {
                        updateChoice(ActiveHostIdServiceBean$HostIdChoice.CHOOSE_ACTIVE_ORDERED_HOSTID, active.get());
                        activeHostId.set(active.get());
                        return active;
                    }

                }
            }
        }
        if (activeHostId.get() == null) {
            // Option D
            HostId firstHostId = nativeHostIds.get().iterator().next();
            updateChoice(ActiveHostIdServiceBean$HostIdChoice.CHOOSE_FIRST_NO_ACTIVE, firstHostId);
            activeHostId.set(firstHostId);
            return Optional.of(firstHostId);
        }

        // Make sure the active hostid is one of the nativeHostIds,
        // else return the first one.
        if (!nativeHostIds.get().contains(activeHostId.get())) {
            // Option C.2
            HostId firstHostId = nativeHostIds.get().iterator().next();
            updateChoice(ActiveHostIdServiceBean$HostIdChoice.CHOOSE_FIRST_BAD_ACTIVE, activeHostId.get(), firstHostId);
            return Optional.of(firstHostId);
        } else {
            // Option C.1
            updateChoice(ActiveHostIdServiceBean$HostIdChoice.CHOOSE_ACTIVE, activeHostId.get());
            return Optional.of(activeHostId.get());
        }
    }

    @Override
    public boolean isNativeHostId(HostId hostid) {
        return hasNativeHostIds() && nativeHostIds.get().contains(hostid);
    }
}
