/*
 * Runs one room as a standalone program whose arguments are the port, the room info and the board.
 * It sets the board, prints the game type, version and room info, then accepts connections until
 * the room reports Empty. Each connection's first packet becomes a PlayerInfo that is handed to
 * the room. A failed login or a refused player has its socket closed, and the loop keeps
 * accepting.
 */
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
    private static final int LOGIN_TIMEOUT_MILLISECONDS = 10000; // 連線後送出登入封包的時間上限

    public static void main(String[] args) throws IOException {
        RoomGST room = new RoomGST(1, RoomState.roomState.Setting, args[1], null);
        StringBuilder sb = new StringBuilder();
        if (!room.baseRoomSetBoard(args[2], sb)) {
            System.out.println(sb);
            System.exit(1); // 房間的計時器會讓程式繼續執行
        }
        System.out.println(room.getGameType() + " " + new RoomGSTProperty().getRoomGSTVersion() + " " + room.getRoomInfo());

        try (ServerSocket serverSocket = new ServerSocket(Integer.parseInt(args[0]))) {
            // The half-second accept timeout lets the loop check the room state even when no one
            // connects; a blocking accept would keep main from returning after the room empties.
            serverSocket.setSoTimeout(500);
            while (room.getRoomState() != RoomState.roomState.Empty) {
                Socket socket;
                try {
                    socket = serverSocket.accept();
                } catch (SocketTimeoutException e) {
                    continue;
                }
                // 登入封包: int32 長度, int16 actionNum, UTF-16LE "name,playerKind"
                PlayerInfo playerInfo;
                try {
                    // Logins are read one at a time on this thread, so this bound limits how long
                    // a silent client can hold up everyone connecting after it.
                    socket.setSoTimeout(LOGIN_TIMEOUT_MILLISECONDS);
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    byte[] length = new byte[4];
                    in.readFully(length);
                    // The length counts the 2-byte actionNum plus the text. For example, "alice,1"
                    // is 7 UTF-16 units, which is 14 bytes, so the length is 16.
                    int packetLength = ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    // At least 2 bytes must cover the actionNum, and the upper bound stops a
                    // garbage length from allocating a huge array.
                    if (packetLength < 2 || packetLength > RoomGST.MAX_PACKET_LENGTH) throw new IOException("packetLength = " + packetLength);
                    byte[] data = new byte[packetLength];
                    in.readFully(data);
                    // The actionNum bytes are skipped unchecked. A login without a comma makes
                    // login[1] throw ArrayIndexOutOfBoundsException, which the catch below treats
                    // as a failed login.
                    String[] login = new String(data, 2, data.length - 2, StandardCharsets.UTF_16LE).split(",");
                    playerInfo = new PlayerInfo(socket, login[0], login[1]);
                    // The login timeout is cleared before the socket goes on inside PlayerInfo, so
                    // later reads during play wait without a limit.
                    socket.setSoTimeout(0);
                } catch (IOException | RuntimeException e) { // 登入失敗: 關閉這個連線, 繼續等待玩家
                    socket.close();
                    continue;
                }

                // The builder is reused from board setup and holds only this player's refusal
                // message.
                sb.setLength(0);
                if (!room.baseAddPlayer(playerInfo, "", sb)) {
                    System.out.println(sb);
                    socket.close();
                } else if (room.getRoomState() == RoomState.roomState.Started) {
                    // When this player moves the room to Started, the room's waiting thread is
                    // notified.
                    room.roomThreadNotify();
                }
            }
        }
    }
}
