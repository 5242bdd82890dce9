/*
 * Adapts an EclipseLink CursoredStream into a sequential Java Stream through a
 * CursoredSpliterator, and keeps the cursor so that close can release it. The stream is built once
 * in the constructor, so stream() returns the same single-use stream on every call.
 */
package com.tellenix.glservice.dbservice;

import com.tellenix.glservice.db.StreamSource;

import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.eclipse.persistence.exceptions.DatabaseException;
import org.eclipse.persistence.queries.CursoredStream;

class CursoredResultStream<T> implements StreamSource<T> {

    private final Stream<T> stream;
    private final CursoredStream cursoredStream;

    public CursoredResultStream(CursoredStream cursoredStream, Class<T> clazz) {

        this.cursoredStream = cursoredStream;
        this.stream = createStream(cursoredStream, clazz);
    }

    private static <T> Stream<T> createStream(CursoredStream stream, Class<T> clazz) {
        return StreamSupport.stream(new CursoredStreamSpliterator<>(Long.MAX_VALUE, 0x00000010, stream, clazz), false);
    }

    @Override
    public Stream<T> stream() {
        return stream;
    }

    @Override
    public void close() throws DatabaseException {
        // The cursor is closed first; closing the Java stream afterwards runs any close handlers
        // registered on it.
        cursoredStream.close();
        stream.close();
    }
}
