/*
 * Declares the board-setup contract shared by the default and mid-board modes: one parse entry
 * taking a board name plus a comma separated record, a two-argument variant, and getters returning
 * the parsed pieces as strings. Subclasses fill the protected fields declared here.
 */
package com.Prilavik;

public abstract class RoomGSTMode {
    protected Object SyncRoot = new Object();
    protected String initialInformation;
    protected String initialChessBoard;
    protected String initialRemainGhostCount;
    protected String initialgameStarted;
    protected String initialStepCount;
    protected String initialStepList;
    protected String initialEatList;
    protected String initialTimeList;
    protected String boardName;
    /**
     * Filled only through setInitialInformationOfBoard in the shown subclasses; parsing does not
     * set it.
     */
    protected String initialInformationOfBoard;

    /**
     * setInitialInformation
     * @param initialInformation the board name followed by the comma separated board information
     * @return the result of setting the board
     */
    abstract String setInitialInformation(String initialInformation);

    /**
     * In both shown subclasses this variant only returns a mode error message.
     */
    abstract String setInitialInformation(String file, StringBuilder DEBUG);

    abstract void setInitialInformationOfBoard(String initialInformationOfBoard);

    abstract void setInitialChessBoard(String initialChessBoard);

    abstract String getInitialChessBoard();

    abstract String getinitialRemainGhostCount();

    abstract String getInitialgameStarted();

    abstract String getInitialStepCount();

    abstract String getInitialStepList();

    abstract String getInitialEatList();

    abstract String getInitialTimeList();

    abstract String getInitialInformationOfBoard();
    abstract String getBoardName();
}
