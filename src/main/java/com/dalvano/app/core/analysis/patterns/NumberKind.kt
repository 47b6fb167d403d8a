/*
 * Kinds a number can have; NumberFeature requires this declaration order.
 */
package com.dalvano.app.core.analysis.patterns

enum class NumberKind { Integer, Clock, RepeatedDigits, Mirrored, DateLike, Sequence }
