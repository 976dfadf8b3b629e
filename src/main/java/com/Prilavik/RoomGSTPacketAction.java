/*
 * Holds shared constants. Short codes 22 through 33 identify packet actions for a game room. Three
 * string keys name the match-order and match-result messages.
 */
package com.Prilavik;

public class RoomGSTPacketAction 
{
	static short InitialSetting=22;//初始化紅橙鬼
	static short SetRed=23;//設定紅橙鬼位置
	static short InitialBoard =24;//獲得盤面
	static short GameStart=25;
	static short Move=26;
	static short GameResult=27;
	static short GetBoardEndingRecord=28;
	static short GameFinish=29;
	static short Resign=30;
	static short DrawOffer=31;
	static short Abort=32;
	static short Undo=33;
	static String MatchOrder="MatchOrder";
	static String MatchResult="MatchResult";
	static String FillUpMatchResult="FillUpMatchResult";
}
