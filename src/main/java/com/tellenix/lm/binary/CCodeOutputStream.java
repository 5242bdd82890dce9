/*
 * Writes bytes as a C/C++ source constant: the constructor emits an optional include guard, an
 * optional header and the opening declaration, each write appends one byte, and close emits the
 * terminator and the #endif. Bytes become hex entries of an unsigned char array, or, in text mode,
 * the non-whitespace characters of a string literal.
 */
package com.tellenix.lm.binary;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Output stream that writes the bytes written to it as a constant in a C/C++ source file, either as an unsigned char
 * array or, in text mode, as a string with whitespace removed.
 */
public class CCodeOutputStream extends OutputStream {

    /**
     * Destination for all generated text; close never closes it, so the caller keeps ownership of
     * it.
     */
    PrintStream printStream;

    public CCodeOutputStream(PrintStream printStream, String varName) {
        this(printStream, varName, false);
    }

    public CCodeOutputStream(PrintStream printStream, String varName, boolean textMode) {
        this(printStream, null, varName, textMode);
    }

    public CCodeOutputStream(PrintStream printStream, String fileHdr, String varName, boolean textMode) {
	this(printStream, fileHdr, varName, null, textMode);
    }

    public CCodeOutputStream(PrintStream printStream, String fileHdr, String varName, String includeGuardMacro, boolean textMode) {
        this.printStream = printStream;
        this.textMode = textMode;
        this.guardMacro = includeGuardMacro;
        if (guardMacro != null) {
            printStream.println("#ifndef " + guardMacro);
            printStream.println("#define " + guardMacro);
        }
        printStream.println();
        if (fileHdr != null) {
            printStream.print(fileHdr);
        }
        if (textMode) {
            printStream.print("static const char* " + varName + " = \"");
        } else {
            printStream.println("static const unsigned char " + varName + "[] = {");
        }

    }

    @Override
    public void write(int b) throws IOException {

        if (textMode) {
            if (!Character.isWhitespace(b)) {
                printStream.print((char)b);
            }
        }
        else {
            // Wraps after ten values per line: the 11th byte writes a comma, a newline, three
            // spaces and then the single space below, matching the four-space indent of the first
            // value.
            if (valuesInLine > 0) {
                printStream.print(",");
                if (valuesInLine >= 10) {
                    printStream.println();
                    printStream.print("   ");
                    valuesInLine = 0;
                }
                printStream.print(" ");
            }
            else {
                printStream.print("    ");
            }
            printStream.print("0x");
            // Pads values below 16 to two digits, e.g. 5 prints 0x05 while 0xAB prints 0xab; only
            // the low byte of b is used.
            if ((b & 0xF0) == 0) {
                printStream.print("0");
            }
            printStream.print(Integer.toHexString(b & 0xFF));
            valuesInLine++;
        }
    }

    @Override
    public void close() throws IOException {

        if (textMode) {
            printStream.println("\";");
        }
        else {
            printStream.println();
            printStream.println("};");
        }
        if (guardMacro != null) {
            printStream.println();
            printStream.println("#endif /* " + guardMacro + " */");
        }
        
        super.close();
    }


    /**
     * Number of hex values on the current output line; reset to 0 when a line wraps.
     */
    int valuesInLine = 0;
    boolean textMode;
    String guardMacro;

}
