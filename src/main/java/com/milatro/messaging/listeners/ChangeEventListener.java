/*
 * Receives each MilatroChange, an insert, update or delete.
 */
package com.milatro.messaging.listeners;

import com.milatro.messaging.MilatroChange;

public interface ChangeEventListener {
    void onChangeEvent(MilatroChange change);
}
