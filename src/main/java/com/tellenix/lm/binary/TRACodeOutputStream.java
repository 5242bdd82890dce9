package com.tellenix.lm.binary;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * TRACodeOutputStream is used to wrap data contained in an output stream in
 * TRACode format. This is a very simplistic implementation.
 */
public class TRACodeOutputStream extends OutputStream {

    private PrintStream out;

    /**
     * Constructor.
     *
     * @param out the output print stream to wrap
     * @param description the header file description to emit
     */
    public TRACodeOutputStream(
        PrintStream out, 
        String description
    ) {
        this(out, description, false);
    }

    /**
     * Constructor.
     *
     * @param out the output print stream to wrap
     * @param description the header file description to emit
     * @param append not used
     */
    public TRACodeOutputStream(
        PrintStream out, 
        String description,
        boolean append
    ) {
        this(out, null, description, append);
    }

    /**
     * Constructor.
     *
     * @param out the output print stream to wrap
     * @param server not used
     * @param description the header file description to emit
     * @param append not used
     */
    public TRACodeOutputStream(
        PrintStream out, 
        String server,
        String description,
        boolean append
    ) {
        // The header is written at once and leaves a string literal open. write appends to that
        // literal and close terminates it, so with no bytes written the table holds one empty
        // string.
        this.out = out;
        out.println();
        if (description != null) {
            // C-style comment markers in the description are rewritten into the "--[[" and "--]]"
            // markers of the emitted script.
            out.print(
                description
                    .replace("/*", "--[[")
                    .replace("*/", "--]]")
            );
            out.println();
        }
        out.println("function get_identity_data()");
        out.println("\tlocal t = {");
        out.print("\t\t\"");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(int data) throws IOException {
        // A new quoted element starts before the 17th byte of a line, so each line holds at most
        // 16 bytes. table.concat joins the elements back together.
        if (bytesInLine > 0) {
            if (bytesInLine >= 16) {
                out.println("\", ");
                out.print("\t\t\"");
                bytesInLine = 0;
            }
        }
        // Each byte becomes a backslash and three zero-padded decimal digits: 7 gives \007, 65
        // gives \065, 255 gives \255. Only the low 8 bits of data are used.
        out.print("\\");
        if ((data&0xff) < 10) {
            out.print("00");
        } else if ((data&0xff) < 100) {
            out.print("0");
        }
        out.print(Integer.toString(data&0xff));
        bytesInLine++;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        // This closes the open literal, the table and the function. The wrapped PrintStream is
        // left open, and a second close would print this footer again.
        out.println("\"");
        out.println("\t}");
        out.println("\treturn table.concat(t)");
        out.println("end");
        super.close();
    }

    private int bytesInLine = 0;
}
