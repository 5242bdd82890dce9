/*
 * Fluent builder around one client sync record created from a last update time. Each with-method
 * writes into the record and returns the builder, and many skip null arguments so an earlier value
 * stays. build returns that same record instance. Host ids given as one string are parsed by
 * HostIdUrlCodec, and parse failures are logged rather than thrown. The fallback correlation id
 * and the warning text come from a static table decoded at class load, which also sets up the
 * logger.
 */
package com.tellenix.glservice.builders;

import com.tellenix.glservice.HostIdUrlCodec;
import com.tellenix.glservice.binarybuilders.ClientSyncBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.ClientSync;
import com.tellenix.lm.binary.Dictionary;
import com.tellenix.lm.binary.FeatureSync;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.MeteredFeature;
import com.tellenix.lm.binary.Timestamp;

class ClientSyncBuilderBeanImplementation$ClientSyncBuilderImplementation implements ClientSyncBuilder {

    /**
     * Shared by all builders and created in the static block after the message table.
     */
    private static final FormatLogger logger;
    /**
     * Owned by this builder and returned as-is by build, so later with-calls still change a record
     * that has already been handed out.
     */
    private final ClientSync clientSync;
    public ClientSyncBuilderBeanImplementation$ClientSyncBuilderImplementation(Timestamp lastUpdateTime) {
        clientSync = new ClientSync(lastUpdateTime);
    }

    public ClientSyncBuilder withMeteredFeature(MeteredFeature meteredFeature) {
        // Each call passes one metered feature to addMeteredFeature; the overage and concurrent
        // methods below work the same way with their own add calls.
        clientSync.addMeteredFeature(meteredFeature);
        return this;
    }

    @Override
    public ClientSyncBuilder withOverageFeature(FeatureSync overageFeature) {
        clientSync.addOverageFeature(overageFeature);
        return this;
    }

    @Override
    public ClientSyncBuilder withConcurrentFeature(FeatureSync concurrentFeature) {
        clientSync.addConcurrentFeature(concurrentFeature);
        return this;
    }

    @Override
    public ClientSyncBuilder withAcquisitionId(String acquisitionId) {
        // A null acquisition id leaves the current value untouched.
        if (acquisitionId != null) {
            clientSync.setAcquisitionId(acquisitionId);
        }
        return this;
    }

    @Override
    public ClientSyncBuilder withTrusted(boolean trusted) {
        clientSync.setTrusted(trusted);
        return this;
    }

    @Override
    public ClientSyncBuilder withCorrelationId(String correlationId) {
        // Read before any change, and decides whether a supplied id is kept.
        boolean flag = FeatureBuilderBeanImplementation.isNotInitialized();
        // A non-null id is set, but it is kept only when isNotInitialized returned true.
        // Otherwise, and also for a null id, the correlation id ends up as the first entry of the
        // message table.
        if (correlationId != null) {
            clientSync.setCorrelationId(correlationId);
            if (flag) {
                return this;
            }
        }
        clientSync.setCorrelationId(messages[0]);
        return this;
    }

    @Override
    public ClientSyncBuilder withClientId(String clientId) {
        clientSync.setClientId(clientId);
        return this;
    }

    @Override
    public ClientSyncBuilder withClientIdType(SharedConstants.HostIdType type) {
        clientSync.setClientIdType(type);
        return this;
    }

    @Override
    public ClientSyncBuilder withClientName(String clientName) {
        // Null names are skipped. The client type and enterprise id setters below do the same, so
        // none of the three passes null on.
        if (clientName != null) {
            clientSync.setClientName(clientName);
        }
        return this;
    }

    @Override
    public ClientSyncBuilder withClientType(String clientType) {
        if (clientType != null) {
            clientSync.setClientType(clientType);
        }
        return this;
    }

    @Override
    public ClientSyncBuilder withEnterpriseId(String enterpriseId) {
        if (enterpriseId != null) {
            clientSync.setEnterpriseId(enterpriseId);
        }
        return this;
    }

    @Override
    public ClientSyncBuilder withRequestHostId(GlsHostid requestHostId) {
        if (requestHostId != null) {
            // Converts the persisted host id into a binary HostId built from its type and value. A
            // null argument skips the call.
            clientSync.setRequestHostId(HostId.newInstance(requestHostId.getHostidType(), requestHostId.getHostidValue()));
        }
        return this;
    }

    @Override
    public ClientSyncBuilder withRequestOperation(SharedConstants.RequestOperation requestOperation) {
        clientSync.setRequestOperation(requestOperation);
        return this;
    }

    @Override
    public ClientSyncBuilder withMachineType(SharedConstants.MachineType machineType) {
        clientSync.setMachineType(machineType);
        return this;
    }

    @Override
    public ClientSyncBuilder withRequestorId(String requestorId) {
        // Null requestor ids are ignored, like the other optional fields.
        if (requestorId != null) {
            clientSync.setRequestorId(requestorId);
        }
        return this;
    }

    @Override
    public ClientSyncBuilder withServedStatus(SharedConstants.PropServedStatus servedStatus) {
        clientSync.setServedStatus(servedStatus);
        return this;
    }

    @Override
    public ClientSyncBuilder withServerId(String serverId) {
        // The server id and its type are set by separate calls, so callers must supply both. The
        // bean factory does this in its second overload.
        clientSync.setServerId(serverId);
        return this;
    }

    @Override
    public ClientSyncBuilder withServerIdType(SharedConstants.HostIdType type) {
        clientSync.setServerIdType(type);
        return this;
    }

    @Override
    public ClientSyncBuilder withServerName(String serverName) {
        clientSync.setServerName(serverName);
        return this;
    }

    @Override
    public ClientSyncBuilder withVendorDictionary(Dictionary vendorDict) {
        clientSync.setVendorDictionary(vendorDict);
        return this;
    }

    @Override
    public ClientSyncBuilder withVmInfo(Dictionary vmInfo) {
        clientSync.setVmInfo(vmInfo);
        return this;
    }

    @Override
    public ClientSyncBuilder withClientHostIds(String clientHostIds) {
        // A parse failure is logged as a warning together with the exception, and the client host
        // ids are left unset.
        if (clientHostIds != null) {
            try {
                clientSync.setClientHostIds(HostIdUrlCodec.parseHostIds(clientHostIds));
            } catch (FlxException ex) {
                logger.warn(messages[1], ex);
            }
        }
        return this;
    }

    @Override
    public ClientSyncBuilder withUuid(byte[] deviceId) {
        // A null device id leaves any existing UUID in place.
        if (deviceId != null) {
            clientSync.setUUID(deviceId);
        }
        return this;
    }

    @Override
    public ClientSyncBuilder withCloneSuspect(boolean cloneSuspect) {
        clientSync.setCloneSuspect(cloneSuspect);
        return this;
    }

    @Override
    public ClientSync build() {
        // Returns the same record each time and does no validation.
        return clientSync;
    }

    /**
     * Text table: entry 0 is the fallback correlation id and entry 1 is the warning logged when
     * host-id parsing fails.
     */
    private static final String[] messages;
    // Decodes the message table: length-prefixed chunks, each XOR-ed with a 7-step key
    static {
        String[] decoded = new String[2];
        int index = 0;
        String encrypted = "";
        int totalLength = "".length();
        char chunkLength = '\t';
        int offset = -1;
        // Chunks are read one after another, and the char following each chunk holds the next
        // chunk's length.
        while (!encrypted.isEmpty()) {
            offset++;
            char[] chars = encrypted.substring(offset, offset + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 7) {
                    case 0:
                        key = 19;
                        break;
                    case 1:
                        key = 61;
                        break;
                    case 2:
                        key = 54;
                        break;
                    case 3:
                        key = 83;
                        break;
                    case 4:
                        key = 28;
                        break;
                    case 5:
                        key = 75;
                        break;
                    default:
                        key = 7;
                        break;
                }
                // The XOR key cycles every seven chars and is combined with one constant for the
                // whole table.
                chars[j] = (char) (chars[j] ^ (4 ^ key));
            }
            decoded[index++] = new String(chars).intern();
            if ((offset += chunkLength) >= totalLength) {
                break;
            }
            chunkLength = encrypted.charAt(offset);
        }
        messages = decoded;
        // The logger is named after the outer bean class, not after this builder.
        logger = FormatLogger.getLogger(ClientSyncBuilderBeanImplementation.class);
    }
}
