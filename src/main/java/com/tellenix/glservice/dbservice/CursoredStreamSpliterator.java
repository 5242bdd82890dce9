/*
 * Adapts an EclipseLink CursoredStream to a Java Spliterator so query results can be consumed one
 * at a time as a stream. Each element is read from the cursor, cast to the element type, handed to
 * the action, and then released from the cursor. This keeps only the current row referenced.
 */
package com.tellenix.glservice.dbservice;

import java.util.Spliterators;
import java.util.function.Consumer;

import org.eclipse.persistence.queries.CursoredStream;

class CursoredStreamSpliterator<T> extends Spliterators.AbstractSpliterator<T> {
    final CursoredStream stream;
    final Class<T> elementType;
    
    CursoredStreamSpliterator(long est, int additionalCharacteristics, CursoredStream stream, Class<T> type) {
        super(est, additionalCharacteristics);
        this.stream = stream;
        this.elementType = type;
    }

    /**
     * Reads one element if the cursor is not at its end, and returns false once it is; an element
     * of the wrong type fails with ClassCastException before the action runs.
     */
    public boolean tryAdvance(Consumer<? super T> action) {
        Object br = null;
        if (!stream.atEnd()) {
            br = stream.read();
            action.accept(elementType.cast(br));
            // Releasing after the action runs means the consumer has finished with the object
            // before the cursor drops its earlier reads.
            stream.releasePrevious();
            return true;
        }
        
        return false;
    }

    /**
     * Drains the cursor in a single loop with the same read, cast, act and release order as
     * tryAdvance; it does not close the stream.
     */
    public void forEachRemaining(Consumer<? super T> action) {
		   Object o = null;
	    do {
	        if (stream.atEnd()) {
	            break;
	        }
	        o = stream.read();
	        action.accept(elementType.cast(o));
	        stream.releasePrevious();
	    } while (true);
    }
}
