/*
 * Keeps the state of one game table. That state is a 6x6 grid of piece codes, counts per piece
 * code, the square and color of sixteen numbered pieces, logs of steps, captures and times, and
 * clock and ply counters for each player. The constructor calls resetRoomGSTTable to set up a
 * game. The board and counts are then either loaded from strings by
 * setChessBoardAndRemainGhostCount or colored per player by setCustomRedGhost. moveChessOnBoard
 * keeps the grid, the counts and the piece squares in step. The insert methods log each step at an
 * index the caller passes. The getters hand out the internal arrays themselves, and the string
 * getters serialize state back to comma-separated text.
 */
package com.Prilavik;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class RoomGSTTable {
	
	/**
	 * Counts indexed by piece code 0 to 5. Index 0 counts empty squares and index 3 holds the
	 * total of codes 1, 2, 4 and 5, which start at 4 each, giving 16.
	 */
	private int[] remainAllChessCount;
	private int[] retainAllChessCount;
	/**
	 * Counts for codes 1, 2, 4 and 5 in that order. Code c maps to index c-1 when c is below 3,
	 * else to c-2, so code 4 maps to 2.
	 */
	private int[] remainGhostCount;
	
	/**
	 * Square of each numbered piece stored as y*6+x, so 25 is x=1, y=4. Indices 0-7 start on rows
	 * 4-5 and indices 8-15 start on rows 1 and 0.
	 */
	private int[] GhostCodeLocation;
	/**
	 * Color part of each piece's code: 2 by default, and 1 once picked in setCustomRedGhost.
	 */
	private int[] GhostCodeColor;
	
	private int[][] chessBoard;
	/**
	 * Copy of the board as loaded by setChessBoardAndRemainGhostCount; moves never write to it.
	 */
	private int[][] customChessBoard;
	
	private int escapeChess;

	private int stepCount = 0;//紀錄目前的棋步步數
	private String[] stepArray;//紀錄所有下過的棋步
	private String[] timeArray;//紀錄所有下棋的時間戳記
	private String[] eatArray;
	private String gameStarted;
	private String judgeResult;
	private String Score;//目前的分數計算 紅鬼:橙鬼
	private String gameStartTimeStamp;//遊戲開始時間
	private String boardEndingRecord;
	
	private String[] player = {"P1", "P2"};// players' name
	private long[] usedMilliSecond = new long[2];// time
	private int[] groupPlyCount = new int[2];// active ply of partners
	private int MaxPlyCount = 0;//賽局總 PlyCount
	private boolean isWaitingFirstPly = true;
	
	RoomGSTTable()
	{
		resetRoomGSTTable();
	}
	void resetRoomGSTTable()
	{
		remainAllChessCount = new int[]{0,4,4,16,4,4};
		retainAllChessCount = new int[]{0,0,0,0,0,0};
		remainGhostCount = new int[]{4,4,4,4};
	
		GhostCodeLocation = new int[]{25,26,27,28,31,32,33,34,10,9,8,7,4,3,2,1};
		GhostCodeColor = new int[]{2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2};
		
		/*紅鬼: 青鬼-> 1,  2
		 *        橙鬼-> 4,  5
		 *無色鬼 -> 3
		 */
		int[][] initBoard = {{0,3,3,3,3,0}, 
							 {0,3,3,3,3,0},
							 {0,0,0,0,0,0},
							 {0,0,0,0,0,0},
							 {0,3,3,3,3,0},
							 {0,3,3,3,3,0}};
		// A separate literal, so customChessBoard shares no rows with chessBoard; if they shared
		// rows, moves would rewrite the loaded copy.
		int[][] initCustomBoard = {{0,3,3,3,3,0}, 
								   {0,3,3,3,3,0},
								   {0,0,0,0,0,0},
								   {0,0,0,0,0,0},
								   {0,3,3,3,3,0},
								   {0,3,3,3,3,0}};
		chessBoard = initBoard;
		customChessBoard = initCustomBoard;
		escapeChess = 0;
		stepCount = 0;
		// The step, time and eat logs start with 1000 slots and double on demand in the insert
		// methods.
		stepArray = new String[1000];
		timeArray = new String[1000];
		eatArray = new String[1000];
		gameStarted = "0";
		judgeResult = "";
		Score= "0,0";
		gameStartTimeStamp = "0";
		boardEndingRecord = "";
		
		player = new String[]{"P1", "P2"};
		usedMilliSecond = new long[2];
		groupPlyCount = new int[2];
		MaxPlyCount = 0;
		isWaitingFirstPly = true;
		
	}
	/**
	 * Parses 36 comma-separated codes in row-major order and up to four counts for codes 1, 2, 4
	 * and 5. Returns false when there are too few board values or too many counts. Non-numeric
	 * text throws NumberFormatException.
	 */
	boolean setChessBoardAndRemainGhostCount(String strChessBoard, String strremainGhostCount)
	{
		String[] chessBoardArray = strChessBoard.split(",");
		String[] remainGhostCountStr = strremainGhostCount.split(",");
		if (chessBoardArray.length < chessBoard.length * 6 || remainGhostCountStr.length > remainGhostCount.length)
		{
			return false;
		}
		// Counts are written before the board and before the check below, so a false return can
		// still leave them changed. When fewer than four counts are sent, the remaining entries
		// keep their earlier values.
		for (int i = 0; i < remainGhostCountStr.length; i++ )
		{
			remainGhostCount[i] = Integer.parseInt(remainGhostCountStr[i]);
		}
		for(int i=0;i<chessBoard.length;i++)
		{
			for(int j=0;j<chessBoard[i].length;j++)
			{
				int chessId = Integer.parseInt(chessBoardArray[i*6+j]);
				customChessBoard[i][j] = chessId;//遊戲前根據傳來的紅鬼位置請設置,pieceId.
				chessBoard[i][j] = chessId;//遊戲前根據傳來的紅鬼位置請設置,pieceId.
				if (chessId == 0)
				{
					// Adds to the existing empty-square count rather than starting from zero.
					remainAllChessCount[0]++;
				}
			}
		}
		int ghostSum = 0;
		int shiftCount = 0;
		// Skips indices 0 and 3 and shifts, so indices 1, 2, 4 and 5 read counts 0 to 3. For
		// example, counts "4,3,4,2" give index 3 a total of 13.
		for (int i = 0; i < remainAllChessCount.length; i++)
		{
			if (i == 0 || i == 3)
			{
				shiftCount++;
			}
			else
			{
				remainAllChessCount[i] = remainGhostCount[i - shiftCount];
				// retainAllChessCount is all zeros after a reset, so this check rejects negative
				// counts.
				if (remainAllChessCount[i] < retainAllChessCount[i])
				{
					return false;
				}
				ghostSum += remainAllChessCount[i];
			}
		}
		remainAllChessCount[3] = ghostSum;
		return true;
	}
	
	/****************************SETFUNCTION****************************/
	
	void setgameStarted(String gameStarted)
	{
		this.gameStarted = gameStarted;
	}
	
	/**
	 * Keeps the first result. Once it is non-empty, later calls are ignored until reset.
	 */
	void setJudgeResult(String judgeResult)
	{
		if (this.judgeResult.equals(""))
		{
			this.judgeResult = judgeResult;
		}
	}
	
	void setGameStartTimeStamp(String gameStartTimeStamp)
	{
		this.gameStartTimeStamp = gameStartTimeStamp;
	}
	
	void setBoardEndingRecord(String boardEndingRecord)
	{
		this.boardEndingRecord = boardEndingRecord;
	}
	
	void setUsedMilliSecond(int whoseTurn, long usedMilliSecond)
	{
		this.usedMilliSecond[whoseTurn] = usedMilliSecond;
	}
	
	void setGroupPlyCount(int whoseTurn, int groupPlyCount)
	{
		this.groupPlyCount[whoseTurn] = groupPlyCount;
	}
	
	void setMaxPlyCount(int MaxPlyCount)
	{
		this.MaxPlyCount = MaxPlyCount;
	}
	
	void setIsWaitingFirstPly(boolean isWaitingFirstPly)
	{
		this.isWaitingFirstPly = isWaitingFirstPly;
	}
	
	void setScore(String Score)
	{
		this.Score = Score;
	}
	
	/****************************ACTIONFUNCTION****************************/
	
	void increaseStepCount()
	{
		stepCount++;
	}
	
	void increaseMaxPlyCount()
	{
		MaxPlyCount++;
	}
	void increaseGroupPlyCount(int whoseTurn)
	{
		groupPlyCount[whoseTurn]++;
	}
	
	/**
	 * Grows only when the index equals the current length, so an index past the end throws
	 * ArrayIndexOutOfBoundsException. Entries must therefore arrive in index order.
	 */
	void insertStepArray(String nextstep, int stepCount)
	{
		if(stepCount == stepArray.length)
		{
			stepArray = Arrays.copyOf(stepArray, stepArray.length*2);
		}
		stepArray[stepCount] = nextstep;
	}
	/**
	 * Same growth rule as insertStepArray.
	 */
	void insertEatArray(String eatColor, int stepCount)
	{
		if(stepCount == eatArray.length)
		{
			eatArray = Arrays.copyOf(eatArray, eatArray.length*2);
		}
		eatArray[stepCount] = eatColor;
	}
	void insertTimeArray(String timeStamp, int stepCount)
	{
		if(stepCount == timeArray.length)
		{
			timeArray = Arrays.copyOf(timeArray, timeArray.length*2);
		}
		timeArray[stepCount] = timeStamp;
	}
	
	/**
	 * Adds timeStamp minus preTimeStamp, both parsed as longs, to the player's total. For example,
	 * "1000" then "1500" adds 500.
	 */
	void updateUsedMilliSecond(int whoseTurn, String preTimeStamp, String timeStamp) 
	{ 
		usedMilliSecond[whoseTurn] += 
				(Long.parseLong(timeStamp) - Long.parseLong(preTimeStamp)); 
	}
	
	
	/**
	 * XOR-folds both names and the current time into one int. Swapping the two names gives the
	 * same key, because XOR is commutative.
	 */
	int getnRandHashKey(String player1Name, String player2Name)
	{
		int retHashCode = 0 ;//用來暫存每次計算時
		int hashSocket = 0;
		int hashTime = 0;
		for(int i=0;i<player1Name.length();i++)
		{
			// The shift (5 - i%6)*6 cycles through 30, 24, ..., 0 for every six characters. Bits
			// shifted past 32 are lost.
			retHashCode = retHashCode ^ (player1Name.charAt(i)<<(5-i%6)*6);	
		}
		hashSocket = hashSocket ^ retHashCode;
		retHashCode=0;
		for(int i=0;i<player2Name.length();i++)
		{
			retHashCode = retHashCode ^ (player2Name.charAt(i)<<(5-i%6)*6);	
		}
		hashSocket = hashSocket ^ retHashCode;
		Calendar calendar = Calendar.getInstance(); 
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy"); //用來取得年份
		// Joins the year with Calendar's zero-based month, date, 12-hour HOUR, minute, second and
		// millisecond, with no separators. The key therefore changes from one millisecond to the
		// next.
		String strTime = sdf.format(new Date())+calendar.get(Calendar.MONTH)+calendar.get(Calendar.DATE)+calendar.get(Calendar.HOUR)+calendar.get(Calendar.MINUTE)+calendar.get(Calendar.SECOND)+calendar.get(Calendar.MILLISECOND);
		retHashCode=0;
		for(int i=0;i<strTime.length();i++)
		{
			retHashCode = retHashCode ^ (strTime.charAt(i)<<(5-i%6)*6);	
		}
		hashTime = retHashCode;
		int nRandHashKey = hashSocket ^ hashTime;
		return nRandHashKey;
	}
	
	
	/**
	 * Moves the piece at (x[0], y[0]) to (x[1], y[1]) and records the destination for pieceIndex.
	 * A non-empty destination counts as a capture.
	 */
	void moveChessOnBoard(int[] x, int[] y, int pieceIndex)
	{
		// For example, x[1]=1 and y[1]=3 give 19.
		int dstLoc = y[1] * 6 + x[1];
		
		int[] twoChessId = {chessBoard[y[0]][x[0]], chessBoard[y[1]][x[1]]};

		// The capture is handled before the mover's square is written below. In the other order,
		// the loop would also mark the moving piece with 36.
		if(twoChessId[1]!=0)
		{
			remainAllChessCount[0]++;
			remainAllChessCount[twoChessId[1]]--; 
			remainGhostCount[(twoChessId[1]<3)?(twoChessId[1]-1):(twoChessId[1]-2)]--;
			// location 36 marks a captured piece
			for(int i=0; i<16; i++)
			{
				if(GhostCodeLocation[i]==dstLoc)
					GhostCodeLocation[i]=36;
			}
		}
		
		chessBoard[y[0]][x[0]] = 0;
		
		chessBoard[y[1]][x[1]] = twoChessId[0];
		
		GhostCodeLocation[pieceIndex] = dstLoc;
	}
	
	/**
	 * Records the piece code at (x, y) and counts one more empty square, but leaves the grid and
	 * the piece squares unchanged.
	 */
	void chessEscapeOnBoard(int x, int y)
	{
		int escapeChessId = chessBoard[y][x];
		escapeChess = escapeChessId;
	
		// one more empty square
		remainAllChessCount[0]++;
	}
	
	/**
	 * Adds timeDiff to each logged stamp from index 0 through stepCount inclusive. Each of those
	 * entries must hold a numeric string.
	 */
	void shiftTimeList(long timeDiff) { 
		for (int i = 0; i <= stepCount; ++i) { 
			long newTimeStamp = Long.parseLong(timeArray[i]) + timeDiff; 
			timeArray[i] = String.valueOf(newTimeStamp); 
		} 
	}
	
	void showChessBoard()
	{
		for(int i=0;i<chessBoard.length;i++)
		{
			String rowOfChessBoard = "";
			for(int j=0;j<chessBoard[i].length;j++)
			{
				// Each cell's code is used as an index into RoomGSTJudgement.chessName.
				rowOfChessBoard+=( RoomGSTJudgement.chessName[chessBoard[i][j]] + (",   ") );
			}
			RoomGST.DEBUG(rowOfChessBoard);
		}
	}
	
	/**
	 * Sets four of a player's eight pieces to color 1, chosen by letters A-H (A is 0), then
	 * redraws those eight squares. Player 1 uses pieces 8-15 and adds 3, so codes become 4 or 5
	 * instead of 1 or 2. Any other player value acts like player 0.
	 */
	Boolean setCustomRedGhost(String redGhost, int player)
	{
		if (redGhost.length() != 4)
		{
			return false;
		}
		else
		{
			int colorOffset = 0;
			int indexOffset = 0;
			if (player == 1)
			{
				indexOffset = 8;
				colorOffset = 3;
			}
			for (int i = 0; i < 4; i++ )
			{
				int index = redGhost.charAt(i) - 65;//A-65, B-66,...
				// Letters accepted before a rejected one keep color 1. Repeated letters mark fewer
				// than four pieces.
				if (index < 0 || index > 7)
				{
					return false;
				}
				else
				{
					GhostCodeColor[index + indexOffset] = 1;
				}
			}
			for (int i = 0; i < 8; i++ )
			{
				int index = i + indexOffset;
				// For example, piece 8 at square 10 is x=4, y=1, and is drawn as 1+3=4 when player
				// 1 picks it.
				int x = GhostCodeLocation[index] % 6;
				int y = GhostCodeLocation[index] / 6;
				chessBoard[y][x] = GhostCodeColor[index] + colorOffset;
			}
		}
		return true;
	}
	/**
	 * Writes the 36 codes row by row in the order the loader reads them, then hands the string,
	 * with its trailing comma, to RoomGST.TrimEnd.
	 */
	String getStrChessBoard()
	{
		String strChessBoard ="";
		for(int i=0;i<chessBoard.length;i++)
		{
			for(int j=0;j<chessBoard[i].length;j++)
			{
				strChessBoard += (chessBoard[i][j] + ",");
			}
		}
		return RoomGST.TrimEnd(strChessBoard, ',');
	}
	/**
	 * Emits codes 1, 2, 4 and 5 only, matching the count string the loader accepts.
	 */
	String getStrremainAllChessCount()
	{
		String strremainAllChessCount ="";
		for(int i=0;i<remainAllChessCount.length;i++)
		{
			if (i != 0 && i != 3)
			{
				strremainAllChessCount += (String.valueOf(remainAllChessCount[i]) + ",");
			}
			
		}
		return RoomGST.TrimEnd(strremainAllChessCount, ',');
	}
	
	
	/****************************GETFUNCTION****************************/
	
	int[][] getChessBoard()
	{
		// Returns the live grid, so a caller's writes change the table.
		return chessBoard;
	}
	
	int getAllremainAllChessCount()
	{
		return remainAllChessCount[3];
	}
	
	int[] getremainAllChessCount()
	{
		return remainAllChessCount;
	}
	
	int[] getremainGhostCount()
	{
		return remainGhostCount;
	}
	
	int getStepCount()
	{
		return stepCount;
	}
	
	String getgameStarted()
	{
		return gameStarted;
	}
	
	String getJudgeResult()
	{
		return judgeResult;
	}
	
	String[] getStepArray()
	{
		return stepArray;
	}
	
	/**
	 * Joins steps 1 through stepCount with spaces. Index 1 is appended even when stepCount is 0.
	 */
	String getStepList()
	{
		String stepList = "";
		stepList += stepArray[1];
		for(int i=2;i<=stepCount;i++)
		{
			stepList += (" " + stepArray[i]);
		}
		return stepList;
	}
	
	/**
	 * Commas inside each step become spaces, so commas can separate steps 1 through movelength.
	 */
	String getStepList(int movelength)
	{
		String stepList = "";
		stepList += stepArray[1].replace(',', ' ');
		for(int i=2;i<=movelength;i++)
		{
			stepList += ("," + stepArray[i].replace(',', ' '));
		}
		return stepList;
	}
	
	String[] getTimeArray()
	{
		return timeArray;
	}
	
	/**
	 * Starts at index 0, unlike the step and eat lists, and runs through stepCount.
	 */
	String getTimeList()
	{
		String timeList = "";
		timeList += timeArray[0];
		for(int i=1;i<=stepCount;i++)
		{
			timeList += ("," + timeArray[i]);
		}
		return timeList;
	}
	
	String getTimeList(int timelength)
	{
		String timeList = "";
		timeList += timeArray[0];
		for(int i=1;i<=timelength;i++)
		{
			timeList += ("," + timeArray[i]);
		}
		return timeList;
	}
	
	String getTimeStamp(int stepCount)
	{
		return timeArray[stepCount];
	}
	/**
	 * Comma-joins the eat entries 1 through stepCount.
	 */
	String getEatList()
	{
		String eatList = "";
		eatList += eatArray[1];
		for(int i=2;i<=stepCount;i++)
		{
			eatList += ("," + eatArray[i]);
		}
		return eatList;
	}
	String	getBoardEndingRecord()
	{
		return boardEndingRecord;
	}
	
	String getGameStartTimeStamp()
	{
		return gameStartTimeStamp;
	}
	
	String getplayer(int whoseTurn) 
	{
		return player[whoseTurn]; 
	}
	
	long getUsedMilliSecond(int whoseTurn) 
	{ 
		return usedMilliSecond[whoseTurn];
	}
	
	int getGroupPlyCount(int whoseTurn)
	{ 
		return groupPlyCount[whoseTurn];
	}
	
	int getMaxPlyCount() 
	{ 
		return MaxPlyCount; 
	}
	
	boolean getIsWaitingFirstPly() 
	{ 
		return isWaitingFirstPly; 
	}
	
	String getScore()
	{
		return Score;
	}
	/**
	 * Reads the loaded copy, with x as the column and y as the row.
	 */
	int getCustoBoardChessId(int x, int y)
	{
		return customChessBoard[y][x];
	}
	int getEscapeChess()
	{
		return escapeChess;
	}
	int[] getGhostCodeLocation()
	{
		return GhostCodeLocation;
	}
	int getChostLocation(int indexOfCode)
	{
		return GhostCodeLocation[indexOfCode];
	}
	/**
	 * Stores the given array itself, so later writes through either reference are shared.
	 */
	void setGhostCodeLocation(int[] ghostCodeLoc)
	{
		GhostCodeLocation = ghostCodeLoc;
	}
	int[] getGhostCodeColor()
	{
		return GhostCodeColor;
	}
	void setGhostCodeColor(int[] ghostCodeColor)
	{
		GhostCodeColor = ghostCodeColor;
	}
}
