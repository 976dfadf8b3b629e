/*
 * Tracks one socket's transfer progress: its packet, bytes done so far and a state code from the
 * three constants.
 */
package com.QualaTra;

import java.net.Socket;

public class StateObject {
    // Static Default
    public static final int ReceivingDataLength = 0;
    public static final int ReceivingData = 1;
    public static final int SendingFullData = 2;

    public Socket socket; //申告一個連接點的變數
    public Packet packet; //申告一個資料封裝的變數
    public int doneLength; //計算已接收的長度
    public int stateNum; //紀錄該連接點的狀態碼

    public StateObject() {
        this.doneLength = 0;
        this.stateNum = ReceivingDataLength; //當一個Client連時預設從此states開始
    }

    /**
     * Unlike the no-argument constructor, doneLength stays at Java's default zero here and the
     * state comes from the caller.
     */
    public StateObject(Socket socket, Packet packet, int stateNum) {
        this.socket = socket;
        this.packet = packet;
        this.stateNum = stateNum;
    }
}
