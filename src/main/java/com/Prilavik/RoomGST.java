/*
 * Runs one two-player room for a 6x6 board game of hidden-colour pieces ("ghosts"), exchanging
 * length-framed packets with each player's socket. The constructor parses a comma-separated room
 * configuration and starts a one-second timeout timer. roomSetBoard loads and replays the board
 * records, and addPlayer seats players and starts one readData thread per socket. roomMain then
 * plays the configured number of games phase by phase, waiting on SyncRoot after each phase.
 * Reader threads (through analysisCommand), the TimeTask timer and socket failures notify it once
 * both players have answered or a judge result is set. After each game it scores the result,
 * writes a record file, saves the process log and may swap seats.
 */
package com.Prilavik;

import com.QualaTra.Packet;
import com.QualaTra.StateObject;
import com.BrabeDor.PlayerInfo;
import com.NorviBex.GameRoom;
import com.NorviBex.RoomState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends GameRoom, which supplies the room id and state, gameReady and closeRoom. Three kinds of
 * thread share this object's state: the roomMain thread, one readData thread per player and the
 * Timer thread. Every read or change of shared game state during play happens inside synchronized
 * (SyncRoot).
 */
public class RoomGST extends GameRoom{
    
    /**
     * Shared monitor for all game state. Only roomMain calls wait on it, so the single notify used
     * elsewhere always reaches that thread. Each wait is a single call with no condition loop, so
     * any notify ends the phase being waited on, including one caused by a judge result.
     */
    private Object SyncRoot = new Object();

    /**
     * readData rejects a length prefix below 2 or above this value by throwing IOException, which
     * that thread then treats as a broken socket.
     */
    public static final int MAX_PACKET_LENGTH = 65536; //玩家封包長度上限
    
    //計時器
    private Timer timer = new Timer();
    
    /**
     * Seat order: index 0 moves when the step count is even and index 1 when it is odd. Seats are
     * swapped by takeColor before the first game and may be swapped again after each game. Much of
     * the class reads get(0) and get(1) directly, so it assumes two entries once play starts.
     */
    private ArrayList<Player> listPlayer = new ArrayList<Player>(); //Player 內有 PlayerInfo
    
    /**
     * These fields keep the raw strings from the constructor's comma list. restartTimes, setSecond
     * and plySecondLimit are parsed to numbers only where they are used, so a non-numeric value
     * fails at that later point, not here.
     */
    private String gameType;
    private String hostName;
    private String hostPlayerKind;
    private String readMidBoard;
    private String restartTimes;
    private String takeColor;
    private String changeFirst;
    private String setSecond;
    private String plySecondLimit;
    private String groupPly;
    private String maxGamePlyCount;
    
    /**
     * Game counter, 1-based inside roomMain. It is still 0 when roomSetBoard picks the first board
     * record.
     */
    private int gameCount = 0;
    
    /**
     * Index into listPlayer of the player expected to move. It is set from stepCount % 2 at game
     * start and flipped after each processed move, including the move that ends the game.
     */
    private int whoseTurn;
    /**
     * Colour of the captured piece, computed as the board cell value % 3, or 0 when the move
     * captured nothing. It is sent to clients in every move broadcast.
     */
    private int capturePieceColor = 0;
    
    /**
     * Board record for the current game. roomMain rebuilds it for each new game but keeps it
     * across an undo.
     */
    private RoomGSTMode roomGSTMode;
    private RoomGSTTable roomGSTTable;
    private RoomGSTJudgement roomGSTJudgement;
    /**
     * Collects the log lines for one game. roomMain saves it and then resets it after each game,
     * and the exception handlers save it with situation "interrupt".
     */
    private ProcessRecoder processRecoder;

    /**
     * Points awarded by getScore: 1 for a win, 0 for a loss and 0.5 to each player on a draw, set
     * in the constructor.
     */
    private double winScore;
    private double drawScore;
    private double loseScore;
    private double[] pieceScore;
    private double bonus;

    private double bonuslimit;
    /**
     * Snapshot taken by an accepted Undo command. On the next pass of roomMain's loop it replaces
     * the record's step list, time list and gameStarted flag.
     */
    private String undoStepList;
    private String undoTimeList;
    private String undogameStarted;
    /**
     * While true, roomMain replays the same game number on the current board without reloading the
     * record. Seats are then swapped according to undoIsSwapColor instead of changeFirst.
     */
    private boolean isUndo = false;
    private boolean undoIsSwapColor;

    /**
     * One entry per board record parsed by roomSetBoard, each holding its raw comma text. Games
     * cycle through the entries, using each one boardRepeatCount times in a row.
     */
    private ArrayList<String> arrBoardInfo = new ArrayList<String>();


    private ArrayList<String> arrBoardName = new ArrayList<String>();
    /**
     * First field of the text passed to roomSetBoard. It is used as a divisor when choosing a
     * record, so a value of 0 makes that choice throw ArithmeticException.
     */
    private int boardRepeatCount;

    /**
     * Set after the last game's result has been sent. It ends roomMain's loop, and together with
     * the response flag it also lets each readData loop stop.
     */
    private boolean isGameFinsh;
    
    //創建桌子
    public RoomGST(int roomId, RoomState.roomState roomState, String strRoomInfo, PlayerInfo playerInfo) {
        super(roomId, roomState);
        
        // The first timer run comes after one second and then repeats every second. Each run of
        // TimeTask checks whether the player to move has run out of time.
        timer.schedule(new TimeTask(), 1000, 1000);
        // drawScore is assigned the float literal 0.5f, which widens exactly to 0.5 as a double.
        winScore = 1;
        loseScore = 0;
        drawScore = 0.5f;

        // strRoomInfo = gameType(遊戲代碼)+"," hostName +"," +hostPlayerKind+","+摆棋Mode+","+restartTimes+"," +focusColor+","
        // + firstSecond + "," + plySecond + "," + groupPly + "," + maxGamePlyCount;

        String[] roomInfo = (strRoomInfo.split(","));

        // Needs at least eleven comma fields. Fewer fields throw ArrayIndexOutOfBoundsException
        // before any field is stored.
        gameType = roomInfo[0];
        hostName = roomInfo[1];
        hostPlayerKind = roomInfo[2];//房主種類
        readMidBoard = roomInfo[3]; //0隨機  1指定檔案 2本機檔案
        restartTimes = roomInfo[4];//連開幾局
        takeColor = roomInfo[5];//奪取顏色
        changeFirst = roomInfo[6];//換走順序
        setSecond = roomInfo[7];//最初讀秒
        plySecondLimit = roomInfo[8];//每著讀秒
        groupPly = roomInfo[9];//通算幾次
        maxGamePlyCount = roomInfo[10];//最大手數限制

        DEBUG("strRoomInfo = " + strRoomInfo);
        DEBUG("gameType = " + gameType);
        DEBUG("hostName = " + hostName);
        DEBUG("hostPlayerKind = " + hostPlayerKind);

        DEBUG("readMidBoard = " + readMidBoard);

        DEBUG("restartTimes = " + restartTimes);
        DEBUG("takeColor = " + takeColor);
        DEBUG("changeFirst = " + changeFirst);
        DEBUG("setSecond = " + setSecond);
        DEBUG("plySecondLimit = " + plySecondLimit);
        DEBUG("groupPly = " + groupPly);
        DEBUG("maxGamePlyCount = " + maxGamePlyCount);


        // The per-game log is created before roomSetBoard runs, because replaying records in
        // initializeTableAndJudgement already adds log lines to it.
        processRecoder = new ProcessRecoder();

    }

    /**
     * Returns twelve comma fields: room id, room state, then the stored configuration from
     * hostName to maxGamePlyCount. gameType is left out.
     */
    @Override
    public String getRoomInfo() {
        String roomInfo = "";
        roomInfo += String.format("%d,%s,%s,%s,%s,%s,%s,", super.getRoomId(), super.getRoomState(), hostName, hostPlayerKind,
        		readMidBoard, restartTimes, takeColor);

        roomInfo += String.format("%s,%s,%s,%s,%s",
                changeFirst, setSecond, plySecondLimit, groupPly, maxGamePlyCount);

        return roomInfo;
    }

    @Override
    public String getGameType() {
        return gameType;
    }

    /**
     * Input is "repeatCount," followed by one or more board records joined by commas. Every record
     * is fully validated: it is loaded, then its moves are replayed on a fresh table. The first
     * failure appends the error message and returns false. A readMidBoard value other than "0",
     * "1" or "2" skips all branches, so the message appended is "Unknown Error".
     */
    @Override
    public boolean roomSetBoard(String boardInfo, StringBuilder setBoardResult) {

		String result = "Unknown Error";
        boardRepeatCount = Integer.parseInt(boardInfo.split(",")[0]);
        // Strips the repeat count, so each record's field positions below count from the start of
        // the remaining text.
        boardInfo = boardInfo.substring(boardInfo.indexOf(',') + 1);

// 0隨機  1指定檔案 2本機檔案
        if (readMidBoard.equals("0") || readMidBoard.equals("1")) {
            // Splits the remaining text one record at a time. A record has 42 fixed fields, then a
            // move count m and m moves, an eat count e and e eats, and a time count t and t times,
            // for 45 + m + e + t fields in all.
            while (!boardInfo.equals("")) {
                //初始化 檔案
                roomGSTMode = new RoomGSTMidBoard();
				// These indices come from re-splitting the remaining text, so they are positions
				// within the current record only.
				int moveLength = Integer.parseInt(boardInfo.split(",")[42]);
                int eatLength = Integer.parseInt(boardInfo.split(",")[43 + moveLength]);
                int timeLength = Integer.parseInt(boardInfo.split(",")[44 + moveLength + eatLength]);
                int index = 0;
                // Each pass moves index just past the next comma. After 45 + m + e + t passes it
                // points at the start of the next record. Example: m=2, e=0, t=3 gives 50 fields,
                // so after 50 passes index sits past the 50th comma. If this is the last record
                // and has no trailing comma, the 50th pass finds no comma and index becomes the
                // text length.
                for (int i = 1; i <= 44 + moveLength + eatLength + 1 + timeLength; i++)
                {
                    index = (boardInfo.indexOf(',', index) == -1) ? boardInfo.length() : boardInfo.indexOf(',', index) + 1;
                }

                // arrBoardInfo is only appended to here, so records from an earlier call stay in
                // front of the new ones.
                arrBoardInfo.add(boardInfo.substring(0, index));
                boardInfo = boardInfo.substring(index, boardInfo.length());

                // Validates the record itself. Anything other than "Success" is the error text
                // passed back to the caller.
                result = roomGSTMode.setInitialInformation(arrBoardInfo.get(arrBoardInfo.size() - 1));

                if (!result.equals("Success")) {
					setBoardResult.append(result);
					return false;
				}

                // A fresh table and judgement for each record keep one record's replay from
                // affecting the next. The judgement receives
                // "setSecond,plySecondLimit,groupPly,maxGamePlyCount".
                roomGSTTable = new RoomGSTTable();
                roomGSTJudgement = new RoomGSTJudgement(String.format("%s,%s,%s,%s", setSecond, plySecondLimit, groupPly, maxGamePlyCount));

                String initialChessBoard = roomGSTMode.getInitialChessBoard();
                String initialRemainGhostCount = roomGSTMode.getinitialRemainGhostCount();
                String initialStepList = roomGSTMode.getInitialStepList();
                String initialTimeList = roomGSTMode.getInitialTimeList();
                String initialgameStarted = roomGSTMode.getInitialgameStarted();
				result = initializeTableAndJudgement(roomGSTTable, roomGSTJudgement, initialChessBoard, initialRemainGhostCount, initialStepList, initialTimeList, initialgameStarted);

				if (!result.equals("Success")) {
					setBoardResult.append(result);
					return false;
				}
			}

			// Reloads the record the first game will use. gameCount is still 0 here, so the index
			// is (0 / boardRepeatCount) % size, which is 0.
			roomGSTMode = new RoomGSTMidBoard();
			result = roomGSTMode.setInitialInformation(arrBoardInfo.get((gameCount / boardRepeatCount) % arrBoardInfo.size()));
			
		} else if (readMidBoard.equals("2")) {
			setBoardResult.append("Local Server doesn't provide");
			return false;
		}
		
		
		// Catches both a failed reload and the "Unknown Error" left when readMidBoard matched no
		// branch.
		if (!result.equals("Success")) {
			setBoardResult.append(result);
			return false;
		}
		
		// This table and judgement are the ones roomMain keeps using for play.
		roomGSTTable = new RoomGSTTable();
        roomGSTJudgement = new RoomGSTJudgement(String.format("%s,%s,%s,%s", setSecond, plySecondLimit, groupPly, maxGamePlyCount));

        String initialChessBoard = roomGSTMode.getInitialChessBoard();
        String initialRemainGhostCount = roomGSTMode.getinitialRemainGhostCount();
        String initialStepList = roomGSTMode.getInitialStepList();
        String initialTimeList = roomGSTMode.getInitialTimeList();
        String initialgameStarted = roomGSTMode.getInitialgameStarted();
		result = initializeTableAndJudgement(roomGSTTable, roomGSTJudgement, initialChessBoard, initialRemainGhostCount, initialStepList, initialTimeList, initialgameStarted);
		
		if (!result.equals("Success")) {
			setBoardResult.append(result);
			return false;
		}
		
		return true;
	}

	/**
	 * The first player is always seated and gets a reader thread. A second player is seated only
	 * while the first is still alive. Otherwise the first socket is closed, the whole room is
	 * finished, and false is returned with no message. A third arrival is refused with a message
	 * in addPlayerResult.
	 */
	@Override
	protected boolean addPlayer(PlayerInfo playerInfo, String context, StringBuilder addPlayerResult) {

		boolean isSuccess = true;

		if (listPlayer.size() == 0) {
			listPlayer.add(new Player(playerInfo));
			// The player is added to listPlayer before the reader starts, because getSocketOwner
			// finds a socket's seat by searching that list.
			gotoGameRoomReadData(playerInfo.socket);
		} else if (listPlayer.size() == 1) {
			if (!listPlayer.get(0).getIsAlive()) {
		        listPlayer.get(0).closeSocket();
		        finishGame();
		        isSuccess = false;
			} else {
	            listPlayer.add(new Player(playerInfo));
	            gotoGameRoomReadData(playerInfo.socket);
	            DEBUG(String.format("gameReady = %b", super.gameReady()));
			}
		} else {
            addPlayerResult.append("You can not enter the room, because someone has entered the room.");
            isSuccess = false;
        }
		return isSuccess;
	}

	/**
	 * Builds one player's view of the board text assembled in roomMain: 36 cells, five fields,
	 * then counted step, eat and time lists. Player 0 keeps its own cell codes and sees codes 4
	 * and 5 as 3. Player 1 sees codes 1 and 2 as 3, gets its own 4 and 5 as 1 and 2, and has the
	 * board rotated so it is viewed from its own side. Fewer than 36 comma fields make the array
	 * copy throw.
	 */
	public String InitialInformationForPlayer(String initialInfo, int player)
    {
        String[] parts = initialInfo.split(",");

        String[] boardArray = new String[36];
        System.arraycopy(parts, 0, boardArray, 0, 36);

        StringBuilder processedBoard = new StringBuilder();
        String personalInfo = "";

        // Codes outside the replaced ones, for example empty cells, pass through unchanged for
        // both players.
        for (String piece : boardArray)
        {
            if (player == 0)
            {
                if (!piece.equals("4") && !piece.equals("5"))
                {
                    processedBoard.append(piece).append(",");
                }
                else
                {
                    processedBoard.append("3,");
                }
            }
            else if (player == 1)
            {
                if (!piece.equals("1") && !piece.equals("2"))
                {
                    if (piece.equals("4"))
                        processedBoard.append("1,");
                    else if (piece.equals("5"))
                        processedBoard.append("2,");
                    else
                        processedBoard.append(piece).append(",");
                }
                else
                {
                    processedBoard.append("3,");
                }
            }
        }

        if (processedBoard.length() > 0)
        {
            processedBoard.setLength(processedBoard.length() - 1);
        }

        if (player == 1)
        {
            // Reversing the 36 row-major cells turns the board half a turn, so player 1 sees its
            // own side at the bottom as player 0 does.
            personalInfo += reverseBoard(processedBoard.toString()) + ",";
        }
        else
        {
            personalInfo += processedBoard.toString() + ",";
        }

       


        // Fields 36 to 40, the remaining-piece counts and the gameStarted flag in roomMain's
        // layout, are copied unchanged.
        for (int i = 36; i <= 40; i++){
			personalInfo += parts[i] + ",";
		}
            
        personalInfo += parts[41] + ",";
        int stepsLen = Integer.parseInt(parts[41]);
        int stepsIndex = 0;
        // Steps are stored as "letter direction", with a space between. Steps made by the other
        // player (stepsIndex % 2 != player) get a lowercase letter and a mirrored direction word.
        // Example for player 0: "B S" at step index 1 becomes "b NORTH", while "A N" at index 0
        // stays as it is.
        for (int i = 42; i < 42 + stepsLen; i++){
			if (stepsIndex % 2 != player) {
				personalInfo += parts[i].split(" ")[0].toLowerCase() + " ";
                switch  (parts[i].split(" ")[1])
                {
                    case "N": case "NORTH":
                        personalInfo += "SOUTH,"; break;
                    case "S": case "SOUTH":
                        personalInfo += "NORTH,"; break;
                    case "E": case "EAST":
                        personalInfo += "WEST,"; break;
                    case "W": case "WEST":
                        personalInfo += "EAST,"; break;
                    // An unrecognized direction adds nothing after the letter and space, so no
                    // comma follows that step.
                    default:
                        break;
					}
			}
            else {
				personalInfo += parts[i] + ",";
			}

			stepsIndex++;
		}
            
        // The eat list and time list are copied with their counts unchanged, because they do not
        // depend on the viewer's side.
        personalInfo += parts[42 + stepsLen] + ",";
        int eatsLen = Integer.parseInt(parts[42 + stepsLen]);
        for (int i = 43 + stepsLen; i < 43 + stepsLen + eatsLen; i++){
			personalInfo += parts[i] + ",";
		}
            
        personalInfo += parts[43 + stepsLen + eatsLen] + ",";
        int timesLen = Integer.parseInt(parts[43 + stepsLen + eatsLen]);
        for (int i = 44 + stepsLen + eatsLen; i < 44 + stepsLen + eatsLen + timesLen; i++){
			personalInfo += parts[i] + ",";
		}
            
        return TrimEnd(personalInfo, ',');
    }
    /**
     * Reverses the order of comma fields. On a 36-cell row-major board this maps cell (x, y) to (5
     * - x, 5 - y); for example, index 0 and index 35 trade places.
     */
    private String reverseBoard(String board)
    {
        String[] pieces = board.split(",");
        StringBuilder reversedBoard = new StringBuilder();

        for (int i = pieces.length - 1; i >= 0; i--)
        {
            reversedBoard.append(pieces[i]).append(",");
        }

        if (reversedBoard.length() > 0)
        {
            reversedBoard.setLength(reversedBoard.length() - 1);
        }

        return reversedBoard.toString();
    }

	/**
	 * Drives every game in the room. Each phase first clears the response flags of living players,
	 * then sends a packet to each of them, then waits on SyncRoot unless both players are dead.
	 * analysisCommand sends the notify once every seat has answered or is dead. Any exception is
	 * logged, the process log is saved as "interrupt", and the room is finished.
	 */
	@Override
    protected void roomMain() {
        
        try {

            // Swaps the two seats once before the first game only; after that, changeFirst or an
            // undo decides the seat order.
            if (takeColor.equals("2")) {  //1 自己 2 對方
                Player tempPlayer = listPlayer.get(0);
                listPlayer.set(0, listPlayer.get(1)); 
                listPlayer.set(1, tempPlayer);
            }

            gameCount = 1;
			while (gameCount <= Integer.parseInt(restartTimes) && !isGameFinsh) {
       
				roomGSTTable.resetRoomGSTTable();
				
				// Record choice: index = (gameCount - 1) / boardRepeatCount % records. Example
				// with repeat 2 and 3 records: games 1-2 use record 0, games 3-4 record 1, games
				// 5-6 record 2, and game 7 record 0 again.
				if (!isUndo) {
					roomGSTMode = new RoomGSTMidBoard();
					roomGSTMode.setInitialInformation(arrBoardInfo.get((gameCount - 1) / boardRepeatCount % arrBoardInfo.size()));
				}
                
				synchronized (SyncRoot) {



					for (int i = 0; i < listPlayer.size(); i++) {
						if (listPlayer.get(i).getIsAlive()) {
							listPlayer.get(i).setIsResponse(false);
							sendData(listPlayer.get(i).getPlayerSocket(), RoomGSTPacketAction.InitialSetting, "");
						}
					}
					
                    // If both players are dead, nobody would notify, so the wait is skipped.
                    if (listPlayer.get(0).getIsAlive() || listPlayer.get(1).getIsAlive()) {
						SyncRoot.wait();
					}
				}

				String initialRemainGhostCount = roomGSTMode.getinitialRemainGhostCount();
                String initialStepList = roomGSTMode.getInitialStepList();
                String initialEatList = roomGSTMode.getInitialEatList();
                String initialTimeList = roomGSTMode.getInitialTimeList();
                String initialgameStarted = roomGSTMode.getInitialgameStarted();
										
                // An undo replaces the step list, the time list and the started flag. The eat list
                // still comes from the board record.
                if (isUndo) {
                	initialStepList = undoStepList;
                	initialTimeList = undoTimeList;
                	initialgameStarted = undogameStarted;
                	isUndo = false;
				}

                // Outside mode "1" each player chooses its red pieces. SET? goes out, and each
                // SetRed reply is applied to the table. The table's resulting board then becomes
                // the record's starting board, so the replay below starts from the players'
                // choices.
                if (!readMidBoard.equals("1")) {

					synchronized (SyncRoot) {
						//boradcast 給 all
                        for (int i = 0; i < listPlayer.size(); i++) {
							if (listPlayer.get(i).getIsAlive()) {
								listPlayer.get(i).setIsResponse(false);
                                sendData(listPlayer.get(i).getPlayerSocket(), RoomGSTPacketAction.SetRed, String.format("%s,%d", "SET?\r\n", 0));
							}
						}
                        if (listPlayer.get(0).getIsAlive() || listPlayer.get(1).getIsAlive()) {
							SyncRoot.wait();
						}
					}
					roomGSTMode.setInitialChessBoard(roomGSTTable.getStrChessBoard());
				}
				
				// Replays any recorded steps on the reset table. An illegal move or a finished
				// game during the replay leaves a judge result on the table, and that skips play
				// below.
				initializeTableAndJudgement(roomGSTTable, roomGSTJudgement, roomGSTMode.getInitialChessBoard(), initialRemainGhostCount, initialStepList, initialTimeList, initialgameStarted);
				
				String initialInformationOfBoard = roomGSTMode.getInitialChessBoard() + "," + initialRemainGhostCount
	            		+ "," + initialgameStarted + ",";

                // Each list becomes "count,items," or "0,". Example: step list "A N,B S," is
                // trimmed to "A N,B S" and becomes "2,A N,B S,". This gives the layout
                // InitialInformationForPlayer parses.
                initialInformationOfBoard += (!initialStepList.equals("")) ? (TrimEnd(initialStepList,',').split(",").length) + "," + TrimEnd(initialStepList,',') + "," : "0,";

                initialInformationOfBoard += (!initialEatList.equals("")) ? (TrimEnd(initialEatList,',').split(",").length) + "," + TrimEnd(initialEatList,',') + "," : "0,";

                initialInformationOfBoard += (!initialTimeList.equals("")) ? (TrimEnd(initialTimeList,',').split(",").length) + "," + TrimEnd(initialTimeList,',') : "0";
                
                roomGSTMode.setInitialInformationOfBoard(initialInformationOfBoard);
                // Play happens only while no judge result exists. An illegal SetRed or a replay
                // that ended the game goes straight to the result phase.
                if(roomGSTTable.getJudgeResult().equals("")) {
				synchronized (SyncRoot) {
					

					for (int i = 0; i < listPlayer.size(); i++) {
						if (listPlayer.get(i).getIsAlive()) {
							String updatedInfo = InitialInformationForPlayer(roomGSTMode.getInitialInformationOfBoard(), i);
							

							listPlayer.get(i).setIsResponse(false);
                            // The SetRed "OK" confirmation goes out just before the personal
                            // board, in the same phase.
                            sendData(listPlayer.get(i).getPlayerSocket(), RoomGSTPacketAction.SetRed, String.format("%s,%d", "OK", 1));
							sendData(listPlayer.get(i).getPlayerSocket(), RoomGSTPacketAction.InitialBoard, updatedInfo);
						}
					}

					if (listPlayer.get(0).getIsAlive() || listPlayer.get(1).getIsAlive()) {
						SyncRoot.wait();
					}
				}
				
				
				//開始遊戲
				synchronized (SyncRoot) {
					//boradcast 給 all


					for (int i = 0; i < listPlayer.size(); i++) {
						if (listPlayer.get(i).getIsAlive()) {
							// Each player gets piece positions from its own side, with the
							// opponent's on-board pieces shown without colour. The player number
							// in the message is 1-based.
							String firstMoveGhostCodeInfo = getGhostCodeInfo(roomGSTTable.getGhostCodeLocation(), roomGSTTable.getGhostCodeColor(), i);
			            	sendData(listPlayer.get(i).getPlayerSocket(), RoomGSTPacketAction.GameStart, 
			            			//玩家對戰資訊 玩家1 玩家2 玩家號碼
			            			//這邊發送給client的資料
									String.format("%s,%s,%s,%s,%d,%s", 
									listPlayer.get(0).getPlayerName(), listPlayer.get(0).getPlayerKind(), listPlayer.get(1).getPlayerName(), listPlayer.get(1).getPlayerKind(), i + 1, firstMoveGhostCodeInfo));
						}
					}
					// The start time in epoch milliseconds. The first-move time limit, checked
					// both by TimeTask and by the Move handler, is measured from it.
					roomGSTTable.setGameStartTimeStamp(String.format("%d", new Date().getTime()));
					
					// After a replay, an odd step count makes seat 1 move first in this game.
					whoseTurn = roomGSTTable.getStepCount() % 2;
					listPlayer.get(whoseTurn).setIsResponse(false);
	            	// Waits until the game ends. The wake-up comes when a move ends the game or is
	            	// illegal, or from a resign, abort, unknown action, undo, broken socket or
	            	// timer timeout.
	            	if(roomGSTTable.getJudgeResult().equals("")) SyncRoot.wait();
	            	
	            	processRecoder.addProcessLog("==  judgeResult = " + roomGSTTable.getJudgeResult());
	            	DEBUG("==  judgeResult = " + roomGSTTable.getJudgeResult());
				}
                }
                
				String judgeResult = "";
				synchronized (SyncRoot) {

                    judgeResult = roomGSTTable.getJudgeResult();
                    // getScore reads the last comma field of the result as a seat number. Example:
                    // "TimeOut,1" scores seat 2 as the winner.
                    roomGSTTable.setScore(getScore(judgeResult, roomGSTTable.getgameStarted(), roomGSTTable.getremainGhostCount()));

                    for (int i = 0; i < listPlayer.size(); i++) {
                        if (listPlayer.get(i).getIsAlive()) {
                            String gameResultGhostCodeInfo = getGhostCodeInfo(roomGSTTable.getGhostCodeLocation(), roomGSTTable.getGhostCodeColor(), i);
                            sendData(listPlayer.get(i).getPlayerSocket(), RoomGSTPacketAction.GameResult, 
                            		//局數 判斷結果 分數 棋子資訊
                                    String.format("%d,%s,%s,%s", gameCount, judgeResult, roomGSTTable.getScore(), gameResultGhostCodeInfo));
                        }
                    }

                    // A result containing SocketBroken saves into a "Socket" subfolder and file
                    // suffix. Every other result uses "Normal".
                    roomGSTTable.setBoardEndingRecord(saveAndGetLogFile(judgeResult, judgeResult.contains("SocketBroken") ? "Socket" : "Normal")); //存檔為 ＯＰＥＮ　ＴＸＴ

                    for (int i = 0; i < listPlayer.size(); i++) {
                        if (listPlayer.get(i).getIsAlive()) {
                            listPlayer.get(i).setIsResponse(false);
                            sendData(listPlayer.get(i).getPlayerSocket(), RoomGSTPacketAction.GetBoardEndingRecord, roomGSTTable.getBoardEndingRecord());
                        }
                    }

                    // isGameFinsh is set before the final acknowledgement wait, so each reader
                    // thread can stop once its player has answered.
                    if (gameCount == Integer.parseInt(restartTimes)) {
                        isGameFinsh = true;
                    }
                    if (listPlayer.get(0).getIsAlive() || listPlayer.get(1).getIsAlive()) {
						SyncRoot.wait();
					}
				}

                // The log is saved after the acknowledgements and then cleared, so each saved log
                // holds exactly one game.
                processRecoder.saveProcessLog(judgeResult, judgeResult.contains("SocketBroken") ? "Socket" : "Normal", listPlayer, roomGSTTable.getGameStartTimeStamp());//存檔為 文字檔與處理紀錄檔
                processRecoder.resetProcessRecoder();
				
				// isUndo here means an Undo was accepted during this game; it is cleared only when
				// the next pass uses the snapshot. In that case undoIsSwapColor decides the swap;
				// otherwise changeFirst "1" swaps seats after every game.
				if (listPlayer.size() == 2 && (isUndo ? undoIsSwapColor : changeFirst.equals("1"))) {
					Player tempPlayer = listPlayer.get(0);
					listPlayer.set(0, listPlayer.get(1));
					listPlayer.set(1, tempPlayer);
				}

				// An undo keeps gameCount the same, so the loop replays this game number instead
				// of moving on.
				if (!isUndo) {

	                gameCount++;
	
				}

			}

			// Closing each player socket before finishGame still goes through finishGame's
			// shutdown of any socket that is not yet closed.
			broadcastSend(RoomGSTPacketAction.GameFinish, "");  //結束遊戲
			
			//離開 所有玩家
			for (int i = 0; i < listPlayer.size(); i++) {
				listPlayer.get(i).closeSocket();
			}
			
			finishGame();

        } catch (Exception exception) {
        	// Any exception ends the room: it is logged, the process log is saved as "interrupt",
        	// and finishGame runs.
        	StringWriter sw = new StringWriter();
            exception.printStackTrace(new PrintWriter(sw));
            DEBUG(sw.toString());
            ProcessRecoder.saveToErrorLog(sw.toString());
            processRecoder.addProcessLog(sw.toString());
            processRecoder.saveProcessLog("", "interrupt", listPlayer, roomGSTTable.getGameStartTimeStamp());
            finishGame();
        }
	}

    /**
     * Runs on a reader thread for each decoded packet. Acknowledgement actions (SetRed,
     * InitialSetting, InitialBoard, GetBoardEndingRecord) mark the sender as answered and wake
     * roomMain once both seats have answered or are dead. Move validates and applies a turn, and
     * the other actions set the judge result or reply directly. Exceptions are logged, but the
     * room keeps running.
     */
    private void analysisCommand(Socket socket, short actionNum, String context) {

        DEBUG("\n------------------RoomGST.analysisCommand------------------");
        DEBUG(">>  actionNum = " + actionNum + ",   " + context);
        DEBUG("------------------RoomGST.analysisCommand------------------\n");
        processRecoder.addProcessLog("\n------------------RoomGST.analysisCommand------------------");
        processRecoder.addProcessLog(">>  actionNum = " + actionNum + ",   " + context);
        processRecoder.addProcessLog("------------------RoomGST.analysisCommand------------------\n");

        try {
        	
            if (actionNum == RoomGSTPacketAction.SetRed) {
				// A socket that belongs to neither seat gives -1, and listPlayer.get(-1) then
				// throws into the catch below.
				int socketOwner = getSocketOwner(socket);
            	
				synchronized (SyncRoot) {
					listPlayer.get(socketOwner).setIsResponse(true);
	            	// The context is applied as the sender's red choice. A rejected choice ends
	            	// the game as IllegalAction, with the sender's 1-based seat.
	            	Boolean setRedSucess = roomGSTTable.setCustomRedGhost(context, socketOwner);
	            	if (!setRedSucess) {
	                    roomGSTTable.setJudgeResult(String.format("%s,%s,%d", "IllegalAction", context, socketOwner + 1));
	            	}
					if ((listPlayer.get(0).getIsResponse() || !listPlayer.get(0).getIsAlive()) &&
						(listPlayer.get(1).getIsResponse() || !listPlayer.get(1).getIsAlive())) {
						SyncRoot.notify(); //喚醒 還在等待的 執行序
					}
				}
            } else if (actionNum == RoomGSTPacketAction.InitialSetting) {
            	int socketOwner = getSocketOwner(socket);
            	
            	synchronized (SyncRoot) {
                	// Only the reply "1" counts as an answer. Any other context leaves the sender
                	// unanswered, and roomMain keeps waiting.
                	if (context.equals("1")) {
						listPlayer.get(socketOwner).setIsResponse(true);

						if ((listPlayer.get(0).getIsResponse() || !listPlayer.get(0).getIsAlive()) &&
							(listPlayer.get(1).getIsResponse() || !listPlayer.get(1).getIsAlive())) {
							SyncRoot.notify();
						}
					}
				} 
            } else if (actionNum == RoomGSTPacketAction.InitialBoard) {
            	int socketOwner = getSocketOwner(socket);
            	
            	synchronized (SyncRoot) {
                	if (context.equals("1")) {
						listPlayer.get(socketOwner).setIsResponse(true);

						if ((listPlayer.get(0).getIsResponse() || !listPlayer.get(0).getIsAlive()) &&
							(listPlayer.get(1).getIsResponse() || !listPlayer.get(1).getIsAlive())) {
							SyncRoot.notify();
						}
					}
				}
			} else if (actionNum == RoomGSTPacketAction.Move) {
				// Taken before locking, so the gap up to the in-lock timestamp measures how long
				// this move waited for SyncRoot.
				long Recv_timeStamp = new Date().getTime();

            	synchronized (SyncRoot) {
                	int socketOwner = getSocketOwner(socket);
                	// The sender is marked as answered even when it is not their turn; only the
                	// mover's packet is played.
                	listPlayer.get(socketOwner).setIsResponse(true);
                	//若是目前回合的人
                	if (socketOwner == whoseTurn) {

                    	if (roomGSTTable.getJudgeResult().equals("")) {      //還沒有判斷結果

							//棋步
                    		int stepCount = -1;
                    		String tempJudgeResult = "";
                    		String nextStep = "";//下一步
                    		String previousTimeStamp = "";
                    		//取得目前時間
                    		long timeStamp = new Date().getTime();
							//這一步損時
                    		long Diff_timeStamp = timeStamp - Recv_timeStamp;
							String checkTimeOut = "";
							//若是 沒走第一步
                    		if(roomGSTTable.getIsWaitingFirstPly() && roomGSTTable.getJudgeResult().equals("")) { //未走第一步

                    			//開始遊戲時間
                              long gameStartTimeStamp = Long.parseLong(roomGSTTable.getGameStartTimeStamp());
								//算出 現在的時間 跟 開始時間差
								//【開始讀秒 + 走棋讀秒】 * 1000 + 5 * 60 * 1000  => 最長時間 單位毫秒
                              long usedMilliSecond = timeStamp - gameStartTimeStamp;
								//若是 _超時
								if (usedMilliSecond >= firstPly_LimitTime + (Long.parseLong(setSecond) + Long.parseLong(plySecondLimit)) * 1000) {
									checkTimeOut = String.format("%s,%d", "TimeOut", whoseTurn + 1);
								}
                    		}
                    		
                        	//若是 第一次走 以及 不能摡棋
							if (roomGSTTable.getIsWaitingFirstPly() && readMidBoard.equals("0")) {
								roomGSTTable.setIsWaitingFirstPly(false);  //第一次走
                        		stepCount = roomGSTTable.getStepCount(); //0
                        		roomGSTTable.insertTimeArray(timeStamp + "", stepCount);
                        	} //接下來代表摡棋局
							
                        	else if (roomGSTTable.getIsWaitingFirstPly() && !readMidBoard.equals("0")) {
                        		roomGSTTable.setIsWaitingFirstPly(false);
                        		stepCount = roomGSTTable.getStepCount();
                        		long lastTimeStamp = Long.parseLong(roomGSTTable.getTimeStamp(stepCount));
                        		roomGSTTable.shiftTimeList(timeStamp - lastTimeStamp);
                        	}
                        	else if (!roomGSTTable.getIsWaitingFirstPly() && Diff_timeStamp > 0) {

								roomGSTTable.shiftTimeList(Diff_timeStamp);
                        	}

							
							capturePieceColor = 0;       //吃子顏色
                    		nextStep = context;          //下一步
                    		
                            int[] x = new int[2];
                            int[] y = new int[2];
                            // 解讀  移動指令
                    		int[] pIndex_src_dst = decodeMoveCommand(nextStep, whoseTurn);
                            //棋子編號
                            int pieceIndex = pIndex_src_dst[0];
                            x[0] = pIndex_src_dst[1];
                            y[0] = pIndex_src_dst[2];
                            x[1] = pIndex_src_dst[3];
                            y[1] = pIndex_src_dst[4];
                            
                    		int[][] chessBoard = roomGSTTable.getChessBoard();
							//自己玩家色號
                            String player = roomGSTTable.getplayer(whoseTurn);
                            // The judgement classifies the move as MoveChess, CaptureChess or
                            // ChessEscape. Anything else is handled as an illegal action.
                            String actionName = roomGSTJudgement.getActionName(x, y, chessBoard,player);  //回傳 走動種類

                            processRecoder.addProcessLog(">>  actionName = " + actionName);
                            
                            if (actionName.equals("MoveChess")) {
                                //若是 未走第一局
                            	if (roomGSTTable.getgameStarted().equals("0")) roomGSTTable.setgameStarted("1");
                                roomGSTTable.increaseStepCount();
                                stepCount = roomGSTTable.getStepCount();
                                roomGSTTable.moveChessOnBoard(x, y, pieceIndex);    //走棋移動
                                roomGSTTable.insertStepArray(nextStep, stepCount);  //位移步數
                                roomGSTTable.insertEatArray("0", stepCount);        //吃的棋
                                roomGSTTable.insertTimeArray(timeStamp + "", stepCount); //現在
                                // The mover's used time grows by the gap between the previous
                                // step's stamp and this move.
                                previousTimeStamp = roomGSTTable.getTimeStamp(stepCount - 1);  //上著的時間
                                roomGSTTable.updateUsedMilliSecond(whoseTurn, previousTimeStamp, timeStamp + ""); //更新UsedMilliSecond
                                tempJudgeResult = roomGSTJudgement.moveChess(stepCount, whoseTurn);  //判斷橫移後結果
                            } else if (actionName.equals("CaptureChess")) {
                            	processRecoder.addProcessLog(">> chessBoard[y[0]][x[0]] = " + chessBoard[y[0]][x[0]]);
                                processRecoder.addProcessLog(">> chessBoard[y[1]][x[1]] = " + chessBoard[y[1]][x[1]]);
                                
                                // The colour is read before moveChessOnBoard changes the board,
                                // because after the move the target cell holds the mover's piece.
                                capturePieceColor = chessBoard[y[1]][x[1]] % 3;  //被吃顏色
                                roomGSTTable.increaseStepCount();
                                stepCount = roomGSTTable.getStepCount();
                                roomGSTTable.moveChessOnBoard(x, y, pieceIndex);
                                roomGSTTable.insertStepArray(nextStep, stepCount);
                                roomGSTTable.insertEatArray(capturePieceColor + "", stepCount);
                                roomGSTTable.insertTimeArray(timeStamp + "", stepCount);
                                previousTimeStamp = roomGSTTable.getTimeStamp(stepCount - 1);
                                roomGSTTable.updateUsedMilliSecond(whoseTurn, previousTimeStamp, timeStamp + "");
                                int[] remainAllChessCount = roomGSTTable.getremainAllChessCount();
                                tempJudgeResult = roomGSTJudgement.captureChess(player, remainAllChessCount, chessBoard, whoseTurn);
                            } else if (actionName.equals("ChessEscape")) {
                                roomGSTTable.increaseStepCount();   //增加 步數
                                stepCount = roomGSTTable.getStepCount();    //取得 步數
                                roomGSTTable.chessEscapeOnBoard(x[0], y[0]);              //逃出棋盤
                                roomGSTTable.insertStepArray(nextStep, stepCount);
                                roomGSTTable.insertEatArray("0", stepCount);
                                roomGSTTable.insertTimeArray(timeStamp + "", stepCount);
                                previousTimeStamp = roomGSTTable.getTimeStamp(stepCount - 1);
                                roomGSTTable.updateUsedMilliSecond(whoseTurn, previousTimeStamp, timeStamp + "");
                                // The table records which piece reached the exit, and the
                                // judgement decides the result from that piece.
                                int escapeChess = roomGSTTable.getEscapeChess();         //取得 逃到出口的是哪一個鬼
                                tempJudgeResult = roomGSTJudgement.chessEscape(escapeChess, whoseTurn);
                    		} else {  //未知狀況
                                tempJudgeResult = String.format("%s,%s,%d", "IllegalAction", nextStep, whoseTurn + 1);
                    		}

                    		// Without an end from the move itself, the clock decides. checkTimeOut
                    		// returns the result, the adjusted used time and the group ply count,
                    		// and both counts are stored for the mover.
                    		if (tempJudgeResult.equals("")) {
                    			//上次時間
                    			long lastTimeStamp = Long.parseLong(roomGSTTable.getTimeStamp(roomGSTTable.getStepCount()));
                    			//已經花了多少秒 判斷兩次花掉的時間
                    			long usedMilliSecond = roomGSTTable.getUsedMilliSecond(whoseTurn) + (timeStamp - lastTimeStamp);
                    			//計點次數 GroupPlyCount ： n手計時
                    			int groupPlyCount = roomGSTTable.getGroupPlyCount(whoseTurn);
                    			
                    			Object[] objects = roomGSTJudgement.checkTimeOut(usedMilliSecond, groupPlyCount, whoseTurn);
                    			tempJudgeResult = (String)objects[0];  //判斷結果
                    			usedMilliSecond = (long)objects[1]; //使用時間
								groupPlyCount = (int) objects[2];                  //計點次數
								// checkTimeOut still references the "" literal from above unless
								// the first-move check replaced it. The reference test therefore
								// gives that earlier TimeOut priority over the clock result.
								checkTimeOut = (checkTimeOut == "") ? tempJudgeResult : checkTimeOut;
								tempJudgeResult = checkTimeOut;
								roomGSTTable.setUsedMilliSecond(whoseTurn, usedMilliSecond);
								roomGSTTable.setGroupPlyCount(whoseTurn, groupPlyCount);
                    		}

                    		processRecoder.addProcessLog("tempJudgeResult = " + tempJudgeResult);

							// The turn flips before broadcasting, so the broadcast names the next
							// mover and passes the mover's seat as 1 - whoseTurn.
							whoseTurn = 1 - whoseTurn; //換對方走
							listPlayer.get(whoseTurn).setIsResponse(false);

                    		// Broadcast fields: step, captured colour, step count (twice), next
                    		// mover (1-based), previous stamp, this stamp and an end flag. The
                    		// flag is 0 while play continues and 1 when the move ends the game. An
                    		// illegal move is not broadcast: it only sets the result and wakes
                    		// roomMain.
                    		if (tempJudgeResult == "") {
								//所有玩家（送給Client）
                                broadcastSendMove(actionNum, String.format("%s,%d,%d,%d,%d,%s,%d,%d", nextStep, capturePieceColor, roomGSTTable.getStepCount(), stepCount, whoseTurn + 1, previousTimeStamp, timeStamp, 0), 1 - whoseTurn);
                    		} else if (!tempJudgeResult.contains("IllegalAction")) {
								//所有玩家（送給Client），並結束這局
                                broadcastSendMove(actionNum, String.format("%s,%d,%d,%d,%d,%s,%d,%d", nextStep, capturePieceColor, roomGSTTable.getStepCount(), stepCount, whoseTurn + 1, previousTimeStamp, timeStamp, 1), 1 - whoseTurn);
                        		roomGSTTable.setJudgeResult(tempJudgeResult);
                        		SyncRoot.notify();
                    		} else {  // 不合法的走步
                    			roomGSTTable.setJudgeResult(tempJudgeResult);
                    			SyncRoot.notify();
                    		}
                    	} else {
                    		// Once a result exists, a packet from the mover only refreshes the
                    		// next seat's flag. A dead player counts as answered, so the ending
                    		// acknowledgement phase is not held up by it.
                    		if (listPlayer.get(whoseTurn).getIsAlive()) {
								listPlayer.get(whoseTurn).setIsResponse(false);
                    		} else {
								listPlayer.get(whoseTurn).setIsResponse(true);
                    		}
                    	}
                    }
                	
                }
            } else if (actionNum == RoomGSTPacketAction.GetBoardEndingRecord) {
            	int socketOwner = getSocketOwner(socket);
            	
            	synchronized (SyncRoot) {
                	if (context.equals("1")) {
						listPlayer.get(socketOwner).setIsResponse(true);

						if ((listPlayer.get(0).getIsResponse() || !listPlayer.get(0).getIsAlive()) &&
							(listPlayer.get(1).getIsResponse() || !listPlayer.get(1).getIsAlive())) {
							SyncRoot.notify();
						}
					}
            	} 
            } else if (actionNum == RoomGSTPacketAction.Resign && listPlayer.get(whoseTurn).getPlayerKind().equals("1")) {

				synchronized (SyncRoot) {
					roomGSTTable.setJudgeResult(String.format("%s,%d", "Resign", getSocketOwner(socket) + 1));
					SyncRoot.notify();
				}
			} else if (actionNum == RoomGSTPacketAction.DrawOffer) {
				synchronized (SyncRoot) {
					// Draw offers are always declined with "0", and the game state is not changed.
					sendData(socket, RoomGSTPacketAction.DrawOffer, "0");
				}
			} else if (actionNum == RoomGSTPacketAction.Abort) {
				synchronized (SyncRoot) {
					//目前玩家種類為 1 且已走過第一步
					if (listPlayer.get(whoseTurn).getPlayerKind().equals("1") && roomGSTTable.getStepCount() != 0) {
						if (roomGSTTable.getJudgeResult().equals("")) {
                            roomGSTTable.setJudgeResult(String.format("%s,%d", "Abort", whoseTurn + 1));
                            SyncRoot.notify();

                            if (!socket.isInputShutdown()) sendData(socket, RoomGSTPacketAction.Abort, "1");
						}
					} else {
						if (!socket.isInputShutdown()) sendData(socket, RoomGSTPacketAction.Abort, "0");
					}
				}
			} else if (actionNum == RoomGSTPacketAction.Undo) {


				boolean isUndoSuccess = true;
				// Context is "count,swapFlag". A non-numeric count throws before the try, and the
				// outer catch then swallows it with no reply to the client.
				int undoMoveLength = Integer.parseInt(context.split(",")[0]);

				// Undo is accepted only after the game already has a result, and only for 1 <=
				// count <= step count.
				if (undoMoveLength <= 0 || undoMoveLength > roomGSTTable.getStepCount() || roomGSTTable.getJudgeResult().equals("")) {
					isUndoSuccess = false;
				}
				
				try {
					if (isUndoSuccess) {
						undoStepList = roomGSTTable.getStepList(undoMoveLength);
						undoTimeList = roomGSTTable.getTimeList(undoMoveLength);
						// A missing swap flag or a failing list read throws here, and that turns
						// the undo into a rejection.
						undoIsSwapColor = context.split(",")[1].equals("1");
						undogameStarted = roomGSTTable.getgameStarted();
					}
				} catch (Exception exception) {
					isUndoSuccess = false;
				}

				if (isUndoSuccess) {
					isUndo = true;
					
					if (!socket.isInputShutdown()) sendData(socket, RoomGSTPacketAction.Undo, "1");
					
					synchronized (SyncRoot) {
						// Wakes roomMain, normally from the ending acknowledgement wait. Its loop
						// then replays the same game number with the snapshot.
						SyncRoot.notify();
					}
				} else {
					if (!socket.isInputShutdown()) sendData(socket, RoomGSTPacketAction.Undo, "0");
				}
			} else {
                //進入  未知actionNum

				synchronized (SyncRoot) {
                    processRecoder.addProcessLog(">>  actionNum = " + actionNum + ",   " + context + " (Unknown actionNum)");
                    //棋手認輸
                    roomGSTTable.setJudgeResult(String.format("%s,%d", "Resign", getSocketOwner(socket) + 1));
            		SyncRoot.notify();
				}
			}
            
        } catch (Exception exception) {
        	StringWriter sw = new StringWriter();
            exception.printStackTrace(new PrintWriter(sw));
            DEBUG(sw.toString());
            ProcessRecoder.saveToErrorLog(sw.toString());
            processRecoder.addProcessLog(sw.toString());
            // The process log is saved as "interrupt", but unlike roomMain's handler this one does
            // not finish the room.
            processRecoder.saveProcessLog("", "interrupt", listPlayer, roomGSTTable.getGameStartTimeStamp());
        }
    }


    /**
     * Loads a board and its remaining-piece counts into the table, then replays the recorded steps
     * through the same judgement rules as live play. It returns the first non-empty judge result,
     * such as an illegal move or a finished game, or "Success". Steps are replayed only when both
     * the step list and the time list are non-empty.
     */
    private String initializeTableAndJudgement(RoomGSTTable roomGSTTable, 
			RoomGSTJudgement roomGSTJudgement, 
			String initialChessBoard, 
			String initialRemainGhostCount, 
			String initialStepList, 
			String initialTimeList,
			String gameStarted) {


		boolean isSuccess = roomGSTTable.setChessBoardAndRemainGhostCount(initialChessBoard, initialRemainGhostCount);
		// && binds tighter than ||. The record is rejected when steps exist but gameStarted is
		// "0", or when no pieces remain and gameStarted is "0".
		if (isSuccess && !initialStepList.equals("") && gameStarted.equals("0") || (roomGSTTable.getAllremainAllChessCount() == 0 && gameStarted.equals("0"))) {
			isSuccess = false;
		}

		if (!isSuccess) return "initBoard and initremainAllChessCount and initgameStarted does not match";
		
    	roomGSTTable.setgameStarted(gameStarted);

		if (!initialStepList.equals("") && !initialTimeList.equals("")) {
			//數值
			int stepCount = -1;
			long timeStamp = -1;
			String tempJudgeResult = "";
			//下棋狀況
			String nextStep = "";       //下一步
			String[] initialStepArray  = initialStepList.split(",");
			String[] initialTimeArray = initialTimeList.split(",");

        	stepCount = roomGSTTable.getStepCount();

        	// Time entry 0 is the stamp before any step, and step i uses entry i + 1. A time list
        	// needs one more entry than the step list, or parsing throws.
        	roomGSTTable.insertTimeArray(initialTimeArray[0], stepCount);

			//重播初始棋步
			for (int i = 0; i < initialStepArray.length; i++) {

				// Stored steps look like "A N". Replacing the space gives the "A,N" form that
				// decodeMoveCommand splits.
				nextStep = initialStepArray[i].replace(' ', ',');
            	timeStamp = Long.parseLong(initialTimeArray[i + 1]);

				int[] x = new int[2];
				int[] y = new int[2];
				// 解讀  移動指令
				int[] pIndex_src_dst = decodeMoveCommand(nextStep, i % 2);
				//棋子編號
				int pieceIndex = pIndex_src_dst[0];
				x[0] = pIndex_src_dst[1];
				y[0] = pIndex_src_dst[2];
				x[1] = pIndex_src_dst[3];
				y[1] = pIndex_src_dst[4];

				int[][] chessBoard = roomGSTTable.getChessBoard();
				// Replay alternates movers by step index, so step 0 belongs to seat 0. This
				// matches live play's whoseTurn = stepCount % 2.
				String player = roomGSTTable.getplayer(i % 2);
				
				String actionName = roomGSTJudgement.getActionName(x, y, chessBoard,player);

            	if (actionName.equals("MoveChess")) {

					roomGSTTable.increaseStepCount();
					stepCount = roomGSTTable.getStepCount();
                    roomGSTTable.moveChessOnBoard(x, y, pieceIndex);
                    roomGSTTable.insertStepArray(nextStep, stepCount);
                    roomGSTTable.insertEatArray("0", stepCount);
                    roomGSTTable.insertTimeArray(timeStamp + "", stepCount);


                    tempJudgeResult = roomGSTJudgement.moveChess(stepCount, i % 2);

          } else if (actionName.equals("CaptureChess")) {
            	
            	// This writes the shared capturePieceColor field, which the next live move resets
            	// to 0.
            	capturePieceColor = chessBoard[y[1]][x[1]] % 3;
				roomGSTTable.increaseStepCount();
            	stepCount = roomGSTTable.getStepCount();
                roomGSTTable.moveChessOnBoard(x, y, pieceIndex);
                roomGSTTable.insertStepArray(nextStep, stepCount);
                roomGSTTable.insertEatArray(capturePieceColor + "", stepCount);
				roomGSTTable.insertTimeArray(timeStamp + "", stepCount);


                int[] remainAllChessCount = roomGSTTable.getremainAllChessCount();
                tempJudgeResult = roomGSTJudgement.captureChess(player, remainAllChessCount, chessBoard, i %2);

          } else if (actionName.equals("ChessEscape")) {

            	roomGSTTable.increaseStepCount();
				stepCount = roomGSTTable.getStepCount();
				roomGSTTable.chessEscapeOnBoard(x[0], y[0]);
                roomGSTTable.insertStepArray(nextStep, stepCount);
                roomGSTTable.insertEatArray("0", stepCount);
                roomGSTTable.insertTimeArray(timeStamp + "", stepCount);


                int escapeChess = roomGSTTable.getEscapeChess();
                tempJudgeResult = roomGSTJudgement.chessEscape(escapeChess, i % 2);

            	
          } else {
        	    tempJudgeResult = String.format("%s,%s,%d", "IllegalAction", nextStep, i % 2 + 1);
          }

				
				if (tempJudgeResult.equals("")) {
					
					// Unlike live play, no elapsed time is added, because the replay checks only
					// the clock totals already stored.
					long usedMilliSecond = roomGSTTable.getUsedMilliSecond(i % 2);
					int groupPlyCount = roomGSTTable.getGroupPlyCount(i % 2);

					Object[] objects = roomGSTJudgement.checkTimeOut(usedMilliSecond, groupPlyCount, i % 2);
					tempJudgeResult = (String)objects[0];
					usedMilliSecond = (long)objects[1];
					groupPlyCount = (int) objects[2];
					
					roomGSTTable.setUsedMilliSecond(i % 2, usedMilliSecond);
					roomGSTTable.setGroupPlyCount(i % 2, groupPlyCount);
					
					
                }

				processRecoder.addProcessLog("initialTempJudgeResult = " + tempJudgeResult);


            	if (!tempJudgeResult.equals("")) {

                    return tempJudgeResult;

				} else {
					roomGSTTable.showChessBoard();
				}
			}

        	return "Success";
        }
		return "Success";
	}

    /**
     * Turns "letter,direction" into {piece index, source x, source y, target x, target y}. Letters
     * A-H give pieces 0-7 for seat 0 and 8-15 for seat 1. Any character whose offset from 'A' is 8
     * or more, lowercase letters included, returns the default {0, 6, 6, 6, 6}, which lies off the
     * board.
     */
    private int[] decodeMoveCommand(String moveCommand, int whoseTurn) {
        int[] PI_srcXY_dstXY = new int[] {0, 6, 6, 6, 6};

        String[] commandArray = moveCommand.split(",");
		int offset = (whoseTurn == 0) ? 0 : 8;
		int pieceIndex = commandArray[0].charAt(0) - 'A';

		if (pieceIndex >= 8) return PI_srcXY_dstXY;
		
        PI_srcXY_dstXY[0] = pieceIndex += offset;
        // Positions are cell indices 0-35 in row-major order, so x = index % 6 and y = index / 6.
        // Example: index 32 gives x 2, y 5.
        int src = roomGSTTable.getChostLocation(pieceIndex);								
        PI_srcXY_dstXY[1] = src % 6;
        PI_srcXY_dstXY[2] = src / 6;
        // Directions are relative to each player's side. North lowers y for seat 0 and raises it
        // for seat 1. Example: seat 0 at (2, 5) moving "N" targets (2, 4).
        int dir = (whoseTurn == 0) ? 1 : -1;
        
        if (commandArray[1].equals("N") || commandArray[1].equals("NORTH")) {

		PI_srcXY_dstXY[3] = PI_srcXY_dstXY[1];
            PI_srcXY_dstXY[4] = PI_srcXY_dstXY[2] - dir;
        } else if (commandArray[1].equals("E") || commandArray[1].equals("EAST")) {

		PI_srcXY_dstXY[3] = PI_srcXY_dstXY[1] + dir;
            PI_srcXY_dstXY[4] = PI_srcXY_dstXY[2];
        } else if (commandArray[1].equals("W") || commandArray[1].equals("WEST")) {

		PI_srcXY_dstXY[3] = PI_srcXY_dstXY[1] - dir;
            PI_srcXY_dstXY[4] = PI_srcXY_dstXY[2];
        } else if (commandArray[1].equals("S") || commandArray[1].equals("SOUTH")) {

		PI_srcXY_dstXY[3] = PI_srcXY_dstXY[1];
            PI_srcXY_dstXY[4] = PI_srcXY_dstXY[2] + dir;
        }

        // A step one cell off the board beside a corner becomes the exit code (8, 8). The cells
        // that count are (-1, 0), (-1, 5), (0, -1), (0, 6), (6, 0), (6, 5), (5, -1) and (5, 6).
        // Example: seat 1 at (0, 0) moving "E" targets x = -1, which becomes (8, 8). An
        // unrecognized direction leaves the target at (6, 6).
        if (PI_srcXY_dstXY[3] == -1 && (PI_srcXY_dstXY[4] == 0 || PI_srcXY_dstXY[4] == 5)) {
            PI_srcXY_dstXY[3] = 8;
            PI_srcXY_dstXY[4] = 8;
        }
        if (PI_srcXY_dstXY[3] == 0 && (PI_srcXY_dstXY[4] == -1 || PI_srcXY_dstXY[4] == 6)) {
            PI_srcXY_dstXY[3] = 8;
            PI_srcXY_dstXY[4] = 8;
        }
        if (PI_srcXY_dstXY[3] == 6 && (PI_srcXY_dstXY[4] == 0 || PI_srcXY_dstXY[4] == 5)) {
        	PI_srcXY_dstXY[3] = 8;
        	PI_srcXY_dstXY[4] = 8;
        }
        if (PI_srcXY_dstXY[3] == 5 && (PI_srcXY_dstXY[4] == -1 || PI_srcXY_dstXY[4] == 6)) {
            PI_srcXY_dstXY[3] = 8;
            PI_srcXY_dstXY[4] = 8;
        }
        return PI_srcXY_dstXY;
	}

    /**
     * Abort scores "0.0,0.0". Otherwise the last comma field is a seat number and the other seat
     * wins, while Draw gives 0.5 to each. Example: "Resign,2" gives "1.000000,0.000000". A
     * non-numeric last field throws NumberFormatException.
     */
    String getScore(String judgeResult, String gameStarted, int[] remainGhostCount) {
        if (judgeResult.contains("Abort")) return "0.0,0.0";
        int whoIsWinner;
        double[] playerTotal = new double[] { 0.0, 0.0 };
        String[] judgeResultArray = judgeResult.split(",");
        whoIsWinner = (Integer.parseInt(judgeResultArray[judgeResultArray.length - 1]) == 1) ? 2 : 1;

        if (judgeResult.contains("Draw")) {
            playerTotal[0] += drawScore;
            playerTotal[1] += drawScore;
        } else {
            playerTotal[0] += (whoIsWinner == 1 ? winScore : loseScore);
            playerTotal[1] += (whoIsWinner == 1 ? loseScore : winScore);
		}

        return String.format("%f,%f", playerTotal[0], playerTotal[1]);
    }

//	每秒檢查是否超時
	private class TimeTask extends TimerTask{
		/**
		 * Runs every second on the Timer thread. Before the first move it applies the same
		 * start-based limit as the Move handler. After the first move it adds the time since the
		 * current step's stamp to the mover's stored time. Only a TimeOut from checkTimeOut is
		 * acted on; any other result is discarded, and the group count is not stored back.
		 */
		@Override
		public void run() {
            try {
            	
            	synchronized (SyncRoot) {
            		
            		// A start stamp of "0" means the current game has not reached its start, so no
            		// first-move limit is checked then.
            		if (!roomGSTTable.getGameStartTimeStamp().equals("0") && roomGSTTable.getIsWaitingFirstPly() && roomGSTTable.getJudgeResult().equals("")) {

		                long timeStamp = new Date().getTime();
		                long gameStartTimeStamp = Long.parseLong(roomGSTTable.getGameStartTimeStamp());
		                long usedMilliSecond = timeStamp - gameStartTimeStamp;
						if (usedMilliSecond >= firstPly_LimitTime + (Long.parseLong(setSecond) + Long.parseLong(plySecondLimit)) * 1000) {
							roomGSTTable.setJudgeResult(String.format("%s,%d", "TimeOut", whoseTurn + 1));
							SyncRoot.notify();
		                }
            		} else if (roomGSTTable.getJudgeResult().equals("") &&!roomGSTTable.getIsWaitingFirstPly() && roomGSTTable.getStepCount() > 0) {

                        long timeStamp = new Date().getTime();
                        long lastTimeStamp = Long.parseLong(roomGSTTable.getTimeStamp(roomGSTTable.getStepCount()));
                        long usedMilliSecond = roomGSTTable.getUsedMilliSecond(whoseTurn) + (timeStamp - lastTimeStamp);
                        int groupPlyCount = roomGSTTable.getGroupPlyCount(whoseTurn);
                        
                        Object[] objects = roomGSTJudgement.checkTimeOut(usedMilliSecond, groupPlyCount, whoseTurn);
                        String tempJudgeResult = (String)objects[0];
                        if (tempJudgeResult.contains("TimeOut")) {
                        	roomGSTTable.setJudgeResult(tempJudgeResult);
                            SyncRoot.notify();
                        }
            		} else {
            			// Also covers a game that already has a result, and the gap after the
            			// first move before any step is counted.
            			return;
            		}
            		
            	}
            	
            } catch (Exception exception) {
            	// Exceptions are only logged, so the timer keeps running on later ticks.
            	StringWriter sw = new StringWriter();
                exception.printStackTrace(new PrintWriter(sw));
                DEBUG(sw.toString());
                ProcessRecoder.saveToErrorLog(sw.toString());
                processRecoder.addProcessLog(sw.toString());
            }
		}
	}

    /**
     * Writes the game record to JudgementGSTLog/yyyy/MM/dd, with a subfolder named after the
     * situation when it is not "Normal", and returns the same text. The last comma field of the
     * result is dropped from the printed text and used to pick the winner, as in getScore.
     * Example: "TimeOut,1" prints "TimeOut" and names seat 2 as the winner. On any exception it
     * returns the text built up to that point.
     */
    private String saveAndGetLogFile(String judgeResult, String saveSituation) {
        Date date = new Date();
        String folderName = "JudgementGSTLog" + File.separator + new SimpleDateFormat("yyyy" + File.separator + "MM" + File.separator + "dd").format(date);

		if (!saveSituation.equals("Normal")) folderName += File.separator + saveSituation;
        String[] judgeResultArray = judgeResult.split(",");
        judgeResult = judgeResultArray[0];
		for (int i = 1; i < judgeResultArray.length - 1; i++) {
			judgeResult += "," + judgeResultArray[i];
		}
		
		int whoIsWinner = Integer.parseInt(judgeResultArray[judgeResultArray.length - 1]) == 1 ? 2 : 1;

		String boardEndingRecordFileName;
        if (judgeResult.contains("Draw")) {
            // A draw file is named after seat 0's player. Example shape: "P0 VS P1
            // (stamp)-(P0(Draw))_Draw_Normal.txt".
            boardEndingRecordFileName = String.format("%s VS %s (%s)-(%s(Draw))_%s_%s.txt", listPlayer.get(0).getPlayerName(), listPlayer.get(1).getPlayerName(), new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(date), listPlayer.get(0).getPlayerName(), judgeResultArray[0], saveSituation);
        } else {
            boardEndingRecordFileName = String.format("%s VS %s (%s)-(%s(Win))_%s_%s.txt", listPlayer.get(0).getPlayerName(), listPlayer.get(1).getPlayerName(), new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(date), listPlayer.get(whoIsWinner - 1).getPlayerName(), judgeResultArray[0], saveSituation);
		}

		File file = new File(folderName);

		if (!file.exists()) {
			file.mkdirs();
		}

		String boardEndingRecord = "";
		try {
			OutputStream outputStream = new FileOutputStream(folderName + File.separator + boardEndingRecordFileName);

			// The pattern gives hour 0-11, minutes, lowercase am/pm, the English month
			// abbreviation, day and year. The am/pm strings are set to lowercase by hand.
			SimpleDateFormat format = new SimpleDateFormat("K:ma MMM d, y", Locale.ENGLISH);
			DateFormatSymbols symbols = new DateFormatSymbols(Locale.ENGLISH);
			symbols.setAmPmStrings(new String[]{"am", "pm"});
			format.setDateFormatSymbols(symbols);
			String start_time = format.format(new Date());

			// Each row is written to the file as UTF-8 and also added to the returned text, so the
			// two stay identical.
			String rowOfBoardEndingRecord = String.format("%s\n", roomGSTMode.getBoardName());
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
			
			boardEndingRecord += rowOfBoardEndingRecord;
			
			rowOfBoardEndingRecord = String.format("* %s\n", start_time);
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
			
			boardEndingRecord += rowOfBoardEndingRecord;
			
			rowOfBoardEndingRecord = String.format("* %s vs %s\n", listPlayer.get(0).getPlayerName(), listPlayer.get(1).getPlayerName());
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
			
			boardEndingRecord += rowOfBoardEndingRecord;
			
			rowOfBoardEndingRecord = String.format("* %s\n", roomGSTMode.getinitialRemainGhostCount().replace(',',' '));
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
			
			boardEndingRecord += rowOfBoardEndingRecord;

			String[] initialChessBoardArray = roomGSTMode.getInitialChessBoard().split(",");
			
			// Six rows of six cells. Each numeric cell code indexes RoomGSTJudgement.chessName for
			// its printed symbol.
			for (int i = 0; i < 36; i += 6) {
				initialChessBoardArray[i] = "" + RoomGSTJudgement.chessName[Integer.parseInt(initialChessBoardArray[i])];
				initialChessBoardArray[i + 1] = "" + RoomGSTJudgement.chessName[Integer.parseInt(initialChessBoardArray[i + 1])];
				initialChessBoardArray[i + 2] = "" + RoomGSTJudgement.chessName[Integer.parseInt(initialChessBoardArray[i + 2])];
				initialChessBoardArray[i + 3] = "" + RoomGSTJudgement.chessName[Integer.parseInt(initialChessBoardArray[i + 3])];
				initialChessBoardArray[i + 4] = "" + RoomGSTJudgement.chessName[Integer.parseInt(initialChessBoardArray[i + 4])];
				initialChessBoardArray[i + 5] = "" + RoomGSTJudgement.chessName[Integer.parseInt(initialChessBoardArray[i + 5])];
				
				rowOfBoardEndingRecord = String.format("* %s %s %s %s %s %s\n", 
						initialChessBoardArray[i],
						initialChessBoardArray[i + 1],
						initialChessBoardArray[i + 2],
						initialChessBoardArray[i + 3],
						initialChessBoardArray[i + 4],
						initialChessBoardArray[i + 5]);
				
				outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
				
				boardEndingRecord += rowOfBoardEndingRecord;
			}
			rowOfBoardEndingRecord = String.format("* time %d\n", Integer.parseInt(setSecond));
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
			
			boardEndingRecord += rowOfBoardEndingRecord;
			
			// Tokens from the step list, split on spaces, are paired two per numbered row. An odd
			// token count leaves the last row with one token.
			String[] stepArray = roomGSTTable.getStepList().split(" ");
			
			for (int i = 0, j = 1; i < stepArray.length; i += 2, j++) {
				if (i + 1 == stepArray.length) {
					rowOfBoardEndingRecord = String.format("* %d. %s\n", j, stepArray[i]);
					outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
					
					boardEndingRecord += rowOfBoardEndingRecord;
				} else {
					rowOfBoardEndingRecord = String.format("* %d. %s %s\n", j, stepArray[i], stepArray[i + 1]);
					outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
					
					boardEndingRecord += rowOfBoardEndingRecord;
				}
			}
            if (judgeResult.contains("Draw")) {
                rowOfBoardEndingRecord = String.format("* %s %s Draw %s\n", judgeResult, listPlayer.get(0).getPlayerName(), roomGSTTable.getScore());
            } else {
            		
                rowOfBoardEndingRecord = String.format("* %s %s wins %s\n", judgeResult, listPlayer.get(whoIsWinner - 1).getPlayerName(), roomGSTTable.getScore());
            }

			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
			
			boardEndingRecord += rowOfBoardEndingRecord;
			
			rowOfBoardEndingRecord = "* Comment 0 0\n";
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
			
			boardEndingRecord += rowOfBoardEndingRecord;


			// Time and eat entries are numbered from 0, so time entry 0 is the stamp from before
			// the first step.
			String[] timeArray = TrimEnd(roomGSTTable.getTimeList(), ',').split(",");
			
			for (int i = 0; i < timeArray.length; i++) {
				rowOfBoardEndingRecord = String.format("%d. %s\n", i, timeArray[i]);
				outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
				
				boardEndingRecord += rowOfBoardEndingRecord;
			}
			
			String[] eatArray = TrimEnd(roomGSTTable.getEatList(), ',').split(",");
			
			for (int i = 0; i < eatArray.length; i++) {
				rowOfBoardEndingRecord = String.format("%d. %s\n", i, eatArray[i]);
				outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
				
				boardEndingRecord += rowOfBoardEndingRecord;
			}
			
			outputStream.flush();
			outputStream.close();
			
			return boardEndingRecord;
		} catch (Exception exception) {
        	exception.printStackTrace();
        }
		return boardEndingRecord;
	}

    /**
     * Reader thread for one player socket. A frame is a 4-byte little-endian length followed by
     * that many bytes: a 2-byte little-endian action number and UTF-16LE text. Example: bytes 06
     * 00 00 00 05 00 31 00 32 00 give length 6, action 5 and text "12". Each complete frame goes
     * to analysisCommand on this thread.
     */
    public class readData extends Thread {
        Socket socket;
        Packet packet;
        StateObject stateObject;
        BufferedInputStream bufferedInputStream;

        int receiveLength, packetLength;
        byte[] fullData;
        short actionNum;
        String context;

        public readData(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
            	bufferedInputStream = new BufferedInputStream(socket.getInputStream());
            	// The loop keeps reading after the last game until this socket's player has sent
            	// the final acknowledgement.
            	while (!isGameFinsh || !listPlayer.get(getSocketOwner(socket)).getIsResponse()) {
	            	DEBUG("------------------RoomGST.readData------------------\n");
	            	DEBUG(">>  " + listPlayer.get(getSocketOwner(socket)).getPlayerName());
	            	DEBUG("------------------RoomGST.readData------------------\n");
                   
	            	packet = new Packet(4);
					stateObject = new StateObject(socket, packet, 0);
                   
			 		receiveLength = bufferedInputStream.read(stateObject.packet.data, 0, 4);
                   
			 		stateObject.doneLength += receiveLength;
                  
			 		// read may return fewer bytes than asked, so reading continues until the
			 		// header is full or the stream ends.
			 		while (stateObject.doneLength < stateObject.packet.dataLength && receiveLength > 0) {
			 			receiveLength = bufferedInputStream.read(stateObject.packet.data, stateObject.doneLength,
			 					stateObject.packet.dataLength - stateObject.doneLength);
			 			stateObject.doneLength += receiveLength;
					}
			 		
			 		packetLength = (receiveLength > 0) ? byteArrayToInt(stateObject.packet.data, 0) : 0;
			 		// The length is checked only when data actually arrived. Out-of-range values
			 		// throw, and the catch below records that as a broken socket.
			 		if (receiveLength > 0 && (packetLength < 2 || packetLength > MAX_PACKET_LENGTH)) throw new IOException("packetLength = " + packetLength);
                   
			 		packet = new Packet(packetLength);
			 		stateObject = new StateObject(socket, packet, 1);

                    receiveLength = bufferedInputStream.read(stateObject.packet.data, 0, packetLength);
					stateObject.doneLength += receiveLength;
					while (stateObject.doneLength < stateObject.packet.dataLength && receiveLength > 0) {
						receiveLength = bufferedInputStream.read(stateObject.packet.data, stateObject.doneLength, stateObject.packet.dataLength - stateObject.doneLength);
						stateObject.doneLength += receiveLength;
					}

					// A read returning end of stream skips dispatch and shuts down this socket's
					// input under the lock.
					if (receiveLength > 0) {
                        fullData = stateObject.packet.data;
                        actionNum = byteArrayToShort(fullData, 0);
                        context = new String(fullData, 2, fullData.length - 2, StandardCharsets.UTF_16LE);

						analysisCommand(socket, actionNum, context);
					} else {
						synchronized (SyncRoot) {
							DEBUG(String.format("roomId = %d, roomState = %s, playerCount = %d, playerIP = %s, 關閉連線",
									RoomGST.this.getRoomId(), RoomGST.this.getRoomState(), listPlayer.size(), socket.getRemoteSocketAddress()));

			            	socket.shutdownInput();
						}
					}
	            }
            } catch (IOException exception) {
            	synchronized (SyncRoot) {
           		 	DEBUG(String.format("roomId = %d, roomState = %s, playerCount = %d, playerIP = %s, 中斷連線",
           		 			RoomGST.this.getRoomId(), RoomGST.this.getRoomState(), listPlayer.size(), socket.getRemoteSocketAddress()));
           		 
					try {
               		 	socket.shutdownInput();
               		} catch (IOException e) {
               			e.printStackTrace();
               		}
					// The owner of the failed socket is recorded as SocketBroken, and roomMain is
					// woken. That result also routes the record file to the "Socket" folder.
					roomGSTTable.setJudgeResult(String.format("%s,%d", RoomGSTJudgement.SocketBroken, getSocketOwner(socket) + 1));
					SyncRoot.notify();
				}

                StringWriter sw = new StringWriter();
                exception.printStackTrace(new PrintWriter(sw));
                DEBUG(sw.toString());
                ProcessRecoder.saveToErrorLog(sw.toString());
                RoomGST.this.processRecoder.addProcessLog(sw.toString());
                processRecoder.saveProcessLog("", "interrupt", listPlayer, roomGSTTable.getGameStartTimeStamp());
            }
        }
    }


    //為玩家開啟讀取執行序
    private void gotoGameRoomReadData(Socket socket) {
    	
        // Called only after the player is in listPlayer, since the debug line looks up the seat by
        // socket.
        readData reaDataThread = new readData(socket);
        DEBUG(String.format("%s readData in gameRoom", listPlayer.get(getSocketOwner(socket)).getPlayerName()));
        reaDataThread.start();
	}

    /**
     * Frames the message the way readData parses it: a 4-byte little-endian length of the action
     * plus text, the 2-byte action, then UTF-16LE text. Example: action 3 with "OK" is 06 00 00 00
     * 03 00 4F 00 4B 00. Write errors are logged and not rethrown.
     */
    private void sendData(Socket socket, Short actionNum, String context) {
        DEBUG("\n------------------RoomGST.SendData------------------");
        DEBUG("<<  actionNum = " + actionNum + ",   " + context);
        DEBUG("------------------RoomGST.SendData------------------\n");

        byte[] byteActionNum = shortToByteArray(actionNum);
        byte[] byteContext = context.getBytes(StandardCharsets.UTF_16LE);
        byte[] dataLength = intToByteArray(byteActionNum.length + byteContext.length);

        byte[] fullData = new byte[dataLength.length + byteActionNum.length + byteContext.length];

        System.arraycopy(dataLength, 0, fullData, 0, dataLength.length);
        System.arraycopy(byteActionNum, 0, fullData, dataLength.length, byteActionNum.length);
        System.arraycopy(byteContext, 0, fullData, dataLength.length + byteActionNum.length, byteContext.length);

        try {
            // A new buffered stream is wrapped for each call and flushed at once, so no bytes stay
            // buffered between calls.
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
            bufferedOutputStream.write(fullData);
            bufferedOutputStream.flush();
        } catch (IOException ioException) {
            DEBUG(String.format("roomId = %d, roomState = %s, playerCount = %d, playerIP = %s, 中斷連線",
                    super.getRoomId(), super.getRoomState(), listPlayer.size(), socket.getRemoteSocketAddress()));
            ioException.printStackTrace();
        }
    }

    private void broadcastSend(short actionNum, String context) {
        DEBUG("\n------------------RoomMJ.broadcastSend------------------");
        DEBUG("<<  actionNum = " + actionNum + ",   " + context);
        DEBUG("------------------RoomMJ.broadcastSend------------------\n");
		for (Player playerInfo : listPlayer) {
			// Players with no socket or not alive are skipped.
			if (playerInfo.getPlayerSocket() != null && playerInfo.getIsAlive()) {
				sendData(playerInfo.getPlayerSocket(), actionNum, context);
			}
		}
	}

    /**
     * The whoseTurn parameter here is the seat that made the move. The counter advances for
     * skipped players too, so it always equals the listPlayer seat and each player gets positions
     * from its own side.
     */
    private void broadcastSendMove(short actionNum, String context, int whoseTurn) {
        DEBUG("\n------------------RoomMJ.broadcastSend------------------");
        DEBUG("<<  actionNum = " + actionNum + ",   " + context);
        DEBUG("------------------RoomMJ.broadcastSend------------------\n");
		int player = 0;
		for (Player playerInfo : listPlayer) {
			if (playerInfo.getPlayerSocket() != null && playerInfo.getIsAlive()) {
				String GhostCodeInfo = getGhostCodeInfo(roomGSTTable.getGhostCodeLocation(), roomGSTTable.getGhostCodeColor(), player);
				String personalizedContext = changeContext(context, whoseTurn, player, GhostCodeInfo);
                sendData(playerInfo.getPlayerSocket(), actionNum, personalizedContext);
            }
            player++;
		}
	}

    /**
     * The mover gets the move text unchanged. The other player gets the lowercase, mirrored form,
     * and both get their own piece list appended.
     */
    private String changeContext(String context, int whoseTurn, int player, String GhostCodeInfo) {
		if (whoseTurn == player) {
			return context + "," + GhostCodeInfo;
        } else {
        	return adjustContextForOpponent(context) + "," + GhostCodeInfo;
		}
	}

    /**
     * Keeps only the first character of the first field, lowercased, and maps the direction to its
     * opposite full word. Example: "A,N,0,3,1,..." becomes "a,SOUTH,0,3,1,...". An unrecognized
     * direction is dropped, but the comma before it remains.
     */
    private String adjustContextForOpponent(String context) {
        // Split the input string by comma
        String[] commandArray = context.split(",");

        // StringBuilder to store the adjusted string
        StringBuilder adjustedCommandBuilder = new StringBuilder();

        // Adjust the first character to lowercase and append to the adjusted command
        adjustedCommandBuilder.append(Character.toLowerCase(context.charAt(0)) + ",");

        // Switch based on the second element
        switch (commandArray[1])
        {
            // NORTH -> SOUTH
            case "N":
            case "NORTH":
                adjustedCommandBuilder.append("SOUTH");
                break;

            // SOUTH -> NORTH
            case "S":
            case "SOUTH":
                adjustedCommandBuilder.append("NORTH");
                break;

            // EAST -> WEST
            case "E":
            case "EAST":
                adjustedCommandBuilder.append("WEST");
                break;

            // WEST -> EAST
            case "W":
            case "WEST":
                adjustedCommandBuilder.append("EAST");
                break;
        }

        // Add remaining elements of command array to adjusted command
        for (int i = 2; i < commandArray.length; i++)
        {
            // Append comma followed by each element
            adjustedCommandBuilder.append("," + commandArray[i]);
        }

        // Return the adjusted string
        return adjustedCommandBuilder.toString();
    }

    /**
     * Matches by object identity against the two seats and returns -1 for neither. With only one
     * seat filled, a socket that is not seat 0's makes get(1) throw.
     */
    private int getSocketOwner(Socket socket) {
		if (socket == listPlayer.get(0).getPlayerSocket()) {
			return 0;
        } else if (socket == listPlayer.get(1).getPlayerSocket()) {
			return 1;
        } else {
			return -1;
		}
	}

    /**
     * Each of the 16 pieces becomes three characters: x, y and a colour letter. Colour code 1
     * gives R, any other gives B; the viewer's own pieces on the board use uppercase and the
     * opponent's on-board pieces show "u". Location 36 means off the board: it is written as "99"
     * with a lowercase letter, revealed for both sides. Player 0 lists pieces 0-7 then 8-15 from
     * its own side. Player 1 lists 8-15 first with coordinates rotated to (5 - x, 5 - y); for
     * example, location 13 is (1, 2) for player 0 and (4, 3) for player 1.
     */
    private String getGhostCodeInfo(int[] GhostCodeLocation, int[] GhostCodeColor, int player) {
		StringBuilder sb = new StringBuilder();
		
		int x, y;
		String color;
		if (player == 0) {
			for (int i = 0; i < 8; i++) {
				if (GhostCodeLocation[i] == 36) {
					x = y = 9;
					color = GhostCodeColor[i] == 1 ? "r" : "b";
                } else {
					x = GhostCodeLocation[i] % 6;
					y = GhostCodeLocation[i] / 6;
					color = GhostCodeColor[i] == 1 ? "R" : "B";
				}
				
				sb.append(x + "" + y + color);
			}
			
			for (int i = 8; i < GhostCodeLocation.length; i++) {
				if (GhostCodeLocation[i] == 36) {
					x = y = 9;
					color = GhostCodeColor[i] == 1 ? "r" : "b";
                } else {
					x = GhostCodeLocation[i] % 6;
					y = GhostCodeLocation[i] / 6;
					color = "u";
				}
				
				sb.append(x + "" + y + color);
			}
        } else {
			for (int i = 8; i < GhostCodeLocation.length; i++) {
				if (GhostCodeLocation[i] == 36) {
					x = y = 9;
					color = GhostCodeColor[i] == 1 ? "r" : "b";
                } else {
					x = 5 - (GhostCodeLocation[i] % 6);
					y = 5 - (GhostCodeLocation[i] / 6);
					color = GhostCodeColor[i] == 1 ? "R" : "B";
				}
				
				sb.append(x + "" + y + color);
			}
			
			for (int i = 0; i < 8; i++) {
				if (GhostCodeLocation[i] == 36) {
					x = y = 9;
					color = GhostCodeColor[i] == 1 ? "r" : "b";
                } else {
					x = 5 - (GhostCodeLocation[i] % 6);
					y = 5 - (GhostCodeLocation[i] / 6);
					color = "u";
				}

				sb.append(x + "" + y + color);
			}
		}
		
		return sb.toString();
	}
	

    private void finishGame() {
		
		//關閉所有玩家 socket 的輸入 輸出
		for (Player player : listPlayer) {
			// Each socket is handled in its own try, so one failing socket does not stop the
			// others from being closed.
			try {
				if (player.getPlayerSocket() != null) {
					if (!player.getPlayerSocket().isOutputShutdown()) player.getPlayerSocket().shutdownOutput();
					if (!player.getPlayerSocket().isInputShutdown()) player.getPlayerSocket().shutdownInput();
					
					player.getPlayerSocket().close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Cancelling the timer stops any further TimeTask runs before the room is closed.
		timer.cancel();
		super.closeRoom();
	}

    //轉換 short 陣列
    private byte[] shortToByteArray(short shortNum) {
        // Little-endian order, low byte first. Example: 300 becomes {0x2C, 0x01}.
        return new byte[] { (byte) shortNum, (byte) (shortNum >> 8) };
    }
    //轉換 int 陣列
    private byte[] intToByteArray(int intNum){
		// Little-endian order, low byte first, the same order byteArrayToInt reads.
		return new byte[] { (byte) intNum, (byte) (intNum >> 8), (byte) (intNum >> 16), (byte) (intNum >> 24) };
	}
    //轉換 short 
    private short byteArrayToShort(byte[] byteArray, int offset) {
        // The masks stop sign extension, so a byte 0xFF adds 255 instead of -1. Example: {0x2C,
        // 0x01} gives 300.
        return (short) ((byteArray[offset + 1] << 8) & 0xff00 | byteArray[offset] & 0xff);
    }

    private int byteArrayToInt(byte[] byteArray, int offset){
		// Combines four little-endian bytes, masking each to its own byte position. Example: {6,
		// 0, 0, 0} gives 6.
		return ((byteArray[offset + 3] << 24) & 0xff000000)
				| ((byteArray[offset + 2] << 16) & 0x00ff0000)
				| ((byteArray[offset + 1] << 8) & 0x0000ff00)
				| (byteArray[offset] & 0x000000ff);
	}

    //移除結尾的指定字元
    public static String TrimEnd(String text, char character) {
        // The character goes inside a regex character class, and the + removes every trailing
        // repeat. Example: "a,b,," becomes "a,b".
        return text.replaceAll("[" + character + "]+$", "");
	}

    public static void DEBUG(String str) {
        // Prints to standard output, so all debug and protocol tracing goes to the console.
        System.out.println(str);
	}
}
