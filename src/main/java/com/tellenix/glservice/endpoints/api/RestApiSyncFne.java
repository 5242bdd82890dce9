/*
 * Admin-only endpoint that starts a sync session for a server instance through the injected
 * SyncToFne service. It first checks with ServerConfiguration that this sync is configured for the
 * instance, then that the instance's failover role is BACKUP. If either check fails, it throws an
 * ApiException with one of the decoded messages. If both pass, it logs and asks the service to
 * schedule a session. The three message texts come from a static table filled by decode when the
 * class is initialised.
 */
package com.tellenix.glservice.endpoints.api;

import com.tellenix.glservice.endpoints.AdminAuthorize;
import com.tellenix.glservice.endpoints.api.base.ApiBase;
import com.tellenix.glservice.exceptions.ApiException;
import com.tellenix.glservice.interfaces.configuration.ServerConfiguration;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.sync.SyncToFne;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Profile("lls")
public class RestApiSyncFne extends ApiBase 
{

    /**
     * Static logger for this controller; it is used only to record each accepted sync request.
     */
    private static final FormatLogger logger = FormatLogger.getLogger(RestApiSyncFne.class);
    /**
     * Set by Spring through setSyncFne; until injection has happened the field is null.
     */
    private SyncToFne syncService;
    /**
     * Set by Spring through setConfiguration and read on every request to decide whether the sync
     * is allowed.
     */
    private ServerConfiguration configService;
    private static final String[] strings;

    static
    {
        final String[] values = new String[3];
        decode("", '\u001f', 73, values, 0);
        strings = values;
    }

    // strings are stored masked; every chunk after the first is preceded by its length
    private static int decode(final String packed, final int firstLength, final int key, final String[] target, int index)
    {
        // The first chunk's length comes from the caller; every later length is read from the
        // character that precedes its chunk.
        int length = firstLength;
        int pos = 0;
        if (packed.isEmpty()) return index;
        while (true)
        {
            final char[] chars = packed.substring(pos, pos + length).toCharArray();
            for (int j = 0; j < chars.length; j++)
            {
                // Each character is XORed with key ^ mask(j), so the same routine both masks and
                // unmasks.
                chars[j] = (char) (chars[j] ^ (key ^ mask(j)));
            }
            target[index++] = new String(chars).intern();
            pos += length;
            if (pos >= packed.length())
            {
                return index;
            }
            length = packed.charAt(pos);
            pos++;
        }
    }

    /**
     * Repeating seven-step mask; position 10 gives 10 % 7 = 3 and so 103, which XORed with key 73
     * yields 46.
     */
    private static int mask(final int position)
    {
        switch (position % 7)
        {
            case 0:
                return 53;
            case 1:
                return 124;
            case 2:
                return 41;
            case 3:
                return 103;
            case 4:
                return 6;
            case 5:
                return 73;
            default:
                return 78;
        }
    }
    
    @Autowired
    public void setSyncFne(final SyncToFne value) 
    {
        this.syncService = value;
    }

    @Autowired
    public void setConfiguration(final ServerConfiguration value) 
    {
        this.configService = value;
    }
    
    /**
     * Kept out of the generated API docs, limited to admins by AdminAuthorize, and mapped to both
     * GET and POST on the same path.
     */
    @Hidden
    @AdminAuthorize
    @RequestMapping(value = "/api/1.0/instances/{instanceid}/sync_fne", method={RequestMethod.GET,RequestMethod.POST})
    public void syncFneNow(HttpServletRequest request, @Parameter(hidden = true) GlsServerInstance serverInstance, 
            @Parameter(required = true, description = "Server Instance Identifier", in = ParameterIn.PATH)
            @PathVariable("instanceid") String instanceId)
                    throws FlxException {
        // Configuration is checked before the role, so an unconfigured instance reports the
        // configuration error even when it is not a backup.
        if(!this.configService.isFneSyncConfigured(serverInstance)) {
            throw new ApiException(strings[1]);
        }
        
        // check if instance is in backup state.
        if(serverInstance.getFailOverRole() != SharedConstants.FailOverRole.BACKUP) {
            // Only an instance in the BACKUP failover role may start this sync; any other role is
            // rejected here.
            throw new ApiException(strings[2]);
        }
        
        logger.info(strings[0]);
        // Runs only after both checks pass; the handler returns nothing, so a normal return with
        // no exception is the caller's only sign of success.
        this.syncService.scheduleSession();
    }
}
