/*
 * Extracts a platform-specific native library from the classpath into a directory and loads it
 * with System.load. load builds the resource path from the mapped library name and a tag from
 * archName and osName, then hands off to extractLibrary. extractLibrary gets an expected digest,
 * either from a bundled listing matched against detectVariant or by hashing the bundled resource
 * itself. It reuses an existing extracted file whose digest matches, or deletes it, copies the
 * resource and calls loadLibraryFile. The static block must fill the constants table before any of
 * this runs, and loaded, loadedPath and expectedDigest are static state shared by all callers.
 */
package com.tellenix.glservice.nativecode;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Optional;
import java.util.Properties;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Loader {

    private static final Logger logger;
    /**
     * Set only from extractLibrary's result; once true, load returns true at once without touching
     * the filesystem.
     */
    private static volatile boolean loaded;
    /**
     * Absolute path last passed to System.load; stays empty until a load succeeds.
     */
    private static String loadedPath;
    /**
     * Stays null until extractLibrary runs, then holds the digest it compared against.
     */
    private static byte[] expectedDigest;
    /**
     * Indexed lookups throughout the class; filled once by the static block below.
     */
    private static final String[] constants;

    static {
        // Decodes the length-prefixed, XOR-masked segments of two packed literals into the constant table
        String[] shared = new String[40];
        int sharedIndex = 0;
        String[] strings0 = new String[2];
        int[] ints0 = new int[1];
        String source = "";
        int sourceLength = source.length();

        // The one-element int array installed here keeps the guard checks in readExpectedDigest
        // and computeDigest on their normal path.
        setSharedInts(ints0);
        setSharedStrings(strings0);

        int seed = 1;
        int segmentLength = 5;
        int pos = -1;
        boolean secondSource = false;
        // The loop runs only when the first source has characters.
        if (sourceLength > 0)
        while (true) {
            pos++;
            char[] chars = source.substring(pos, pos + segmentLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                // The mask depends on the character's index within its segment, cycling every
                // seven, and is combined with the current seed.
                switch (i % 7) {
                    case 0: mask = 118; break;
                    case 1: mask = 99; break;
                    case 2: mask = 52; break;
                    case 3: mask = 20; break;
                    case 4: mask = 64; break;
                    case 5: mask = 63; break;
                    default: mask = 57; break;
                }
                chars[i] = (char) (chars[i] ^ (seed ^ mask));
            }
            shared[sharedIndex++] = new String(chars).intern();
            // After a segment, the character at pos holds the next segment's length, and the pos++
            // at the loop top steps past it. For example, the first segment covers indexes 0 to 4,
            // pos becomes 5, its char gives the next length, and reading resumes at 6.
            pos += segmentLength;
            if (pos < sourceLength) {
                segmentLength = source.charAt(pos);
                continue;
            }
            if (secondSource) {
                break;
            }
            // Switches once to the second source with its own first length of 7 and seed 90, and
            // exits when that one is used up too.
            secondSource = true;
            source = "";
            sourceLength = source.length();
            segmentLength = 7;
            pos = -1;
            seed = 90;
        }
        constants = shared;
        logger = LoggerFactory.getLogger(Loader.class);
        Loader.loadedPath = "";
        Loader.expectedDigest = null;
    }

	/**
	 * When extractTo is absent, the directory comes from the system property named by
	 * constants[16]. Any exception is logged and reported as false.
	 */
	public static boolean load(Optional<String> extractTo) {
		try {
			if (!loaded) {
        			String libName = System.mapLibraryName(constants[10]);
        			if (libName != null && libName.endsWith(constants[9])) {
        				libName = libName.replace(constants[0], constants[1]);
        			}
        			String resourceDir = constants[5] + platformTag();
        			String fileNameWithSubdir = resourceDir + "" + libName;
        			URL resource = Loader.class.getResource(fileNameWithSubdir);
        			// The missing resource is thrown as an exception so the catch below logs it
        			// and returns false.
        			if (resource == null) {
        				throw new Exception(constants[24] + resourceDir + "" + libName);
        			}
        			String extractDir = (extractTo.isPresent()) ?
        				new File(extractTo.get()).getAbsolutePath() :
        				new File(System.getProperty(constants[16])).getAbsolutePath();
        	      long start = System.currentTimeMillis();
        			// A false result leaves loaded false, so a later call tries the whole
        			// extraction again.
        			loaded = extractLibrary(resourceDir, libName, extractDir);
        			logger.debug(constants[3] + (System.currentTimeMillis() - start) + constants[18]);
			}
        	return loaded;
        } catch (Exception e) {
			logger.error(constants[27], e);
        	return false;
        }
	}

	/**
	 * A line needs at least four parts to match, and only the third part is compared with tag.
	 */
	private static boolean matchesTag(String line, String tag) {
		String[] parts = line.split("");
		if (parts.length >= 4) {
			return parts[2].equals(tag);
		}
		return false;
	}

    /**
     * Reads the listing resource as UTF-8, skipping empty lines and lines starting with '#'. The
     * first line whose leading field matches the variant tag gives the hex-decoded digest. With no
     * match or an IOException it returns null, and extractLibrary then hashes the bundled library
     * instead.
     */
    private static byte[] readExpectedDigest() {
		byte[] expected = null;
		int[] guard = getSharedInts();
		String tag = detectVariant();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(Loader.class.getResourceAsStream(constants[39]), StandardCharsets.UTF_8))) {
			String l;
			while ((l = r.readLine()) != null) {
				if (guard == null) return null;
				if (l.isEmpty() || l.charAt(0) == '#') continue;
				String[] p = l.split("");
				if (p.length >= 2 && matchesTag(p[0], tag)) {
					// Malformed hex throws an unchecked exception that passes through
					// extractLibrary and ends in load's catch.
					expected = DatatypeConverter.parseHexBinary(p[1]);
					break;
				}
			}
		} catch (IOException e) {
			logger.error(constants[35], e);
		}
		return expected;
    }
/**
 * Starts from the default constants[19], and the value under key constants[11] in the properties
 * resource overrides it only when that resource exists and reads cleanly.
 */
private static String readPropertyValue() {
	URL resource = Loader.class.getResource(constants[34]);
	String loadOrder = constants[19];
	if (resource != null) {
			try (InputStream res = resource.openStream()) {
				Properties props = new Properties();
				props.load(res);
				loadOrder = props.getProperty(constants[11], loadOrder);
			} catch (IOException ignored) {
				// Ignora erro de load, usa padrão
			}
		}
    return loadOrder;
}


    /**
     * The target file name joins a prefix, the property value, the OS name and libName, so a
     * change in either of the middle two writes a separate file.
     */
    private static boolean extractLibrary(String resourceDir, String libName, String extractDir) {
        String fileNameWithSubdir = resourceDir + "" + libName;
        expectedDigest = readExpectedDigest();
String tempPrefix = constants[8] + readPropertyValue() + "" + osName() + "";
String fixedFileName = tempPrefix + libName;
        File extracted = new File(extractDir, fixedFileName);
        try {
            if (expectedDigest == null) {
                try (InputStream hashIs = Loader.class.getResourceAsStream(fileNameWithSubdir)) {
                    expectedDigest = computeDigest(hashIs);
                }
            }
            if (extracted.exists()) {
                byte[] existingDigest;
                try (InputStream is = new FileInputStream(extracted)) {
                    existingDigest = computeDigest(is);
                }
                // A file whose digest matches is loaded as it is, with no copy.
                if (Arrays.equals(expectedDigest, existingDigest)) {
                    return loadLibraryFile(extractDir, fixedFileName);
                } else {
                    try {
                        // Deletion has to come first because Files.copy without REPLACE_EXISTING
                        // fails when the target exists.
                        Files.delete(Paths.get(extracted.getCanonicalPath()));
                    } catch (IOException ex) {
                        logger.error(constants[23]);
                        throw ex;
                    }
                }
            }
            try (InputStream is = Loader.class.getResourceAsStream(fileNameWithSubdir)) {
                Files.copy(is, Paths.get(extracted.getAbsolutePath()));
                if (!System.getProperty(constants[15]).contains(constants[31])) {
                    Files.setPosixFilePermissions(Paths.get(extracted.getCanonicalPath()), PosixFilePermissions.fromString(constants[4]));
                }
            }
            return loadLibraryFile(extractDir, fixedFileName);
        } catch (IOException e) {
            logger.error(constants[35], e);
            return false;
        }
    }

    /**
     * Reads the stream to its end through a DigestInputStream, using the algorithm named by
     * constants[37]. Closing the buffered wrapper also closes the caller's stream.
     */
    static byte[] computeDigest(InputStream is) throws IOException {
        int[] guard = getSharedInts();
        byte[] digest;
        try (BufferedInputStream bis = new BufferedInputStream(is)) {
            MessageDigest md = MessageDigest.getInstance(constants[37]);
            try (DigestInputStream dis = new DigestInputStream(bis, md)) {
                // consome stream
                while (dis.read() >= 0) { }
            }
            digest = md.digest();
        } catch (NoSuchAlgorithmException e) {
            // An unavailable algorithm becomes an unchecked IllegalStateException.
            throw new IllegalStateException(constants[12] + e);
        }
        if (guard == null) {
            setSharedStrings(new String[4]);
        }
        return digest;
    }

    /**
     * Synchronized so that concurrent calls run System.load and the loadedPath write one at a
     * time. It returns false when the file is missing or linking fails.
     */
    private static synchronized boolean loadLibraryFile(String extractDir, String fileNameWithSubdir) {
        File libFile = new File(extractDir, fileNameWithSubdir);
        if (!libFile.exists()) {
            return false;
        }
        try {
            System.load(new File(extractDir, fileNameWithSubdir).getAbsolutePath());
            // loadedPath is recorded only after System.load returned without error.
            loadedPath = new File(extractDir, fileNameWithSubdir).getAbsolutePath();
            return true;
        } catch (UnsatisfiedLinkError e) {
            logger.error(constants[35], e);
            return false;
        }
    }

    private static String platformTag() {
        return archName() + "" + osName();
    }

    private static String archName() {
        return normalizeArch(System.getProperty(constants[22]));
    }

    private static String osName() {
        return sanitize(System.getProperty(constants[29]));
    }

    /**
     * The three contains checks run in order and the first match wins. Any other value has the
     * matches of regex constants[2] removed.
     */
    private static String normalizeArch(String arch) {
        return arch.contains(constants[38]) ? constants[31] : (arch.contains(constants[21]) ? constants[20] : (arch.contains(constants[17]) ? constants[36] : arch.replaceAll(constants[2], "")));
    }

    /**
     * The OS property picks the branch. For two of the branches a second property then chooses
     * between two tags, and any other OS gets constants[13].
     */
    private static String detectVariant() {
        String os = System.getProperty(constants[15]);
        if (os.contains(constants[31])) {
            String arch = System.getProperty(constants[33]);
            return (arch.equals(constants[32])) ? constants[26] : constants[7];
        } else if (os.contains(constants[20])) {
            return constants[25];
        } else if (os.contains(constants[36])) {
            String arch = System.getProperty(constants[33]);
            return (arch.equals(constants[6])) ? constants[30] : constants[28];
        } else {
            return constants[13];
        }
    }

    /**
     * Removes every match of the regex in constants[14].
     */
    private static String sanitize(String s) {
        return s.replaceAll(constants[14], "");
    }

    public static String getLoadedPath() {
        return loadedPath;
    }

    public static byte[] getExpectedDigest() {
        return expectedDigest;
    }

    /**
     * Static holders read by the guard checks in readExpectedDigest and computeDigest.
     */
    private static String[] sharedStrings;
private static int[] sharedInts;

public static void setSharedStrings(String[] arr) {
    sharedStrings = arr;
}
public static String[] getSharedStrings() {
    return sharedStrings;
}
public static void setSharedInts(int[] arr) {
    sharedInts = arr;
}
public static int[] getSharedInts() {
    return sharedInts;
}

}
