/*
 * Output stream that silently discards every byte written to it.
 */
package com.tellenix.glservice;

import java.io.OutputStream;

class NullOutputStream extends OutputStream {
    @Override
    public void write(int i) {
        /* Do nothing */
    }
}
