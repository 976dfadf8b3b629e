package com.Prilavik;

import org.junit.Test;

import static org.junit.Assert.*;

// The rules the room's judgement rests on, beside the games played in GameServerTest.
public class RoomGSTJudgementTest {

    @Test
    public void captureOfTheLastBlueWinsAndOfTheLastRedLoses() {
        RoomGSTJudgement judgement = new RoomGSTJudgement("0,0,0,200");
        int[][] board = new int[6][6];
        board[5][1] = 2;
        board[0][1] = 4; // the second player keeps one red ghost only
        // With one ghost of a colour left, capturing names what ran out. With two left, as below,
        // the result is empty.
        assertEquals("NoBlueGhost,2", judgement.captureChess("P1", new int[]{30, 0, 1, 2, 1, 0}, board, 0));

        board[0][1] = 5; // the second player keeps one blue ghost only
        assertEquals("NoRedGhost,1", judgement.captureChess("P1", new int[]{30, 0, 1, 2, 0, 1}, board, 0));

        board[0][2] = 4;
        assertEquals("", judgement.captureChess("P1", new int[]{30, 0, 1, 3, 1, 1}, board, 0));
    }

    @Test
    public void checkTimeOutCountsGroupPliesThenUsesPlySeconds() {
        // 14000 ms passes and 15001 ms times out, so the limit sits between them for "10,5,3,200".
        RoomGSTJudgement judgement = new RoomGSTJudgement("10,5,3,200");
        Object[] inTime = judgement.checkTimeOut(4000, 1, 0);
        assertArrayEquals(new Object[]{"", 4000L, 2}, inTime);
        Object[] groupDone = judgement.checkTimeOut(4000, 2, 0);
        assertArrayEquals(new Object[]{"", 10000L, 0}, groupDone);
        Object[] plySeconds = judgement.checkTimeOut(14000, 0, 1);
        assertArrayEquals(new Object[]{"", 10000L, 0}, plySeconds);
        assertEquals("TimeOut,2", judgement.checkTimeOut(15001, 0, 1)[0]);
    }
}
