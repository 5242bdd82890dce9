/*
 * Turns the bytes written to it into Java source for a class that holds them. The constructor
 * prints the package, the import, an optional header and the class opening. In Java7Compatible
 * mode, write copies each non-whitespace byte as a character into one String literal, wrapped at
 * 64 characters per line. Otherwise it buffers the raw bytes and prints each 57-byte block as one
 * Base64 literal line. close must be called to flush the last block and print the closing code.
 */
package com.tellenix.lm.binary;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.commons.codec.binary.Base64;

/**
 * This class writes the bytes it receives as a string member of a generated Java class.
 */
public class JavaCodeOutputStream extends OutputStream{
 public JavaCodeOutputStream( PrintStream out, String packageName, String className, String memberName){
     this(out, packageName, className, memberName, false);
 }

 public JavaCodeOutputStream( PrintStream out, String packageName, String className, String memberName, boolean Java7Compatible){
     this(out, null, packageName, className, memberName, Java7Compatible);
 }

 public JavaCodeOutputStream( PrintStream out, String header, String packageName, String className, String memberName, boolean Java7Compatible){
     this.out = out;
     // Inline mode emits a single String constant and does no decoding, so the java.util.Base64
     // import is printed only for the other mode.
     inline = Java7Compatible;
     if (!StringUtil.isEmpty(packageName) ) {
	out.println("package " + packageName + ';');
	out.println();
     }
     if (!Java7Compatible) {
	out.println("import java.util.Base64;");
	out.println();
     }
     if (!StringUtil.isEmpty(header) ) {
	out.print(header);
	out.println();
     }
     out.println("public class " + className + " {" );
     out.println();
     if( Java7Compatible ){
	 out.println("    public static final String " + memberName + " = ");
	 out.print("        \"");
     }
     else{
	 out.println("    public static byte[] " + memberName + " = null;");
	 out.println();
	 out.println("    static {");
	 out.println("            String identity_data_base64 =");
	 out.println();
     }
 }

 @Override
 public void write(int b) throws IOException {
     if( inline ){
	 if( !Character.isWhitespace(b) ) {
	    // Every 64 characters the literal is closed, joined with "+", and reopened on the next
	    // line. Whitespace bytes are dropped and do not count.
	    if(lineLength >= 64 ) {
		out.println("\" +");
		out.print("        \"");
		lineLength = 0;
	    }
	    out.print( (char)b);
	    ++lineLength;
	 }
     }
     else{
	 // Bytes collect until 57 are held. 57 bytes encode to exactly 76 Base64 characters with no
	 // padding, so the concatenated lines stay valid Base64 and only the last block can carry
	 // padding.
	 buffer[ bufferCount++ ] = (byte)b;
	 if( bufferCount == buffer.length ) {
	    flushBuffer();
	 }
     }
 }
 
@Override
 public void close() throws IOException {
     if( inline ){
	 out.println("\";");
     }
     else{
	  if( bufferCount > 0 ) {
	     flushBuffer();
	  }

	  // This trailing empty literal ends the chain of "+"-terminated lines that flushBuffer
	  // prints.
	  out.println("                \"\";");
	  out.println();
	  out.println("            IDENTITY_DATA = Base64.getDecoder().decode( identity_data_base64 );");
	  out.println("        }");
	  out.println();
     }
     out.println("}");
     // The PrintStream is left open, because OutputStream.close does nothing.
     super.close();
 }

 private void flushBuffer() throws IOException {
     // A partial buffer is copied into a right-sized array so the unused tail is not encoded.
     if( bufferCount < buffer.length ){
	 byte[] b = new byte[bufferCount];
	 for( int i = 0; i < b.length; ++i ){
	     b[i] = buffer[i];
	 }
	 out.print("                \"");
	 out.write(Base64.encodeBase64(b));
	 out.print("\"+");
     }
     else{
	 out.print("                \"");
	 out.write(Base64.encodeBase64(buffer));
	 out.print("\"+");
     }

     out.println();
     bufferCount = 0;
 }

 private int lineLength = 0;
 private PrintStream out;
 private boolean inline;
 int bufferCount;
 byte[] buffer = new byte[57];
}
