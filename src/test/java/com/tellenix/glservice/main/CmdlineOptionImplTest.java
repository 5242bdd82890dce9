/*
 * Drives CmdlineOptionImpl through its constructor, which parses the arguments at once and reports
 * help, version and errors by throwing. The printed helper captures what a usage exception writes
 * to System.err so its text can be checked. Accepted options are read back through the getters.
 */
package com.tellenix.glservice.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.HostId;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * The command line as Main reads it: -help and -version end the parse with the answers that
 * print their (hidden) text, an unknown option is refused with the usage error, and a host-id
 * expression becomes the host id it names.
 */
class CmdlineOptionImplTest {

    /**
     * Swaps System.err for a buffer only while print runs; the finally puts the old stream back
     * even if print throws.
     */
    private static String printed(CmdlineOptionImpl$UsageException e) {
        final PrintStream err = System.err;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            e.print();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    @Test
    void helpVersionAndRefusedOptions() {
        assertThrows(CmdlineOptionImpl$VersionException.class, () -> new CmdlineOptionImpl(new String[] {"-version"}));
        final CmdlineOptionImpl$UsageException help = assertThrows(CmdlineOptionImpl$UsageException.class,
                () -> new CmdlineOptionImpl(new String[] {"-help"}));
        // The help text spans several lines, unlike a one-line error.
        assertTrue(printed(help).lines().count() > 1);

        final CmdlineOptionImpl$UsageException unknown = assertThrows(CmdlineOptionImpl$UsageException.class,
                () -> new CmdlineOptionImpl(new String[] {"-reset-db", "-bogus"}));
        assertTrue(printed(unknown).startsWith("unknown option: -bogus"));
        // -port with no value after it, and -status given together with -shutdown, are both
        // refused as usage errors.
        assertThrows(CmdlineOptionImpl$UsageException.class, () -> new CmdlineOptionImpl(new String[] {"-port"}));
        assertThrows(CmdlineOptionImpl$UsageException.class,
                () -> new CmdlineOptionImpl(new String[] {"-status", "-shutdown"}));
    }

    @Test
    void optionsAndHostIdExpression() throws Exception {
        final CmdlineOptionImpl options = new CmdlineOptionImpl(
                new String[] {"-service", "-logging", "json-rollover", "-hostid", "X", "-threshold", "debug"});
        assertEquals(RunState.SERVICE, options.getRunState());
        assertEquals(com.tellenix.glservice.logging.LoggingStyle.JSON_ROLLOVER, options.getLoggingStyle());
        assertEquals(CmdlineOptionImpl.Command.THRESHOLD, options.getCommand());
        assertEquals("debug", options.getCommandArgument());
        // a one-part expression names a STRING host id
        final HostId hostId = options.getActiveHostId();
        assertEquals(SharedConstants.HostIdType.STRING, hostId.getType());
        assertEquals("X", hostId.getValue());
    }
}
