/*
 * Records a sync acknowledgment on a server instance and removes client records older than a
 * client modification time. syncAckDbActions updates the instance's sync timestamps. It then runs
 * deleteSyncClients followed by purgeSyncedClients, or purgeSyncedClients alone, depending on
 * whether an active Spring profile matches messages[7]. Finally it fills in a missing host UUID
 * and saves the instance. Both deletion paths skip a null or zero time, cap it at the last
 * server-to-server sync through clampToServerSyncTime, and repeat until nothing is left or a
 * context-close event sets shutdownRequested. purgeSyncedClients works batchSize clients at a time
 * and reports its total to clientActivity.
 */
package com.tellenix.glservice.sync;

import com.tellenix.glservice.conversions.TimestampConversions;
import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.interfaces.ClientActivity;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.persistence.DbParameters;
import com.tellenix.glservice.interfaces.persistence.GlsClientDeleteSubset;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstanceSyncData;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.binary.SyncAcknowledgmentRecord;
import com.tellenix.lm.binary.Timestamp;
import com.google.common.base.Stopwatch;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.glowroot.agent.api.Instrumentation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;

/**
 * Implementation to handle
 * the SyncAckTx functions using Keyset batch (bulk) database operations.
 */
public class SyncAckKeySetTransactions
    implements SyncAckTx {

    private static final FormatLogger log = FormatLogger.getLogger(
            SyncAckKeySetTransactions.class);

    /**
     * Clients fetched and deleted per round in purgeSyncedClients; for example 25 eligible clients
     * take three deleting rounds of 10, 10 and 5, plus one final empty lookup.
     */
    private final static int batchSize = 10;

    /**
     * Default limit for sync clients to process in batch, but
     * can be overridden by a system property.
     */
    private final static int defaultLimit;

    /**
     * Eleven texts looked up by position; index 7 is also used as a Spring profile expression and
     * index 8 as the system property name for defaultLimit.
     */
    private static final String[] messages;

    @Autowired
    private DbService dbService;

    @Autowired
    private DbParameters dbParameters;

    @Autowired
    private ClientActivity clientActivity;

    @Autowired
    private Environment environment;

    /**
     * Runs when the Spring context closes and only sets a flag; the delete loops check it between
     * rounds, so a round already running still finishes.
     */
    @EventListener
    public void handleContextClosedEvent(ContextClosedEvent ev) {
        shutdownRequested = true;
    }

    /**
     * Set by the context-close listener and never cleared, so after shutdown every later delete
     * loop ends at its first check.
     */
    private boolean shutdownRequested = false;

    @LicensingTransaction(priority=2)
    @Instrumentation.Transaction(
            transactionType = "Sync",
            transactionName = "sync delete",
            traceHeadline = "sync delete",
            timer = "sync delete")
    @Override
    public GlsServerInstance syncAckDbActions(
            GlsServerInstance serverInstance,
            SyncAcknowledgmentRecord ack,
            Timestamp lastClientModTime,
            boolean extraLogging) {

        // update when the last successful sync finished.
        GlsServerInstanceSyncData syncData = serverInstance.getSyncData();
        // The last sync and last offline sync times both take the acknowledgment's time, so they
        // hold the same value after every acknowledgment.
        syncData.setLastSyncTime(ack.getLastSyncTime());
        syncData.setLastOfflineSyncTime(ack.getLastSyncTime());

        // Read once and reused; a value of 0 skips the session time on the client-time path and
        // skips the purge after a profile-matched delete.
        int altCheckVal=PriorityInstances.getCheckValue();

        syncData.setLastBackOfficeConnection(dbService.getCurrentTimestamp());

        // The offline path in OfflineSyncInstanceImpl passes null, so it only updates the session
        // time, and both deletion methods then return at once.
        if(null != lastClientModTime) {
            syncData.setLastSyncClientModTime(lastClientModTime);
            if (altCheckVal!=0) syncData.setLastBackOfficeSyncSessionTime(dbService.getCurrentTimestamp());
        } else {
            syncData.setLastBackOfficeSyncSessionTime(dbService.getCurrentTimestamp());
        }

        // hasText keeps a null or blank entry away from Profiles.of. With a matching profile the
        // bulk delete runs first and the batched purge follows only for a non-zero check value;
        // otherwise only the purge runs.
        if ((org.springframework.util.StringUtils.hasText(messages[7]) && environment.acceptsProfiles(Profiles.of(messages[7])))) {
            deleteSyncClients(serverInstance, lastClientModTime);
            if (altCheckVal!=0) purgeSyncedClients(serverInstance, lastClientModTime, extraLogging);
        } else {
          purgeSyncedClients(serverInstance, lastClientModTime, extraLogging);
        }
        // populate host uuid from sync if not already set
        if (serverInstance.getHostUUID()==null) {
          // An existing host UUID is never overwritten by a later acknowledgment.
          serverInstance.setHostUUID(ack.getHostUUID());
        }
        // Returns what saveServerInstance gives back, which is not necessarily the object passed
        // in.
        return dbService.saveServerInstance(serverInstance);
    }

    /**
     * Limits the client modification time to the last server-to-server
     * sync time, if there was one.
     */
    private static Timestamp clampToServerSyncTime(
            GlsServerInstance serverInstance,
            Timestamp clientModTime) {
        Timestamp returnVal = new Timestamp(clientModTime);
        // make sure the client modify time is not after
        // the last sync between servers.
        Timestamp lastServerToServerSyncTime = serverInstance.getLastServerToServerSyncTime();
        // A server-to-server time of zero seconds or less counts as none recorded, so the client
        // time is kept. Example: a server sync at 100 s and a client time of 150 s gives 100 s,
        // while a client time of 80 s stays 80 s.
        if (lastServerToServerSyncTime.getSeconds() > 0) {
          returnVal = Timestamp.min(lastServerToServerSyncTime, clientModTime);
          log.fmtDebug(messages[9], TimestampConversions.formatTimestamp(returnVal));
        }
        return returnVal;
    }

    /**
     * Repeatedly deletes sync clients modified before the given time
     * until none are deleted or shutdown is requested.
     */
    private void deleteSyncClients(
            GlsServerInstance serverInstance,
            Timestamp clientModTime) {

      // With a level of 0 the do-while condition fails after one pass, so at most two delete calls
      // run.
      int checkVal=PriorityInstances.getLevel();

      // Nothing is deleted for a null or epoch-zero time, and the clamp below is skipped too.
      if (clientModTime == null || 0 == clientModTime.getTime()) {
        return;
      }

      log.fmtDebug(messages[10], TimestampConversions.formatTimestamp(clientModTime));
      clientModTime = clampToServerSyncTime(serverInstance, clientModTime);

      Stopwatch stopWatch = Stopwatch.createStarted();
      // The first delete runs before the loop checks, even if shutdown was already requested. Each
      // later round repeats the same cutoff until a round deletes nothing.
      int noRowsDeleted = dbService.deleteSyncClientsH2(clientModTime);
      do {
        if (noRowsDeleted <= 0 || shutdownRequested) {
          return;
        }
        log.fmtDebug(
            messages[6],
            noRowsDeleted,
            stopWatch.elapsed(TimeUnit.MILLISECONDS));
        // Restarted so each debug line reports only the duration of the delete call that came
        // before it.
        stopWatch.reset();
        stopWatch.start();
        noRowsDeleted = dbService.deleteSyncClientsH2(clientModTime);
      } while (checkVal!=0);

    }

    /**
     * Deletes synced clients modified before the given time in batches,
     * optionally logging each batch and client.
     */
    private void purgeSyncedClients(
            GlsServerInstance serverInstance,
            Timestamp clientModTime,
            boolean debug) {

      // With a level of 0 the loop condition fails at once, so no batch is deleted and a count of
      // zero is reported.
      int checkVal=PriorityInstances.getLevel();

      // Nothing is deleted for a null or epoch-zero time, and recordDeletions is not called
      // either.
      if (clientModTime == null || 0 == clientModTime.getTime()) {
        return;
      }

      log.fmtDebug(messages[4], TimestampConversions.formatTimestamp(clientModTime));
      clientModTime = clampToServerSyncTime(serverInstance, clientModTime);

      Stopwatch totalTime = Stopwatch.createStarted();
      Stopwatch batchTime = Stopwatch.createStarted();

      int numBatches = 0;
      int numDeletedClients = 0;

      // The first lookup happens before the loop; each round deletes exactly the ids it fetched
      // and then looks again with the same cutoff, until a lookup comes back empty or shutdown is
      // requested.
      List<GlsClientDeleteSubset> clients =
        dbService.findClientsToDelete(
          serverInstance, clientModTime, batchSize);

      while(!clients.isEmpty() && !shutdownRequested && checkVal!=0) {
        if (debug)
          log.fmtDebug(messages[0],
          clients.size(), batchTime.elapsed(TimeUnit.MILLISECONDS));

        List clientIds =
          clients.stream().map(GlsClientDeleteSubset::getId).collect(Collectors.toList());

        // log the license data of each client
        if (debug) {
          for (GlsClientDeleteSubset client : clients) {
            log.fmtLicensing(
                messages[1],
                client.getId(),
                client.getRequestHostid(),
                TimestampConversions.formatDate(new Date(client.getUpdateTime())),
                TimestampConversions.formatDate(new Date(client.getExpires())),
                client.getCorrelationId());
          }
        }
        // Restarted so the following log line covers only the delete call, not the lookup or the
        // per-client logging.
        batchTime.reset();
        batchTime.start();
        dbService.deleteSyncedClientsByIds(clientIds);

        if (debug)
          log.fmtDebug(
            messages[5],
          clients.size(), batchTime.elapsed(TimeUnit.MILLISECONDS));
        // Counts the ids sent for deletion; batches of 10, 10 and 5 give 25 deleted clients over 3
        // batches.
        numDeletedClients += clientIds.size();
        numBatches += 1;
        batchTime.reset();
        batchTime.start();

        clients =
          dbService.findClientsToDelete(
            serverInstance,
            clientModTime,
            batchSize);
      }

      // With debug on, messages[3] always goes to the licensing log and messages[2] goes to debug
      // only when the level is 0; with debug off, only messages[2] is logged.
      if (debug) {
        log.fmtLicensing(messages[3],
        numDeletedClients, numBatches,
        totalTime.elapsed(TimeUnit.MILLISECONDS));
      }

      if (debug) {
        if (checkVal == 0)
          log.fmtDebug(
            messages[2],
            numDeletedClients, numBatches,
            totalTime.elapsed(TimeUnit.MILLISECONDS));
      } else {
        log.fmtDebug(
          messages[2],
          numDeletedClients, numBatches,
          totalTime.elapsed(TimeUnit.MILLISECONDS));
      }

      // Report the number of deleted clients to client activity.
      clientActivity.recordDeletions(
        serverInstance, numDeletedClients);
    }

    static {
        // Fills the eleven-entry message table by walking a packed string in chunks whose lengths
        // come from the string itself. Each character is XOR-ed with a key combined with a salt
        // chosen by position modulo 7, then a second pass with another key and string follows.
        String[] decoded = new String[11];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '$';
        int offset = -1;
        decode: while (true) {
            int key = 85;
            offset++;
            if (offset + chunkLength > packedLength) break;
            String chunk = packed.substring(offset, offset + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int position = 0;
                while (true) {
                    if (charCount <= position) {
                        String value = new String(chars).intern();
                        switch (mode) {
                            case 0:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    break;
                                }
                                break decode;
                            default:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    continue decode;
                                }
                                packed = "";
                                packedLength = ""
                                        .length();
                                chunkLength = 'R';
                                offset = -1;
                                break;
                        }
                        key = 102;
                        offset++;
                        chunk = packed.substring(offset, offset + chunkLength);
                        mode = 0;
                        break;
                    }
                    int salt;
                    switch (position % 7) {
                        case 0:
                            salt = 122;
                            break;
                        case 1:
                            salt = 56;
                            break;
                        case 2:
                            salt = 21;
                            break;
                        case 3:
                            salt = 21;
                            break;
                        case 4:
                            salt = 55;
                            break;
                        case 5:
                            salt = 111;
                            break;
                        default:
                            salt = 33;
                            break;
                    }
                    chars[position] = (char) (chars[position] ^ (key ^ salt));
                    position++;
                }
            }
        }
        messages = decoded;
        // Integer.getInteger falls back to 25 when the named system property is unset or does not
        // parse as an integer.
        defaultLimit = Integer.getInteger(messages[8], 25);
    }

}
