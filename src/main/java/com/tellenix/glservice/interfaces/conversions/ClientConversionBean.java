package com.tellenix.glservice.interfaces.conversions;

import com.tellenix.glservice.interfaces.HostIdentifier;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.binary.ClientSync;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.Timestamp;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The Interface ClientConversionBean provides methods for valid
 * conversions between GLS clients and library capability requests.
 */
public interface ClientConversionBean {

	/**
	 * Creates GlsClient from the given synchronized client.
	 *
	 * @param si the persistent GLS instance
	 * @param sClient the sync client
	 * @param lastSync the last sync timestamp
	 * @return the gls client
	 */
	public GlsClient copyClient(GlsServerInstance si, GlsClient sClient,
			Timestamp lastSync);

	/**
	 * Creates GlsClient from capability request.
	 *
	 * @param si the GlsServerInstance
	 * @param cr the CapabilitRequest
	 * @param currentTime the current time
	 * @return the gls client instance, based on request content
	 */
	public GlsClient createGlsClient(GlsServerInstance si, CapabilityRequestRecord cr,
			Timestamp currentTime);

	/**
	 * Creates persistent host id reference from capability request.
	 *
	 * @param cr the cr
	 * @return the gls hostid
	 */
	public GlsHostid toGlsHostid(CapabilityRequestRecord cr);
	
	/**
	 * makes a list of glshostids out of capability request.
	 *
	 * @param cr the capability request
	 * @return the list of GlsHostid
	 */
	@Nonnull
	public List<GlsHostid> glsSourceHostIdsFromCapaRequest(CapabilityRequestRecord cr);
	
	/**
	 * Creates persistent host id reference from client sync record.
	 *
	 * @param c the client sync record
	 * @return the gls hostid
	 */
	public GlsHostid glsHostIdFromClientSync(ClientSync c);
	
	/**
	 * Creates persistent host id reference from given identifier.
	 *
	 * @param hostIdent the host identifier
	 * @return the host id
	 */
	public GlsHostid glsHostIdFromIdentifier(HostIdentifier hostIdent);
	
	/**
	 * Derive sync client record from GlsClient
	 * 
	 * @param si	instance context
	 * @param sHid	host id context
	 * @param sClient	persistent client to make a source
	 * @return sync client pojo
	 */
	public ClientSync convert(GlsServerInstance si, HostId sHid, GlsClient sClient);
	
	/**
	 * Update GlsClient attributes with client sync values.
	 *
	 * @param si the GlsServer instance
	 * @param sClient the sync client
	 * @return GlsClient instance, updated with properties from sync client
	 */
	public GlsClient toClient(GlsServerInstance si, ClientSync sClient);
}
