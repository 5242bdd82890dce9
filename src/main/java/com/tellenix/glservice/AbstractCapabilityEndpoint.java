/*
 * Validates a server instance before a capability request is handled, then wraps the request in a
 * ResponseInfo for the transaction step. createResponseInfo runs four server checks in a fixed
 * order: suspended, pending deletion, not ready, and virtual machine not allowed. Only after all
 * four pass does it build the capability request from the servlet request, log it and return a
 * ResponseInfo. runTransaction takes that ResponseInfo and hands it, with its server instance, to
 * the injected transaction bean, so subclasses call createResponseInfo first.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.exceptions.ServerNotReadyException;
import com.tellenix.glservice.exceptions.ServiceBusyException;
import com.tellenix.glservice.exceptions.VirtualServerNotAllowedException;
import com.tellenix.glservice.interfaces.configuration.ServerConfiguration;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.logging.LogFormatter;
import com.tellenix.glservice.request.GlsRequest;
import com.tellenix.glservice.servervminfo.ServerVmInfo;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants.MachineType;
import com.tellenix.lm.binary.CapabilityRequestRecord;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Common server checks and transaction handling for capability endpoints.
 */
public class AbstractCapabilityEndpoint {

    @Autowired
    private ServerConfiguration configuration;
    
    @Autowired
    private ServerVmInfo vmInfo;
    
    /**
     * Request bean looked up by name; createResponseInfo uses it to turn the servlet request into
     * a CapabilityRequestRecord.
     */
    @Resource(name="glsrequest")
    protected GlsRequest requestBean;
    
    /**
     * Database-related operations
     */
    @Autowired
    protected DbService dbService;
    
    @Autowired
    private CapabilityRequestTransaction capaRequest;
    
    private static final FormatLogger log;

//total number of messages: 5
private static final String[] messages;
static {
    // decodes two packed tables, each entry prefixed by its length
    String[] decoded = new String[5];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    // Entry lengths chain: the first length is fixed here, and each later length is the char right
    // after the previous entry.
    int nextIdx = 17;
    int dataKey = 88;
    int index = -1;
    boolean secondTable = false;
    if (data.isEmpty()) java.util.Arrays.fill(decoded, ""); else
    while (true) {
        // index starts at -1 and otherwise sits on a length char, so this increment skips it. For
        // example, the first entry is substring(0, 17), index then becomes 17, the char there
        // gives the next length, and the next entry starts at 18.
        index++;
        char[] delta = data.substring(index, index + nextIdx).toCharArray();
        for (int i2 = 0, total2 = delta.length; i2 < total2; i2++) {
            int mask;
            switch (i2 % 7) {
                case 0:
                    mask = 102;
                    break;
                case 1:
                    mask = 27;
                    break;
                case 2:
                    mask = 25;
                    break;
                case 3:
                    mask = 60;
                    break;
                case 4:
                    mask = 12;
                    break;
                case 5:
                    mask = 14;
                    break;
                default:
                    mask = 105;
                    break;
            }
            // Each char is XORed with the table key XORed with a mask chosen by position modulo 7.
            // decoded has five slots, so both tables together must yield at most five entries.
            delta[i2] = (char)(delta[i2] ^ (dataKey ^ mask));
        }
        decoded[count++] = new String(delta).intern();
        if ((index += nextIdx) < dataLength) {
            nextIdx = data.charAt(index);
            continue;
        }
        if (secondTable) {
            break;
        }
        // The first table is done, so the loop restarts on the second table with its own start
        // length and key; the flag makes the next end of data stop the loop.
        data = "";
        dataLength = data.length();
        nextIdx = 20;
        dataKey = 94;
        index = -1;
        secondTable = true;
    }
    messages = decoded;
    log = FormatLogger.getLogger(AbstractCapabilityEndpoint.class);
}
    
    protected ResponseInfo createResponseInfo(HttpServletRequest servletReq, GlsServerInstance serverInstance, boolean leaseRequest) throws FlxException {
        // Read before the ResponseInfo is built, so the base path reset below depends on the state
        // at entry.
        boolean filledBasePath = ResponseInfo.needsInitialization();
        //check server
        try {
            // Each check throws before the servlet request is turned into a record, so a rejected
            // server never reaches request parsing or logging.
            if (serverInstance.isSuspended()) { throw new ServiceBusyException(messages[1], serverInstance.getServerInstanceId()); }
        } catch (FlxException error13) {
            
            // passThrough returns its argument, so the original exception is rethrown unchanged.
            throw passThrough(error13);
        }

        try {
            if (serverInstance.getPendingDeletion()) { throw new ServiceBusyException(messages[2], serverInstance.getServerInstanceId()); }
        } catch (FlxException error8) {
            
            throw passThrough(error8);
        }

        try {
            if (!serverInstance.isReady()) { throw new ServerNotReadyException(messages[4], serverInstance.getServerInstanceId()); }
        } catch (FlxException error2) {
            
            throw passThrough(error2);
        }

        try {
            // Rejects only when both hold: configuration forbids virtual servers for this instance
            // and the host is detected as VIRTUAL. A physical host always passes.
            if (!configuration.isVirtualServerAllowed(serverInstance) && vmInfo.getMachineType() == MachineType.VIRTUAL) {
                throw new VirtualServerNotAllowedException(messages[0]);
            }
        } catch (FlxException ex) {
            
            throw passThrough(ex);
        }
        try {
            CapabilityRequestRecord request = requestBean.asCapabilityRequest(servletReq, serverInstance, leaseRequest);
            log.fmtLicensing(messages[3], servletReq.getMethod(), servletReq.getRequestURI(), LogFormatter.describeCapabilityRequest(request, null));
            final ResponseInfo ri = new ResponseInfo(serverInstance, request);
            if (filledBasePath) {
                QueryParamFilter.setBasePath("");
            }
            return ri;
        } catch (FlxException error) {
            
            throw passThrough(error);
        }
    }
    
    /**
     * The transaction is anchored on the same server instance that passed the checks in
     * createResponseInfo.
     */
    protected void runTransaction(final ResponseInfo ri) throws FlxException {
        capaRequest.anchoredTransaction(ri.getInstance(), ri);
    }

	private static FlxException passThrough(FlxException error) {
		return error;
	}
    
}
