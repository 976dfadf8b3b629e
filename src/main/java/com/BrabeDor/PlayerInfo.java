/*
 * Bundles a player's socket with an optional name, kind or score; each constructor sets the socket
 * plus one subset, leaving other fields at Java defaults (null or zero).
 */
package com.BrabeDor;

import java.net.Socket;

public class PlayerInfo {
    public Socket socket;
    public String name;
    public String playerKind;
    public int score;

    public PlayerInfo(Socket socket) {
        this.socket = socket;
    }

    public PlayerInfo(Socket socket, String name, String playerKind) {
        this.socket = socket;
        this.name = name;
        this.playerKind = playerKind;
    }

    public PlayerInfo(Socket socket, String name, int score) {
        this.socket = socket;
        this.name = name;
        this.score = score;
    }
}
