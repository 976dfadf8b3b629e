/*
 * Holds only a nested enum naming five room states.
 */
package com.NorviBex;

public class RoomState {
    public enum roomState {
        /**
         * Declaration order fixes each constant's ordinal, so reordering changes ordinal values.
         */
        Setting, Waiting, Ready, Started, Empty
    }
}
