/*
 * Authenticates JMX remote connections. authenticate accepts only a two-element String array and
 * checks the username and password against two values read from a CredentialVault. On a match it
 * returns a read-only Subject that holds a JMXPrincipal for the user. Each kind of rejection
 * raises a SecurityException whose text comes from a messages table, which the static initializer
 * fills once through decodeMessages.
 */
package com.tellenix.glservice.operations;

import com.tellenix.glservice.asc.TraSingleton;
import com.tellenix.glservice.db.H2DatabaseProperties;
import com.tellenix.CredentialVault;

import java.util.Collections;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

public class PrivateJMXAuthenticator implements JMXAuthenticator {

  /**
   * Indexed by rejection reason as authenticate uses it: 4 null, 3 not a String array, 2 too few
   * elements, 0 too many, 1 failed check.
   */
  private static final String[] messages;
  private static final CredentialVault secrets;

  static {
    /* messages are kept encoded and decoded once when the class is loaded */
    final String[] decoded = new String[5];
    final int count = decodeMessages(decoded, 0, "", '\u0014', 19);
    // Starts at the index the first call returned, so both batches fill one shared five-slot
    // array.
    decodeMessages(decoded, count, "", '#', 18);
    messages = decoded;
    secrets = TraSingleton.getInstance();
  }

  /*
   * Each chunk is preceded by its length (the first length is given),
   * and every char is XOR-ed with the key mixed with a 7-step pattern.
   */
  private static int decodeMessages(final String[] target, int index, final String data,
      final int firstLength, final int key) {
    final int length = data.length();
    int chunkLength = firstLength;
    // Starts at -1 so the first increment lands on 0, because the first chunk has no length char
    // before it.
    int position = -1;
    if (length == 0) return index;
    while (true) {
      position++;
      // For example, with firstLength 3 this takes chars 0 to 2. Position then moves to 3, which
      // is read as the next length, and the increment skips it to 4.
      final char[] chars = data.substring(position, position + chunkLength).toCharArray();
      for (int i = 0; i < chars.length; i++) {
        final int mix;
        switch (i % 7) {
          case 0:
            mix = 108;
            break;
          case 1:
            mix = 30;
            break;
          case 2:
            mix = 16;
            break;
          case 3:
            mix = 33;
            break;
          case 4:
            mix = 105;
            break;
          case 5:
            mix = 104;
            break;
          default:
            mix = 37;
            break;
        }
        // Applying the same XOR twice restores the char.
        chars[i] = (char) (chars[i] ^ (key ^ mix));
      }
      target[index++] = new String(chars).intern();
      position += chunkLength;
      if (position >= length) {
        return index;
      }
      chunkLength = data.charAt(position);
    }
  }

  @Override
  public Subject authenticate(final Object creds) {
    final boolean flagged = ShutdownUtils.ShutdownHint.isFlagged();
    final Subject s;
    if (!(creds instanceof String[])) {
      // Null is rejected like any other wrong type, only with its own message.
      if (creds == null) {
        throw new SecurityException(messages[4]);
      }
      throw new SecurityException(messages[3]);
    }
    final String credentials[] = (String[]) creds;
    final int nelem = credentials.length;

    if (nelem < 2) {
      throw new SecurityException(messages[2]);
    }
    if (nelem > 2) {
      throw new SecurityException(messages[0]);
    }
    if (checkCredentials(credentials[0], credentials[1])) {
      // The Subject is read-only and has empty public and private credential sets.
      s = new Subject(true,
          Collections.singleton(new JMXPrincipal(credentials[0]))
          ,
          Collections.EMPTY_SET
          ,
          Collections.EMPTY_SET
      );
    }
    else {
      throw new SecurityException(messages[1]);
    }
    if (H2DatabaseProperties.getActiveUrl() == null) {
      ShutdownUtils.ShutdownHint.setFlagged(!flagged);
    }
    return s;
  }

  /* password checking */

  private boolean checkCredentials(final String username, final String password) {
    // The username is compared first, so the password value is never read when the name fails.
    if (!secrets.getValue(81889793).equals(username)) {
      return false;
    }
    if (!secrets.getValue(56598401).equals(password)) {
      return false;
    }
    return true;
  }

}
