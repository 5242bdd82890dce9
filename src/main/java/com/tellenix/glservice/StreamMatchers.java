package com.tellenix.glservice;

import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class StreamMatchers {

	// passes each examined element to peek and stops at the first one that fails match
	public static <T> boolean anyNonMatchWithPeek(Stream<T> source, Predicate<? super T> match, Consumer<? super T> peek) {
		return source.peek(peek).anyMatch(match.negate());
	}

}
