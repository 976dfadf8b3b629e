package com.NorviBex;

import com.BrabeDor.PlayerInfo;
import com.Prilavik.RoomGST;
import com.Prilavik.RoomGSTProperty;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

// 單一房間的伺服器: GameServer PORT ROOMINFO BOARDINFO
public class GameServer {
    public static void main(String[] args) throws IOException {
        RoomGST room = new RoomGST(1, RoomState.roomState.Setting, args[1], null);
        StringBuilder sb = new StringBuilder();
        if (!room.baseRoomSetBoard(args[2], sb)) {
            System.out.println(sb);
            System.exit(1); // 房間的計時器會讓程式繼續執行
        }
        System.out.println(room.getGameType() + " " + new RoomGSTProperty().getRoomGSTVersion() + " " + room.getRoomInfo());

        try (ServerSocket serverSocket = new ServerSocket(Integer.parseInt(args[0]))) {
            serverSocket.setSoTimeout(500);
            while (room.getRoomState() != RoomState.roomState.Empty) {
                Socket socket;
                try {
                    socket = serverSocket.accept();
                } catch (SocketTimeoutException e) {
                    continue;
                }
                // 登入封包: int32 長度, int16 actionNum, UTF-16LE "name,playerKind"
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] length = new byte[4];
                in.readFully(length);
                byte[] data = new byte[ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt()];
                in.readFully(data);
                String[] login = new String(data, 2, data.length - 2, StandardCharsets.UTF_16LE).split(",");

                sb.setLength(0);
                if (!room.baseAddPlayer(new PlayerInfo(socket, login[0], login[1]), "", sb)) {
                    System.out.println(sb);
                    socket.close();
                } else if (room.getRoomState() == RoomState.roomState.Started) {
                    room.roomThreadNotify();
                }
            }
        }
    }
}
