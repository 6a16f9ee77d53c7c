package com.ibm.mqttdirect.security.access;

import java.util.Stack;

/**
 * Implement a stack capability
 * 
 * 
 */
class AccessRightStack {
    // the top element is kept apart as head, the remaining
    // elements stay in the tail stack

    private String head;

    private Stack tail;

    /**
     * Class constructor
     * 
     * @param stack
     *            to initialise from
     * @throws AccessException
     */
    AccessRightStack(Stack stack) throws AccessException {
        if (stack == null) {
            throw new AccessException("Invalid access rights");
        } else {
            tail = stack;
            if (!tail.empty()) {
                head = (String) tail.pop();
            } else {
                head = null;
            }
        }
    }

    /**
     * Class constructor
     * 
     * @param head
     *            Head of the Stack
     * @param tail
     *            stack of entries after head
     */
    private AccessRightStack( String head, Stack tail) {
        this.head = head;
        this.tail = tail;
    }

    /**
     * Is the stack empty??
     * 
     * @return true if it is empty
     */
    final boolean isEmpty() {
        return (head == null);
    }

    /**
     * Get the head position, unless the stack is empty
     * 
     * @return head element
     */
    final String head() {
        return head;
    }

    /**
     * Get the element after the head position, unless tail is empty
     * 
     * @return Element after head position
     */
    final String afterHead() {
        return (String) tail.peek();
    }

    /**
     * Is the stack after head empty??
     * 
     * @return true if it is empty
     */
    final boolean tailIsEmpty() {
        return tail.empty();
    }

    /**
     * Pop the tail, thus make the head point to the next element.
     * 
     * @throws AccessException
     *             if the stack is empty
     */
    final void pop() throws AccessException {
        if (isEmpty())
            throw new AccessException("pop on an empty stack");
        else if (!tail.empty()) {
            head = (String) tail.pop();
        } else {
            head = null;
        }
    }

    /**
     * Create copy of stack Any modifications to the source stack will not
     * influence the copy and vise versa
     * 
     * @return A new stack
     */
    final AccessRightStack copy() {
        return new AccessRightStack(head, (Stack) (tail.clone()));
    }

    // debugging method to print the stack
    void print() {
        System.out.println(" head == " + head + " after head == " + afterHead());
        System.out.flush();
    }
}
