package com.tellenix.glservice.endpoints.api;

import com.tellenix.glservice.endpoints.api.base.ApiBase;
import com.tellenix.glservice.events.EventManager;
import com.tellenix.glservice.events.InstanceCountsEvent;
import com.tellenix.glservice.events.InstanceResetEvent;
import com.tellenix.glservice.events.InstanceSyncEvent;
import com.tellenix.glservice.events.InstanceUsageEvent;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>Integration-only endpoint that raises server instance events
 * selected by name.
 *
 */
@Hidden 
@Profile("integration")
@RestController("eventsController")
public class RestApiEvents extends ApiBase {

	private static final String [] messages;
	private static final Logger log3;

	// Decodes the message table from two encoded parts, chunk by chunk
	static {

		String [] decoded = new String [8];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length ();
		int chunkLength = '\u001b';
		int key = 103;
		boolean secondPart = false;
		int position = -1;

		if (encoded.isEmpty()) java.util.Arrays.fill(decoded, ""); else
		while ( true ) {

			position++;
			char [] chars = encoded .substring ( position, position + chunkLength ) .toCharArray ();

			for ( int i = 0; i < chars.length; i++ ) {

				int salt;
				switch ( i % 7 ) {
					case 0:
						salt = 87;
						break;
					case 1:
						salt = 66;
						break;
					case 2:
						salt = 111;
						break;
					case 3:
						salt = 54;
						break;
					case 4:
						salt = 82;
						break;
					case 5:
						salt = 76;
						break;
					default:
						salt = 28;
						break;
				}
				chars[i] = (char) ( chars[i] ^ ( key ^ salt ) );
			}

			decoded[count++] = new String ( chars ) .intern ();

			if ( ( position += chunkLength ) < encodedLength ) {

				chunkLength = encoded .charAt ( position );
				continue;
			}

			if ( secondPart )
				break;

			encoded = "";
			encodedLength = "".length ();
			chunkLength = '\u000b';
			position = -1;
			key = 102;
			secondPart = true;
		}

		messages = decoded;
		log3 = LoggerFactory.getLogger (RestApiEvents.class);
	}

	private EventManager eventManager;

	@Autowired
	public void setEventManager ( EventManager eventManager ) {

		this.eventManager = eventManager;
	}

	@ResponseBody
	@PostMapping( "/api/1.0/instances/{instanceid}/events/{event}" )
	public String instanceFeatureUsageCounts (
		HttpServletRequest request,
		@Parameter ( hidden = true ) GlsServerInstance instance,
		@Parameter (
			description = "Server Instance Identifier", in = ParameterIn .PATH,
			required = true )
			@PathVariable ( "instanceid" ) String instanceid,
		@Parameter (
			description = "Event", in = ParameterIn .PATH, required = true )
			@PathVariable ( "event" ) String eventClass
	) {

		log3 .debug ( messages[1] + eventClass + messages[4] );

		boolean debug = RestApiAuthorizeCommon$Token.isNotFlag ();

		if ( eventClass .equalsIgnoreCase ( messages[7] ) ) {

			eventManager .publish ( new InstanceCountsEvent ( instance .getServerInstanceId () ) );
			eventManager .broadcast ( new InstanceCountsEvent ( instance .getServerInstanceId () ) );

			if ( debug )
				return messages[6];
		}

		if ( eventClass .equalsIgnoreCase ( messages[0] ) ) {

			eventManager .publish ( new InstanceResetEvent ( instance .getServerInstanceId () ) );
			eventManager .broadcast ( new InstanceResetEvent ( instance .getServerInstanceId () ) );

			if ( debug )
				return messages[6];
		}

		if ( eventClass .equalsIgnoreCase ( messages[2] ) ) {

			eventManager .publish ( new InstanceUsageEvent ( instance .getServerInstanceId () ) );
			eventManager .broadcast ( new InstanceUsageEvent ( instance .getServerInstanceId () ) );

			if ( debug )
				return messages[6];
		}

		if ( eventClass .equalsIgnoreCase ( messages[5] ) ) {

			eventManager .publish ( new InstanceSyncEvent ( instance .getServerInstanceId () ) );
			eventManager .broadcast ( new InstanceSyncEvent ( instance .getServerInstanceId () ) );

			if ( debug )
				return messages[6];
		}

		return messages[3];
	}
}
