/*
 * Id and name of one queue listed in a ChatProfile.
 */
package com.milatro.messaging;

public class Queue {
    public String id;
    public String name;
}
