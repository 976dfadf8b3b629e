/*
 * Splits a board record, a board name followed by comma separated fields, into the board cells,
 * remaining ghost counts, started flag, move list, eat list and time list, and hands them out
 * through getters. Each list is preceded by its own length, so the position of every later field
 * depends on the counts read before it.
 */
package com.Prilavik;

public class RoomGSTDefaultBoard extends RoomGSTMode {


    RoomGSTDefaultBoard() {
        // Fields must start empty because setInitialInformation builds the board and list strings
        // by appending to their current values.
        this.initialInformation = "";
        this.initialChessBoard = "";
        this.initialRemainGhostCount = "";
        this.initialgameStarted = "";
        this.initialStepCount = "";
        this.initialStepList = "";
        this.initialEatList = "";
        this.initialTimeList = "";
        this.boardName = "";
        this.initialInformationOfBoard = "";
    }


    /**
     * Divides the initialInformation into its parts and adds them into the corresponding strings
     * @param initialInformation:the board name followed by the game record information
     * @return "Success", or a message telling that moveLength and timeLength do not match
     */
    @Override
    String setInitialInformation(String initialInformation) {
        String setBoardResult = "Success";
        RoomGST.DEBUG(initialInformation);
        // The first token is the board name and is stripped off, so index 0 of the array below is
        // the first board cell.
        boardName = initialInformation.split(",")[0];
        initialInformation = initialInformation.substring(initialInformation.indexOf(',') + 1);
        this.initialInformation = initialInformation;
        // Layout after the name: indexes 0 to 35 are the 36 cells, 36 to 39 the four ghost counts,
        // 40 the started flag, 41 the move count m, then m moves, then the eat count e at 42+m and
        // e entries, then the time count t at 43+m+e and t entries. With m=2, e=1, t=3 the moves
        // are at 42 and 43, the eat count at 44, the eat entry at 45, the time count at 46 and the
        // times at 47 to 49. A short record throws ArrayIndexOutOfBoundsException and a
        // non-numeric count NumberFormatException, neither caught here.
        String[] initialInformationArray = this.initialInformation.split(",");
        //Add the chessBoard with all the Chess into corresponding information
        for (int counter = 0; counter < 36; counter++) {
            initialChessBoard += initialInformationArray[counter] + ",";
        }
        this.initialChessBoard = RoomGST.TrimEnd(initialChessBoard, ',');
        //Add the initialRemainGhostCount into the string
        for (int counter = 36; counter < 40; counter++) {
            initialRemainGhostCount += initialInformationArray[counter] + ",";
        }
        this.initialRemainGhostCount = RoomGST.TrimEnd(initialRemainGhostCount, ',');
        //Set gameStarted
        initialgameStarted = initialInformationArray[40];
        //Check moveLength existing amount
        initialStepCount = initialInformationArray[41];
        int moveLength = Integer.parseInt(initialStepCount);
        //Add the moveList information
        for (int counter = 42; counter < 42 + moveLength; counter++) {
            initialStepList += initialInformationArray[counter] + ",";
        }
        this.initialStepList = RoomGST.TrimEnd(initialStepList, ',');
        //Check eatList information
        int eatLength = Integer.parseInt(initialInformationArray[42 + moveLength]);
        //Add eatList information
        for (int counter = 42 + moveLength + 1; counter < 42 + moveLength + 1 + eatLength; counter++) {
            initialEatList += initialInformationArray[counter] + ",";
        }
        this.initialEatList = RoomGST.TrimEnd(initialEatList, ',');
        //Check rivalTimeList information
        int timeLength = Integer.parseInt(initialInformationArray[43 + moveLength + eatLength]);
        //Add timeList information
        for (int counter = 43 + moveLength + eatLength + 1; counter < 43 + moveLength + eatLength + 1 + timeLength; counter++) {
            initialTimeList += initialInformationArray[counter] + ",";
        }
        this.initialTimeList = RoomGST.TrimEnd(initialTimeList, ',');

        /*
        When both are given, timeLength should be moveLength + 1
         */
        if (moveLength != 0 && timeLength != 0) {
            // Checked only when both lists are non-empty: two moves need three times. A mismatch
            // only changes the returned text; the fields parsed above stay set.
            if (moveLength + 1 != timeLength) {
                setBoardResult = "moveLength and timeLength does not match";
            }
        }
        return setBoardResult;
    }

    @Override
    void setInitialChessBoard(String initialChessBoard) {
        // Replaces the parsed board string without touching the other fields or
        // initialInformation.
        this.initialChessBoard = initialChessBoard;
    }

    @Override
    String setInitialInformation(String file, StringBuilder DEBUG) {
        DEBUG.append("");
        // The one-argument overload is the supported path for this mode; this one leaves DEBUG
        // unchanged and reports a mode error.
        return "Mode Error! Should use DefaultBoard";
    }

    @Override
    void setInitialInformationOfBoard(String initialInformationOfBoard) {
        this.initialInformationOfBoard = initialInformationOfBoard;
    }

    @Override
    String getInitialChessBoard()
    {
        return initialChessBoard;
    }
    @Override
    String getinitialRemainGhostCount()
    {
        return initialRemainGhostCount;
    }
    @Override
    String getInitialgameStarted()
    {
        return initialgameStarted;
    }
    @Override
    String getInitialStepCount()
    {
        return initialStepCount;
    }
    @Override
    String getInitialStepList()
    {
        return initialStepList;
    }
    @Override
    String getInitialEatList()
    {
        return initialEatList;
    }
    @Override
    String getInitialTimeList()
    {
        return initialTimeList;
    }
    @Override
    String getInitialInformationOfBoard() {
        return initialInformationOfBoard;
    }
    @Override
    String getBoardName()
    {
        return boardName;
    }
}
