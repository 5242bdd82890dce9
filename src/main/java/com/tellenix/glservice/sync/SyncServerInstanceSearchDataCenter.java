package com.tellenix.glservice.sync;

import com.tellenix.glservice.interfaces.configuration.ServerConfiguration;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstanceIdentifiers;
import com.tellenix.glservice.interfaces.sync.SyncThrottle;
import com.tellenix.glservice.logging.FormatLogger;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;

@Profile("datacenter")
public class SyncServerInstanceSearchDataCenter implements SyncServerInstanceSearch {

    private static final FormatLogger LOG;

    private ServerConfiguration configuration;

    private DbService dbService;

    private SyncThrottle syncThrottle;

    private SyncStatistics syncStats;

    private static final String[] messages;

    // decodes the message texts from two packed parts, each with its own key
    static {
        String[] decoded = new String[5];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0017';
        int key = 14;
        boolean secondPart = false;
        int offset = -1;
        while (true) {
            offset++;
            if (offset + chunkLength > packedLength) break;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 18;
                        break;
                    case 1:
                        mask = 27;
                        break;
                    case 2:
                        mask = 8;
                        break;
                    case 3:
                        mask = 66;
                        break;
                    case 4:
                        mask = 74;
                        break;
                    case 5:
                        mask = 71;
                        break;
                    default:
                        mask = 16;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0003';
            key = 53;
            offset = -1;
        }
        messages = decoded;
        LOG = FormatLogger.getLogger(SyncServerInstanceSearchDataCenter.class);
    }

    @Autowired
    public void setConfiguration(ServerConfiguration configuration) {
        this.configuration = configuration;
    }

    @Autowired
    public void setDbService(DbService dbService) {
        this.dbService = dbService;
    }

    @Autowired
    public void setSyncThrottle(SyncThrottle syncThrottle) {
        this.syncThrottle = syncThrottle;
    }

    @Autowired
    public void setSyncStats(SyncStatistics syncStats) {
        this.syncStats = syncStats;
    }

    private List<List<String>> partitionInstances(Set<String> instances, int syncThreads,
                                                  boolean hasActiveSessions) {
        if (instances.isEmpty() || hasActiveSessions) return Collections.emptyList();

        int totalAgents = instances.size();
        int partitionSize = (int) Math.ceil(((double) totalAgents) / syncThreads);

        return Lists.partition(
                new ArrayList<>(instances),
                partitionSize);
    }

    @Override
    public PriorityInstances findSyncJobs() {
        final int phase = PriorityInstances.getLevel();

        // if there are any sync sessions active, then we should
        // not fire off any more until the active ones are done
        boolean hasActiveSessions = syncStats.hasActiveSessions();
        boolean hasHighPrioritySessions = syncStats.hasHighPrioritySessions();
        boolean allowStartJobsOnAdminServer = configuration.isHighPrioritySyncEnabled();
        if (allowStartJobsOnAdminServer) {
            if (hasActiveSessions && hasHighPrioritySessions) {
                return new PriorityInstances();
            }
        } else {
            if (hasActiveSessions) {
                return new PriorityInstances();
            }
        }

        // this is the number of thread we can spawn in parallel to send sync messages
        int syncThreads = configuration.getSyncThreads();
        if (syncThreads < 1) syncThreads = 1;

        // obtain a list of server instances that should attempt to
        // synchronize with this cluster server node
        Stopwatch timer = Stopwatch.createStarted();
        Set<GlsServerInstanceIdentifiers> serverInstances = dbService.getServerInstanceIdentifiers()
                .stream()
                .filter(instance -> syncThrottle.canSync(instance.getServerInstanceId()))
                .filter(instance -> configuration.isSyncAllowed(instance.getServerInstanceId()))
                .collect(Collectors.toSet());
        long elapsedMS = timer.elapsed(TimeUnit.MILLISECONDS);
        LOG.info(messages[2] + elapsedMS + messages[1]);

        if (serverInstances.isEmpty()) {
            return new PriorityInstances();
        }

        Set<String> allServerInstanceIdStrings = serverInstances.stream()
                .map(GlsServerInstanceIdentifiers::getServerInstanceId)
                .collect(Collectors.toSet());
        PriorityInstances result = null;
        if (configuration.isHighPrioritySyncEnabled()) {
            timer = Stopwatch.createStarted();
            Set<String> serverInstanceIdStringsWithClients = serverInstances.stream()
                    .filter(instance -> configuration.hasClients(instance.getServerInstanceId(), instance.getServerInstanceId(), instance.getTenantId()))
                    .map(GlsServerInstanceIdentifiers::getServerInstanceId)
                    .collect(Collectors.toSet());
            elapsedMS = timer.elapsed(TimeUnit.MILLISECONDS);
            LOG.info(messages[4] + elapsedMS + messages[3]);

            if (!serverInstanceIdStringsWithClients.isEmpty()) {
                allServerInstanceIdStrings.removeAll(serverInstanceIdStringsWithClients);
            }

            result = new PriorityInstances(
                    partitionInstances(allServerInstanceIdStrings, syncThreads, hasActiveSessions),
                    partitionInstances(serverInstanceIdStringsWithClients, syncThreads, hasHighPrioritySessions));
        }
        if (result == null || phase != 0) {
            result = new PriorityInstances(
                    partitionInstances(allServerInstanceIdStrings, syncThreads, false),
                    Collections.emptyList()
            );
        }
        final PriorityInstances finalResult = result;
        LOG.fmtLicensing(() -> MessageFormat.format(
                messages[0], finalResult));

        return result;
    }
}
