/*
 * Abstract game room driven by a state machine: baseRoomSetBoard moves Setting to Waiting once the
 * subclass accepts the board, gameReady moves Waiting through Ready to Started and builds the
 * thread that runs roomMain, and roomThreadNotify starts that thread. Subclasses supply roomMain,
 * player admission and board parsing; closeRoom marks the room Empty.
 */
package com.NorviBex;

import com.BrabeDor.PlayerInfo;
import com.NorviBex.RoomState.roomState;

public abstract class GameRoom {
    private int roomId;
    private Thread roomThread;
    public final static long firstPly_LimitTime = 300000; // 先下子方的時間上限

    protected abstract void roomMain();

    protected abstract boolean addPlayer(PlayerInfo playerInfo, String databaseSQLWord, StringBuilder str);

    protected abstract boolean roomSetBoard(String boardInfo, StringBuilder str);

    public abstract String getGameType();

    public abstract String getRoomInfo();

    // --------------------------------------------------------------------------------------------------
    private roomState currentRoomState;

    public GameRoom(int roomId, roomState roomState){
        this.roomId = roomId;
        this.currentRoomState = roomState;
        this.roomThread = new Thread(() -> {
        });
    }

    /**
     * Only accepted in Setting state; if the subclass rejects boardInfo the state stays Setting so
     * the call can be retried, otherwise it advances to Waiting.
     */
    public boolean baseRoomSetBoard(String boardInfo, StringBuilder str){
        if(currentRoomState != roomState.Setting)
            return false;
        // 儲存房間設置
        if(!roomSetBoard(boardInfo, str))
            return false;
        currentRoomState = roomState.Waiting;
        return true;
    }

    public boolean baseAddPlayer(PlayerInfo playerInfo, String databaseSQLWord, StringBuilder str) {
        return addPlayer(playerInfo, databaseSQLWord, str);
    }

    /**
     * Must follow a successful gameReady: before that roomThread is the constructor's empty
     * thread, so starting it would not run roomMain.
     */
    public void roomThreadNotify(){
        // 啟動房間遊戲執行緒
        roomThread.start();
    }

    protected int getRoomId() {
        return roomId;
    }

    public roomState getRoomState() {
        return currentRoomState;
    }

    /**
     * Returns false without side effects unless the room is Waiting; on success the room ends in
     * Started, since baseRoomMain overwrites Ready.
     */
    protected boolean gameReady() {
        boolean isSuccess = false;
        if(currentRoomState == roomState.Waiting){
            currentRoomState = roomState.Ready;
            baseRoomMain();
            isSuccess = true;
        }
        return isSuccess;
    }

    protected void closeRoom(){
        display(String.format("roomId = %d, roomState = %s, 房間正在關閉", roomId, currentRoomState));
        this.currentRoomState = roomState.Empty;
        display(String.format("roomId = %d, roomState = %s, 房間已關閉等待 GC 回收", roomId, currentRoomState));
    }

    // --------------------------------------------------------------------------------------------------
    // Private method
    // --------------------------------------------------------------------------------------------------
    private void baseRoomMain() {
        currentRoomState = roomState.Started;
        // 產生房間執行緒
        roomThread = new Thread(new Runnable() {
            @Override
            public void run() {
                roomMain();
            }
        });
    }

    private static void display(String s){
        System.out.println(s);
    }
}
