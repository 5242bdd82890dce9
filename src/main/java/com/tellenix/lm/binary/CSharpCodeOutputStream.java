/*
 * Writes bytes as a C# source constant inside an internal static class, optionally wrapped in a
 * namespace. The constructor emits the using line, preamble, namespace and class openings and the
 * field declaration, each write appends one byte, and close emits the literal terminator and then
 * the closing braces in reverse order. Binary mode yields a byte array of hex literals; text mode
 * yields a concatenated string of the non-whitespace characters.
 */
package com.tellenix.lm.binary;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class CSharpCodeOutputStream extends OutputStream {
    public CSharpCodeOutputStream(PrintStream printStream, String namespaceName, String className, String variableName) {
	this(printStream, namespaceName, className, variableName, false);
    }

    public CSharpCodeOutputStream(PrintStream printStream, String namespaceName, String className, String variableName, boolean textMode) {
	this(printStream, null, namespaceName, className, variableName, textMode);
    }

    public CSharpCodeOutputStream(PrintStream printStream, String preamble, String namespaceName, String className, String variableName, boolean textMode) {
	this.printStream = printStream;
	this.textMode = textMode;
	printStream.println("using System;");
	printStream.println();
	if (preamble != null) {
	    printStream.print(preamble);
	    printStream.println();
	}
	// Both the namespace block and its closing brace in close are skipped when StringUtil.isEmpty
	// reports the name empty.
	hasNamespace = !StringUtil.isEmpty(namespaceName);
	if (hasNamespace) {
	    printStream.println("namespace " + namespaceName + "");
	    printStream.println("{");
	}
	printStream.println("    internal static class " + className + "");
	printStream.println("    {");
	if (textMode) {
	    printStream.println("        internal static readonly string " + variableName + " = ");
	    printStream.print("            \"");
	} else {
	    printStream.println("        internal static readonly byte[] " + variableName + " = new byte[] {");
	}
    }

    @Override
    public void write(int b) throws IOException {
	if (textMode) {
	    if (!Character.isWhitespace(b)) {
		// Splits the string every 50 characters into quoted segments joined with +, so 120
		// characters give segments of 50, 50 and 20.
		if (valuesInLine >= 50) {
		    printStream.println("\" +");
		    printStream.print("            \"");
		    valuesInLine = 0;
		}
		printStream.print((char)b);
		valuesInLine++;
	    }
	} else {
	    if (valuesInLine > 0) {
		printStream.print(",");
		// Wraps after ten values; the eleven-space continuation plus the space below gives the
		// same twelve-column indent as the first value.
		if (valuesInLine >= 10) {
		    printStream.println();
		    printStream.print("           ");
		    valuesInLine = 0;
		}
		printStream.print(" ");
	    } else {
		printStream.print("            ");
	    }
	    printStream.print("0x");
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
	} else {
	    printStream.println("};");
	}
	printStream.println("    }");
	if (hasNamespace) {
	    printStream.println("}");
	}
	
	super.close();
    }

    private PrintStream printStream;
    private boolean hasNamespace;
    private int valuesInLine = 0;
    private boolean textMode;
}
