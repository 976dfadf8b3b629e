package com.NorviBex;

import com.BrabeDor.PlayerInfo;
import com.NorviBex.RoomState.roomState;

public abstract class GameRoom {
    private int roomId;
    private Thread roomThread;
    public final static long firstPly_LimitTime = 300000; // 先下子方的時間上限

    protected abstract void roomMain();

    protected abstract boolean addPlayer(PlayerInfo playerInfo, String databaseSQLWord, StringBuilder str);

    protected abstract boolean roomSetBoard(String typeAndPjtInfo, StringBuilder str);

    public abstract String getGameType();

    public abstract String getRoomInfo();

    // --------------------------------------------------------------------------------------------------
    private roomState roomState_2;

    public GameRoom(int roomId, roomState roomState){
        this.roomId = roomId;
        this.roomState_2 = roomState;
        this.roomThread = new Thread(() -> {
        });
    }

    public boolean baseRoomSetBoard(String typeAndPjtInfo, StringBuilder str){
        if(roomState_2 != roomState.Setting)
            return false;
        // 儲存房間設置
        if(!roomSetBoard(typeAndPjtInfo, str))
            return false;
        roomState_2 = roomState.Waiting;
        return true;
    }

    public boolean baseAddPlayer(PlayerInfo playerInfo, String databaseSQLWord, StringBuilder str) {
        return addPlayer(playerInfo, databaseSQLWord, str);
    }

    public void roomThreadNotify(){
        // 啟動房間遊戲執行緒
        roomThread.start();
    }

    protected int getRoomId() {
        return roomId;
    }

    public roomState getRoomState() {
        return roomState_2;
    }

    protected boolean gameReady() {
        boolean isSuccess = false;
        if(roomState_2 == roomState.Waiting){
            roomState_2 = roomState.Ready;
            baseRoomMain();
            isSuccess = true;
        }
        return isSuccess;
    }

    protected void closeRoom(){
        display(String.format("roomId = %d, roomState = %s, 房間正在關閉", roomId, roomState_2));
        this.roomState_2 = roomState.Empty;
        display(String.format("roomId = %d, roomState = %s, 房間已關閉等待 GC 回收", roomId, roomState_2));
    }

    // --------------------------------------------------------------------------------------------------
    // Private method
    // --------------------------------------------------------------------------------------------------
    private void baseRoomMain() {
        roomState_2 = roomState.Started;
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
