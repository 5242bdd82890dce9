/*
 * Builds a compressed payload from the locally deployed service configuration. It parses the
 * publisher identity and derives a storage name from it. It Base64-encodes the trusted storage
 * path and the directory this class was loaded from, then passes these, the anchor configuration
 * and a virtual-machine check flag to a precompiled Lua routine. The routine's result is compiled
 * to bytecode, two more precompiled blobs are appended, and the buffer is compressed. Log
 * messages, separators and chunk names come from a string table that the static initializer
 * decodes before it creates the logger.
 */
package com.tellenix.glservice.asc;

import com.tellenix.glservice.interfaces.configuration.ServiceConfiguration;
import com.tellenix.glservice.jconfig.LocallyDeployedServiceConfigurationImpl;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.ExceptionUtil;
import com.tellenix.lm.binary.PublisherIdentityRecord;
import com.tellenix.lm.binary.Record;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.CodeSource;

import org.apache.commons.codec.binary.Base64;
import org.luaj.vm2.LuaValue;

public class IdentityPayloadBuilder {
	private static final FormatLogger log;
	private static final String[] strings;

    // decodes the string table from two encoded parts, each with its own key
    static {
        String[] decoded = new String[10];
        int i = 0;
        String s = "";
        // c holds the length of the next chunk to decode; after each chunk, the character that
        // follows it gives the next chunk's length.
        char c = 11;
        int key = 32;
        boolean secondPart = false;
        int j = -1;
        while (s.length() > 0) {
            j++;
            char[] cs = s.substring(j, j + c).toCharArray();
            int k = cs.length;
            int l = 0;
            while (k > l) {
                char current = cs[l];
                int i1;
                // The per-position mask repeats every seven characters and is combined with the
                // current part's key; because XOR is its own inverse, this one step both encodes
                // and decodes.
                switch (l % 7) {
                    case 0:
                        i1 = 56;
                        break;
                    case 1:
                        i1 = 93;
                        break;
                    case 2:
                        i1 = 39;
                        break;
                    case 3:
                        i1 = 17;
                        break;
                    case 4:
                        i1 = 76;
                        break;
                    case 5:
                        i1 = 77;
                        break;
                    case 6:
                    default:
                        i1 = 88;
                }
                current = (char) (current ^ (key ^ i1));
                cs[l] = current;
                l++;
            }
            // Each decoded chunk is interned and stored in the next slot, so the chunks of both
            // parts together must fit the ten slots or class initialization fails with an index
            // exception.
            decoded[(i++)] = new String(cs).intern();
            j += c;
            if (j < s.length()) {
                c = s.charAt(j);
            } else if (!secondPart) {
                s = "";
                c = 7;
                j = -1;
                key = 2;
                secondPart = true;
            } else {
                break;
            }
        }
        strings = decoded;
        log = FormatLogger.getLogger(IdentityPayloadBuilder.class);
    }

	/**
	 * Returns the code-source path up to the first match of a table separator pattern, converted
	 * to a file-system path. The result is empty when that prefix equals a table entry, or when
	 * conversion fails, which is logged.
	 */
	private static String locateCodeSourcePath() {
        String strPath = "";
        try {
            final CodeSource aCodeSource = IdentityPayloadBuilder.class.getProtectionDomain().getCodeSource();
            final URL aURL = aCodeSource.getLocation();
            final String path = aURL.getPath();
            // split drops trailing empty strings, so a path made only of separator matches yields
            // a zero-length array, and the catch below turns that into an empty result.
            strPath = path.split(strings[9])[0];
            if(strPath.equals(strings[2])){
            	return "";
            }
            // The prefix is parsed as a URL again, so it must itself be a complete URL with a
            // scheme; otherwise MalformedURLException leads to the empty result.
            return Paths.get(new URL(strPath).toURI()).toString();
        } catch (URISyntaxException | MalformedURLException | ArrayIndexOutOfBoundsException e) {
            log.fmtError(strings[4], strPath, ExceptionUtil.toString(e));
            return "";
        }
    }
	/**
	 * Static utility that builds Trusted Storage payload in returned byte array.
	 * 
	 * Note: returns empty array in case of any exception rather than throwing it,
	 * and null if the publisher identity cannot be parsed.
	 * And, also logs exception.
	 * 
	 * @return trusted storage payload, null if the publisher identity cannot be parsed, or empty array in case of exception 
	 */
	public static byte[] buildTrustedPayload() {
        final ServiceConfiguration asc = LocallyDeployedServiceConfigurationImpl.startupInstance();
        // With no startup configuration, the error is logged and control falls through to the
        // empty-array return.
        if (asc == null) {
            log.error(strings[3]);
        } else {
            try {
                final byte[] publisherIdentityBytes = asc.getIdentity();
                final PublisherIdentityRecord identity = new PublisherIdentityRecord();
                try {
                    identity.parseAll(publisherIdentityBytes);
                } catch (Record.ParseException e) {
                    log.warn(strings[6]);
                    return null;
                }

                String pubName = identity.getPublisherName();
                // The storage name is a table prefix plus the publisher name, with a table suffix
                // appended on an integration backup server.
                String pubtsName = strings[0] + pubName;
                if (asc.isIntegrationBackupServer()) {
                    pubtsName = pubtsName + strings[8];
                }
                final String serialTSPath = asc.getTrustedStoragePath();
                final String serviceBaseDir = locateCodeSourcePath();
                // Both paths reach the Lua routine as Base64 text of their UTF-8 bytes.
                final String address = new String(Base64.encodeBase64(serialTSPath.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
                final String baseDir = new String(Base64.encodeBase64(serviceBaseDir.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
                
                boolean doVirtualMachineCheck=!(asc.isVirtualMachineCheckDisabled());
                //anchor config
                final byte[] anchorConfig = identity.getAnchorConfiguration() != null ? identity.getAnchorConfiguration() : new byte[]{};
                //create serialized parameter table
                final Lua executor = new Lua();
                // The serialize routine receives these six arguments in this order, and the string
                // form of its result is Lua source.
                LuaValue result = executor.executeBytecode(Precompiled.getStream(Precompiled.Blob.serialize_parameters_java), strings[5],
                        executor.luaArguments(pubName, pubtsName, address, anchorConfig, doVirtualMachineCheck, baseDir));
                final ByteArrayOutputStream bai = new ByteArrayOutputStream();
                // The source is compiled under a table chunk name into the buffer first, and the
                // two precompiled blobs are appended after it in this order.
                executor.compileScript(result.toString(), strings[1], bai);
                bai.write(Precompiled.getArray(Precompiled.Blob.bytes_to_lstring));
                bai.write(Precompiled.getArray(Precompiled.Blob.set_global_values));
                return new PayloadCompressor().compress(bai.toByteArray());
            } catch (Exception e) {
                log.error(strings[7], e);
            }
        }
        return new byte[0];
	}

}
