/*
 * Last-in, first-out stack over an ArrayList whose end is the top.
 */
package com.briderio.utility

class Stack<T> {
    private val elements: MutableList<T> = ArrayList<T>()

    val isEmpty: Boolean
        get() = elements.isEmpty()

    fun count(): Int = elements.size

    fun push(item: T): Boolean {
        return elements.add(item)
    }

    /**
     * Returns null on an empty stack, and also when the top element itself is null.
     */
    fun pop(): T? = elements.lastOrNull()
            .also { if (!isEmpty) elements.removeAt(elements.size - 1)}

    fun peek(): T? = elements.lastOrNull()

    override fun toString(): String = elements.toString()
}
