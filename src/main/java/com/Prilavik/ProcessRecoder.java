/*
 * Collects timestamped lines describing a game in memory and, at the end, writes them to a text
 * file under a dated ProcessLog folder named after the players, the time, the result and the save
 * situation. Appends and resets go through the SyncRoot monitor, so several threads can add lines
 * to one recorder. A separate static method appends standalone error messages to per-second files,
 * serialized by one shared lock.
 */
package com.Prilavik;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class  ProcessRecoder {
    private Object SyncRoot;
    private String processLog = "";

    ProcessRecoder() {
        this.SyncRoot = new Object();
    }

    void addProcessLog(String message) {
        synchronized (this.SyncRoot) {
            // Each entry is a millisecond timestamp, a comma and two spaces, the message and a
            // newline, which is what saveProcessLog splits on when writing.
            processLog += new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date()) + ",  " +
                    message +"\n";
        }
    }

    void resetProcessRecoder() {
        synchronized (this.SyncRoot) {
            this.processLog = "";
        }
    }

    /**
     * store the record information
     * @param judgeResult final result
     * @param saveSituation store situation
     */
    void saveProcessLog(String judgeResult, String saveSituation, List<Player> listPlayer, String gameStartTimeStamp) {
        Date date = new Date();

        //All the records are located under ProcessLog / year / month / day, with a sub folder named by saveSituation when it is not Normal
        String folderName = "ProcessLog" + File.separator +
                new SimpleDateFormat("yyyy" + File.separator + "MM" + File.separator + "dd").format(date);
        // Any situation other than "Normal" adds a sub folder, giving
        // ProcessLog/yyyy/MM/dd/<saveSituation>.
        if (!saveSituation.equals("Normal")) {
            folderName+= File.separator+ saveSituation;
        }

        //All the records are using user1 VS user2(time)-judgeResult_saveSituation.txt as the file name
        String processLogFileName = "";
        for(Player player:listPlayer) {
            processLogFileName += String.format("%s VS ", player.getPlayerName());
        }
        // Cuts three of the four characters of the trailing " VS ", leaving one space: players A
        // and B give "A VS B VS ", then "A VS B ", then "A VS B (time)-result_situation.txt". With
        // an empty list this throws before the try below, so the exception reaches the caller.
        processLogFileName = processLogFileName.substring(0, processLogFileName.length() - 3);
        processLogFileName +=String.format("(%s)-%s_%s.txt",
                new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(date), judgeResult, saveSituation);

        File file = new File(folderName);
        try {
            File logRoot = new File("ProcessLog");
            File logFile = new File(folderName + File.separator+processLogFileName);
            // Names or situations containing separators or ".." that resolve outside ProcessLog
            // raise an IOException, which the catch below prints, so no file is written.
            if (!isInsideFolder(logRoot, file) || !isInsideFolder(logRoot, logFile)) {
                throw new IOException("Log file path is outside the ProcessLog folder: " + logFile.getPath());
            }
            if (!file.exists()) {
                file.mkdirs();
            }
            // Not in append mode: a file with the same name, such as a second save within one
            // second for the same players and result, is overwritten.
            OutputStream outputStream = new FileOutputStream(logFile);
            // K is the hour 0 to 11 and m the minute without padding, with the am/pm symbols set
            // below in lower case, so 13:05 prints as "1:5pm" followed by the month abbreviation,
            // day and year.
            SimpleDateFormat sdf = new SimpleDateFormat("K:ma MMM d, y", Locale.ENGLISH);
            DateFormatSymbols enDateFormatSymbols=new DateFormatSymbols(Locale.ENGLISH);
            enDateFormatSymbols.setAmPmStrings(new String[]{"am", "pm"});
            sdf.setDateFormatSymbols(enDateFormatSymbols);

            // gameStartTimeStamp must be epoch milliseconds in decimal; anything else throws
            // NumberFormatException, which is caught and printed below.
            String start_time = sdf.format(new Date(Long.parseLong(gameStartTimeStamp)));
            String rowOfProcessLog = String.format("%s\n", start_time);
            outputStream.write(rowOfProcessLog.getBytes(StandardCharsets.UTF_8));

            // An empty log splits into one empty string, so the file then holds the start time and
            // one blank line.
            for(String processLogItem:processLog.split("\n")) {
                rowOfProcessLog = String.format("%s\n", processLogItem);
                outputStream.write(rowOfProcessLog.getBytes(StandardCharsets.UTF_8));
            }

            outputStream.flush();
            outputStream.close();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    private static boolean isInsideFolder(File baseFolder, File target) throws IOException {
        // Adding the separator keeps a sibling such as ProcessLogOld from matching the prefix and
        // makes the base folder itself not count as inside.
        String basePath = baseFolder.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }

    private static Lock saveToErrorLogSyncRoot = new ReentrantLock();
    static void saveToErrorLog(String message) {
        try {
            saveToErrorLogSyncRoot.lock();
            String timeString = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());

            // The leading separator makes this a path at the file system root, not under the
            // working directory that ProcessLog is resolved against.
            String folderName = File.separator + "RoomMJErrorLog";
            String fileName = timeString + "_" + "RoomMJErrorLog" + ".txt";

            File file = new File(folderName);
            if (!file.exists()) {
                file.mkdirs();
            }
            try {
                // Append mode plus a per-second file name means messages logged within the same
                // second share one file.
                OutputStream outputStream = new FileOutputStream(folderName + File.separator + fileName, true);
                String rowOfErrorLog = String.format("%s, %s\n", timeString, message);
                outputStream.write(rowOfErrorLog.getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
                outputStream.close();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        finally {
            saveToErrorLogSyncRoot.unlock();
        }
    }
}
