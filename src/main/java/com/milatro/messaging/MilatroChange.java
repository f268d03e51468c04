/*
 * Pairs an INSERT, UPDATE or DELETE with the MilatroObject it applies to, such as a Message or
 * Conversation, for delivery to ChangeEventListener.
 */
package com.milatro.messaging;

public class MilatroChange {
    public enum Type {
        INSERT,
        UPDATE,
        DELETE
    }

    private final Type type;
    private final MilatroObject object;

    public MilatroChange(Type type, MilatroObject object) {
        this.type = type;
        this.object = object;
    }

    public Type getChangeType() {
        return type;
    }

    public MilatroObject getObject() {
        return object;
    }
}
