package com.Prilavik;

/**
 * Judges moves, captures, escapes, ply limit and time for the ghost game. Results are "Name,n",
 * where n is a player number.
 */
public class RoomGSTJudgement {

    /**
     * The array index is the piece id: 0 empty, 1-2 are P1 pieces, 3 is 'X', 4-5 are P2 pieces.
     * chessIdLevel[id] lists the ids that piece may capture.
     */
    final static char[] chessName = {'-', 'R', 'B', 'X', 'r', 'b'};
    final static int[] chessId = {0, 1, 2, 3, 4, 5};
    final static char[][] chessNameLevel = {{}, {'r', 'b'}, {'r', 'b'}, {}, {'R', 'B'}, {'R', 'B'}}; //每種棋子可吃的對方棋子
    final static int[][] chessIdLevel = {{}, {4, 5}, {4, 5}, {}, {1, 2}, {1, 2}}; //每種棋子可吃的對方棋子

    final static String MoveChess = "MoveChess";
    final static String CaptureChess = "CaptureChess";
    final static String ChessEscape = "ChessEscape";
    final static String IllegalAction = "IllegalAction";
    final static String NoBlueGhost = "NoBlueGhost";
    final static String NoRedGhost = "NoRedGhost";
    final static String GamePlyLimitDraw = "GamePlyLimitDraw";
    final static String TimeOut = "TimeOut";
    final static String SocketBroken = "SocketBroken";
    final static String Resign = "Resign";
    final static String DrawOffer = "DrawOffer";
    final static String Abort = "Abort";


    private final int setSecond;
    private final int plySecondLimit;
    private final int groupPly;
    private final int maxGamePlyCount;

    RoomGSTJudgement(String gameData) {
        String[] gameDataArray = gameData.split(",");
        // gameData must hold at least four integers: setSecond, plySecondLimit, groupPly and
        // maxGamePlyCount.
        this.setSecond = Integer.parseInt(gameDataArray[0]);//給整個的對戰時間
        this.plySecondLimit = Integer.parseInt(gameDataArray[1]);//讀秒
        this.groupPly = Integer.parseInt(gameDataArray[2]);
        this.maxGamePlyCount = Integer.parseInt(gameDataArray[3]);//最大回合數(超過就判和)
    }

    /**
     * @param gamePlyCount the number of plies played so far
     * @param whoseTurn the variable store the whoseTurn information
     * @return the judge result after moving a chess, empty if the game goes on
     */
    String moveChess(int gamePlyCount, int whoseTurn) {
        String tempJudgeResult = "";
        // Draw once the count reaches the limit, not only when it passes it. With whoseTurn 0, the
        // result is "GamePlyLimitDraw,1".
        if (gamePlyCount >= maxGamePlyCount) {
            tempJudgeResult = String.format("%s,%d", GamePlyLimitDraw, whoseTurn + 1);
        }
        return tempJudgeResult;
    }

    /**
     * Judges the result after a capture
     * @param player:the player who made the capture
     * @param remainAllChessCount:the remaining count of each kind of ghost
     * @param chessBoard:the chessBoard which the judge system can scan
     * @param whoseTurn:determine if it is the Player2 turn
     */
    String captureChess(String player, int[] remainAllChessCount, int[][] chessBoard, int whoseTurn) {
        String tempJudgeResult = "";
        // Blue is checked first, so NoBlueGhost wins when both counts are zero. With whoseTurn 0,
        // NoBlueGhost names 2 and NoRedGhost names 1.
        if (isNoBlueGhost(remainAllChessCount, chessBoard, player)) {
            tempJudgeResult = String.format("%s,%d", NoBlueGhost, 2 - whoseTurn);
        } else if (isNoRedGhost(remainAllChessCount, chessBoard, player)) {
            tempJudgeResult = String.format("%s,%d", NoRedGhost, whoseTurn + 1);
        }
        return tempJudgeResult;
    }

    /**
     * check if there is ChessEscape
     * @param escapeChess:the escaping chess, 0 if there is none
     * @param whoseTurn:determine if it is the Player2 turn
     * @return the final result of chess escape
     */
    String chessEscape(int escapeChess, int whoseTurn) {
        // With no escaping piece, the result is a bare "IllegalAction" with no player number.
        String tempJudgeResult = "IllegalAction";
        if (escapeChess != 0) {
            tempJudgeResult = String.format("%s,%d", ChessEscape, 2 - whoseTurn);
        }
        return tempJudgeResult;
    }

    /**
     * @param usedMilliSecond the time the player has used
     * @param groupPlyCount the number of plies played within the current group
     * @param whoseTurn the variable store the whoseTurn information
     * @return the TimeOut result (empty if none), the updated usedMilliSecond and the updated groupPlyCount
     */
    Object[] checkTimeOut(long usedMilliSecond, int groupPlyCount, int whoseTurn) {
        String tempJudgeResult = "";

        // The slots are [0] String, [1] Long and [2] Integer. Callers must cast them that way.
        Object[] objects = new Object[3];
        objects[0] = tempJudgeResult;
        objects[1] = usedMilliSecond;
        objects[2] = groupPlyCount;

        // All three limits at zero turns timing off; the inputs come back unchanged.
        if (this.setSecond == 0 && this.plySecondLimit == 0 && this.groupPly == 0) {
            return objects;//不做檢查
        }

        // Example with setSecond 600 and plySecondLimit 30. At 610000 ms the overrun is 10000,
        // within the limit, so used resets to 600000. At 640000 ms it is TimeOut.
        long diffTime = usedMilliSecond - this.setSecond * 1000;
        if (diffTime > 0 && diffTime <= this.plySecondLimit * 1000) {//繼續用plySecondLimit
            usedMilliSecond = this.setSecond * 1000;
        } else if (diffTime > this.plySecondLimit * 1000) {//超時
            tempJudgeResult = String.format("%s,%d", TimeOut, whoseTurn + 1);
            usedMilliSecond = this.setSecond * 1000;
            groupPlyCount = 0;
        } else if (diffTime <= 0 && this.groupPly > 0) {//計算groupPly
            groupPlyCount += 1;
            if(groupPlyCount >= this.groupPly) {
                usedMilliSecond = this.setSecond * 1000;
                groupPlyCount = 0;
            }
        }
        objects[0] = tempJudgeResult;
        objects[1] = usedMilliSecond;
        objects[2] = groupPlyCount;
        return objects;
    }

    /**
     * @param x the x coordinates of the source and the destination
     * @param y the y coordinates of the source and the destination
     * @param chessBoard:the data information of the chessBoard
     * @param player:"P1" or "P2"
     */
    String getActionName(int[] x, int[] y, int[][] chessBoard, String player) {
        String actionName = IllegalAction;

        // The board is indexed [y][x]. Only 6 is screened on the source coordinates.
        if(x[0] == 6 || y[0] == 6) {
            return actionName;
        }
        int oldChessId = chessBoard[y[0]][x[0]];
        //只能動自己的棋子
        if ((player.equals("P1") && (oldChessId >= 1 && oldChessId <= 2)) ||
                (player.equals("P2") && (oldChessId >= 4 && oldChessId <= 5))) {

            //脫逃
            if (x[1] == 8 && y[1] == 8) {
                actionName = ChessEscape;
                return actionName;
            }

            if (x[1] > 5 || x[1] < 0 || y[1] > 5 || y[1] < 0) {
                return actionName;
            }

            int[] twoChessId = {oldChessId, chessBoard[y[1]][x[1]]};

            int xDisplacement = (x[0] < x[1]) ? x[1] - x[0] : x[0] - x[1];
            int yDisplacement = (y[0] < y[1]) ? y[1] - y[0] : y[0] - y[1];

            // A capture needs the target id in the mover's chessIdLevel row. Targets that are own
            // pieces or 'X' stay IllegalAction.
            if (twoChessId[1] != 0) {//搶子
                for (int i = 0; i < chessIdLevel[twoChessId[0]].length; i++) {
                    if (twoChessId[1] == chessIdLevel[twoChessId[0]][i] &&
                            xDisplacement + yDisplacement == 1) {
                        actionName = CaptureChess;
                        return actionName;
                    }
                }
            } else {//走動
                // The Manhattan distance must be 1: diagonals and staying in place are illegal.
                if (xDisplacement + yDisplacement == 1) {
                    actionName = MoveChess;
                }
            }
        }
        return actionName;
    }

    int getSetSecond() {
        return setSecond;
    }

    int getPlySecondLimit() {
        return plySecondLimit;
    }

    int getGroupPly() {
        return groupPly;
    }

    int getMaxGamePlyCount() {
        return maxGamePlyCount;
    }


    /**
     * 算某一方藍鬼的數量(藍鬼歸零)
     * @param remainAllChessCount the remaining count of each kind of ghost
     * @param chessBoard the chessBoard
     * @param player "P1" or "P2", whose opponent is checked
     * @return If the Blue ghost count of some side is empty
     */
    private boolean isNoBlueGhost(int[] remainAllChessCount, int[][] chessBoard, String player) {
        int chessCount = 0;
        String nextPlayer = (player.equals("P1")) ? "P2" : "P1";
        //藍鬼
        int oppBlueGhostId = (nextPlayer.equals("P1")) ? 2 : 5;
        for (int i = 0; i < chessBoard.length; i++) {
            for (int j = 0; j < chessBoard[i].length; j++) {
                if (chessBoard[i][j] == oppBlueGhostId) {
                    chessCount++;
                }
            }
        }
        // remainAllChessCount is indexed by piece id. If it is too short to reach the ghost id,
        // only the board count is used.
        for (int i = 0; i < remainAllChessCount.length; i++) {
            if (i == oppBlueGhostId) {
                chessCount += remainAllChessCount[i];
            }
        }
        if (chessCount == 0) {
            return true;
        }
        return false;
    }

    /**
     * 算某一方紅鬼的數量(紅鬼歸零)
     * @param remainAllChessCount the remaining count of each kind of ghost
     * @param chessBoard the chessBoard
     * @param player "P1" or "P2", whose opponent is checked
     * @return If the Red ghost count of some side is empty
     */
    private boolean isNoRedGhost(int[] remainAllChessCount, int[][] chessBoard, String player) {
        int chessCount = 0;
        String nextPlayer = (player.equals("P1")) ? "P2" : "P1";
        //紅鬼
        int oppRedGhostId = (nextPlayer.equals("P1")) ? 1 : 4;
        for (int i = 0; i < chessBoard.length; i++) {
            for (int j = 0; j < chessBoard[i].length; j++) {
                if (chessBoard[i][j] == oppRedGhostId) {
                    chessCount++;
                }
            }
        }
        for (int i = 0; i < remainAllChessCount.length; i++) {
            if (i == oppRedGhostId) {
                chessCount += remainAllChessCount[i];
            }
        }
        if (chessCount == 0) {
            return true;
        }
        return false;
    }

}
