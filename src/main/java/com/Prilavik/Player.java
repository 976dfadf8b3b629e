/*
 * Keeps one connected player's socket, name, kind and remote address, fixed at construction,
 * together with status flags that other classes in the package set and read while a game runs.
 * Liveness is worked out on each getIsAlive call from the socket, and once it turns false it never
 * returns to true.
 */
package com.Prilavik;

import com.BrabeDor.PlayerInfo;

import java.net.Socket;

public class Player {
    private final Socket playerSocket;
    private final String playerName;
    private final String playerKind;
    private final String socketRemoteEndpoint;
    private boolean isWaitingReadData = false;//在房間中等待玩家輸入
    private boolean isResponse = true;//與伺服端的Respond是否未結束
    private boolean isDrawOffer = false;//玩家是否要求和棋
    private boolean isAlive = true;//玩家Socket是否還活著
    private boolean isSocketClose = false;//Socket是否已經是關閉狀態

    Player(PlayerInfo playerInfo) {
        this.playerSocket = playerInfo.socket;
        this.playerName = playerInfo.name;
        this.playerKind = playerInfo.playerKind;
        // Computed once here; a null socket gives an empty string rather than failing.
        this.socketRemoteEndpoint = (playerInfo.socket == null)?"":playerInfo.socket.getRemoteSocketAddress() + "";
    }

    void setIsWaitingReadData(boolean isWaitingReadData) {
        this.isWaitingReadData = isWaitingReadData;
    }

    void setIsResponse(boolean isResponse) {
        this.isResponse = isResponse;
    }

    void setIsDrawOffer(boolean isDrawOffer) {
        this.isDrawOffer = isDrawOffer;
    }

    // 不做任何事，存活狀態由getIsAlive判斷
    void setIsAlive(int timeOutMilliSecond) {

    }

    // 只標記為已關閉，不會真的關閉Socket
    void closeSocket() {
        if (!this.isSocketClose) {
            this.isSocketClose = true;
            // Clearing isAlive here makes every later getIsAlive call return false, even if the
            // socket's input is still open.
            this.isAlive = false;
        }
    }

    Socket getPlayerSocket() {
        return playerSocket;
    }

    String getPlayerName() {
        return playerName;
    }

    String getPlayerKind() {
        return playerKind;
    }

    String getSocketRemoteEndpoint() {
        return socketRemoteEndpoint;
    }

    boolean getIsWaitingReadData() {
        return isWaitingReadData;
    }

    boolean getIsResponse() {
        return isResponse;
    }

    boolean getIsDrawOffer() {
        return isDrawOffer;
    }

    boolean getIsAlive() {
        // The result is written back into isAlive, so a false, a null socket or a shut-down input
        // sticks for good; while still alive with an open input it returns true.
        return this.isAlive = (!this.isAlive || playerSocket == null) ? false:!playerSocket.isInputShutdown();
    }

    boolean getIsSocketClose() {
        return isSocketClose;
    }
}
