/*
 * Pushes each element of a collection onto this stack, one at a time, in iteration order.
 */
package com.briderio.utility

fun <T> Stack<T>.push(items: Collection<T>) {
	for (item in items) {
		this.push(item)
	}
}
