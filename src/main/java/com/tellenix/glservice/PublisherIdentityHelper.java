package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.configuration.ServiceConfiguration;
import com.tellenix.glservice.jconfig.LocallyDeployedServiceConfigurationImpl;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.operations.ShutdownUtils;
import com.tellenix.lm.binary.PublisherIdentityRecord;
import com.tellenix.lm.binary.Record.ParseException;

import java.nio.ByteBuffer;

/**
 * Loads the publisher identity record from the service configuration.
 */
public class PublisherIdentityHelper {

	private static final FormatLogger logger;
	private static final String[] messages;

	// Decodes the embedded message strings.
	static {
		String[] decoded = new String[3];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkLength = '+';
		int index = -1;
		while (!encoded.isEmpty()) {
			index++;
			char[] chars = encoded.substring(index, index + chunkLength).toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				switch (pos % 7) {
					case 0:
						key = 19;
						break;
					case 1:
						key = 2;
						break;
					case 2:
						key = 4;
						break;
					case 3:
						key = 70;
						break;
					case 4:
						key = 91;
						break;
					case 5:
						key = 30;
						break;
					default:
						key = 98;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ (107 ^ key));
			}
			decoded[count++] = new String(chars).intern();
			if ((index += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(index);
				continue;
			}
			break;
		}
		messages = decoded;
		logger = FormatLogger.getLogger(PublisherIdentityHelper.class);
	}
	
	private PublisherIdentityHelper() {}
	
	private static PublisherIdentityRecord loadIdentityRecord() {
		ServiceConfiguration sc = LocallyDeployedServiceConfigurationImpl.startupInstance();
		
		if (sc != null) {			
			byte[] source = sc.getIdentity();
			
			PublisherIdentityRecord record = new PublisherIdentityRecord();			
            try {
                record.parseAll(source);
                return record;
            } catch (ParseException e) {
                logger.fatal(messages[0]);
                ShutdownUtils.shutdown(ShutdownUtils.ShutdownHint.SHUTDOWN_DURING_CONTEXT_CREATION);

            }			
		} else {
			logger.fatal(messages[1]);
			ShutdownUtils.shutdown(ShutdownUtils.ShutdownHint.SHUTDOWN_DURING_CONTEXT_CREATION);
		}

		return null;
	}
		
	/**
	 * Returns the publisher name from the identity record.
	 * @return publisher name, or null if the identity could not be loaded
	 */
	public static String getPublisherName() {
        PublisherIdentityRecord record = loadIdentityRecord();
		return ((record != null) ? record.getPublisherName() : null);
	}
	
	public static boolean isBackupServer() {
		ServiceConfiguration sc = LocallyDeployedServiceConfigurationImpl.instance();
		return (sc != null) ? sc.isIntegrationBackupServer() : false;
	}
	
	/**
	 * Returns the publisher's cryptographic identity from the identity record in a direct {@link ByteBuffer}.
	 * <P>
	 * Note: If the identity record has no cryptographic identity, the server is shut down.
	 * 
	 * @return cryptographic identity, or null if it could not be loaded
	 */
	public static synchronized ByteBuffer getCryptographicIdentity() {
		ByteBuffer publisherCertificate = null;

		PublisherIdentityRecord record = loadIdentityRecord();
        if (record != null) {
			byte[] blob = record.getCryptographicIdentity();
			if (blob != null) {
				publisherCertificate = ByteBuffer.allocateDirect(blob.length);
				publisherCertificate.put(blob);
			} else {
				logger.fatal(messages[2]);
				ShutdownUtils.shutdown(ShutdownUtils.ShutdownHint.SHUTDOWN_DURING_CONTEXT_CREATION);
			}		
		}
		return publisherCertificate;
	}

}
