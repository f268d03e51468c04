package com.milatro.messaging;

/**
 * Base of the objects a MilatroChange carries.
 */
public abstract class MilatroObject {
}
