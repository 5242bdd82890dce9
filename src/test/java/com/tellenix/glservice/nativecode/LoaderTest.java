package com.tellenix.glservice.nativecode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The native-code loader on this machine. The name of the library it ships and the folder it
 * ships it in are hidden strings, empty in this copy, so {@link Loader#load(Optional)} can't find
 * its library and refuses. The step that loads an extracted library file is driven directly: it
 * loads a real shared library (the system's zlib, copied into the extract folder) and refuses a
 * missing file and a file that is no library.
 */
class LoaderTest {

    @TempDir
    Path extractDir;

    @Test
    void refusesWhenItCannotFindItsLibrary() throws Exception {
        String pathBefore = Loader.getLoadedPath();

        assertFalse(Loader.load(Optional.of(extractDir.toString())));

        assertEquals(pathBefore, Loader.getLoadedPath());
        try (Stream<Path> extracted = Files.list(extractDir)) {
            assertEquals(0, extracted.count());
        }
    }

    @Test
    void loadsAnExtractedLibraryAndRefusesMissingOrBrokenFiles() throws Exception {
        Path zlib = Stream.of("/lib/x86_64-linux-gnu/libz.so.1", "/usr/lib/x86_64-linux-gnu/libz.so.1",
                "/lib64/libz.so.1", "/usr/lib64/libz.so.1", "/lib/libz.so.1", "/usr/lib/libz.so.1")
                .map(Paths::get).filter(Files::isRegularFile).findFirst().orElse(null);
        assumeTrue(zlib != null, "no shared zlib on this machine");
        Files.copy(zlib, extractDir.resolve("libz-extracted.so"));
        Files.write(extractDir.resolve("libbroken.so"), "no ELF here".getBytes(StandardCharsets.US_ASCII));

        Method loadLibraryFile = Loader.class.getDeclaredMethod("loadLibraryFile", String.class, String.class);
        loadLibraryFile.setAccessible(true);
        String dir = extractDir.toString();

        assertFalse((Boolean) loadLibraryFile.invoke(null, dir, "libmissing.so"));
        assertFalse((Boolean) loadLibraryFile.invoke(null, dir, "libbroken.so"));
        assertTrue((Boolean) loadLibraryFile.invoke(null, dir, "libz-extracted.so"));
        assertEquals(extractDir.resolve("libz-extracted.so").toFile().getAbsolutePath(), Loader.getLoadedPath());
    }
}
