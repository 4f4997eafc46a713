/*
 * Loads SRT and ASS subtitles from local files or HTTP URLs into two shared static lists, finds
 * the cue that covers a playback time, and shifts cue timings either in memory or by rewriting a
 * subtitle file on disk. The loaders choose a parser from the text after the last dot of the path
 * or URL. Both parsers wrap the stream, detect its charset (a UTF-8 byte order mark, else GBK) and
 * build SubtitleLine objects whose start and end are in milliseconds. Lookups move the static
 * currentIndex cursor, which both lists share and which each load of an srt or ass source resets
 * to 0. File shifting writes a "new_" copy next to the source, deletes the source, then renames
 * the copy to the old name.
 */
package app.player;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.Character.UnicodeBlock;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class SubtitleUtils {
    // 时间匹配格式
    public static final String srtTimeLinePattern = "\\d\\d:\\d\\d:\\d\\d,\\d\\d\\d --> \\d\\d:\\d\\d:\\d\\d,\\d\\d\\d";
    /**
     * Accepts SRT time lines whose fractions have two digits instead of three, e.g. 00:01:02,50
     * --> 00:01:04,75; parseSrt takes both forms, but shiftSrtFile rewrites only the three-digit
     * form.
     */
    public static final String srtShortTimeLinePattern = "\\d\\d:\\d\\d:\\d\\d,\\d\\d --> \\d\\d:\\d\\d:\\d\\d,\\d\\d";
    /**
     * ASS times have a one-digit hour and centiseconds, e.g. 0:01:02.50; the unescaped dot here
     * matches any character, not just a period.
     */
    public static final String assTimePattern = "\\d:\\d\\d:\\d\\d.\\d\\d";

    // 毫秒单位
    public static final int millisPerSecond = 1000;
    public static final int millisPerMinute = millisPerSecond * 60;
    /**
     * 60 * 60 * 1000 = 3,600,000 milliseconds per hour, used by parseSrtTime.
     */
    public static final int millisPerHour = millisPerMinute * 60;

    // 当前字幕行索引
    public static int currentIndex = 0;

    // 第一，第二字幕
    public static List<SubtitleLine> primaryLines = new ArrayList<>();
    /**
     * The loaders replace each list by assignment rather than filling it, so a reference to an old
     * list taken elsewhere keeps the old cues.
     */
    public static List<SubtitleLine> secondaryLines = new ArrayList<>();

    /**
     * Both downloads run one after the other on the calling thread with blocking network reads,
     * and each track that yields cues posts the same message code.
     */
    public static void loadFromUrls(String url1, String url2, Handler handler, int what) {
        loadPrimaryFromUrl(url1, handler, what);
        loadSecondaryFromUrl(url2, handler, what);
    }

    /**
     * A null or missing file, or an extension other than srt or ass in any case, leaves
     * primaryLines untouched; any exception is printed and swallowed. The FileInputStream is not
     * closed here.
     */
    public static void loadPrimary(File subFile) {
        try {
            if (subFile != null && subFile.exists()) {
                // With no dot, lastIndexOf gives -1 and the whole path is compared, so such a file
                // is ignored. For "/subs/a.SRT" the type is "SRT", which matches
                // case-insensitively.
                String type = subFile.getPath().substring(subFile.getPath().lastIndexOf(".") + 1);
                if ("srt".equalsIgnoreCase(type)) {
                    primaryLines = parseSrt(new FileInputStream(subFile));
                    currentIndex = 0;
                } else if ("ass".equalsIgnoreCase(type)) {
                    primaryLines = parseAss(new FileInputStream(subFile));
                    currentIndex = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the lists in place and leaves currentIndex alone; the next load resets it, and the
     * find methods return null on empty lists before the cursor is used.
     */
    public static void clearSubtitles() {
        try {
            if (primaryLines != null && primaryLines.size() > 0) primaryLines.clear();
            if (secondaryLines != null && secondaryLines.size() > 0) secondaryLines.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rules as loadPrimary, but fills secondaryLines; it still resets the cursor shared with
     * the primary list.
     */
    public static void loadSecondary(File subFile) {
        try {
            if (subFile != null && subFile.exists()) {
                String type = subFile.getPath().substring(subFile.getPath().lastIndexOf(".") + 1);
                if ("srt".equalsIgnoreCase(type)) {
                    secondaryLines = parseSrt(new FileInputStream(subFile));
                    currentIndex = 0;
                } else if ("ass".equalsIgnoreCase(type)) {
                    secondaryLines = parseAss(new FileInputStream(subFile));
                    currentIndex = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the connection after encodeUrl has percent-encoded CJK path segments, with a 5 s
     * connect and 30 s read timeout. It blocks until the body is parsed and prints and swallows
     * every failure, so the caller learns of success only through the Handler message.
     */
    public static void loadPrimaryFromUrl(String url, final Handler itemUpdateHandler, final int updatePrimarySubTitle) {
        InputStream is = null;
        HttpURLConnection conn = null;

        try {
            URL pathUrl = new URL(encodeUrl(url));

            conn = (HttpURLConnection) pathUrl.openConnection();
            // 设置连接超时时间
            conn.setConnectTimeout(5000);
            // 设置读取数据超时时间
            conn.setReadTimeout(30000);

            // 返回字节输入流
            is = conn.getInputStream();
            // The extension comes from the raw URL, so a URL ending in a query string or anything
            // else after the extension falls to the early return, even though the stream is
            // already open.
            String type = url.substring(url.lastIndexOf(".") + 1);
            if ("srt".equalsIgnoreCase(type)) {
                primaryLines = parseSrt(is);
            } else if ("ass".equalsIgnoreCase(type)) {
                primaryLines = parseAss(is);
            } else {
                // Returning inside try still runs the finally block, so the connection and stream
                // are released; primaryLines, the cursor and the Handler are left untouched.
                return;
            }
            currentIndex = 0;
            // An empty parse result still replaces primaryLines and resets the cursor; only a
            // non-empty one notifies the Handler.
            if (primaryLines.size() > 0) {
                itemUpdateHandler.sendEmptyMessage(updatePrimarySubTitle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Mirror of loadPrimaryFromUrl that fills secondaryLines and sends the given message code when
     * at least one cue was parsed.
     */
    public static void loadSecondaryFromUrl(String url, final Handler itemUpdateHandler, final int updateSecondarySubTitle) {
        InputStream is = null;
        HttpURLConnection conn = null;

        try {
            URL pathUrl = new URL(encodeUrl(url));

            conn = (HttpURLConnection) pathUrl.openConnection();
            // 设置连接超时时间
            conn.setConnectTimeout(5000);
            // 设置读取数据超时时间
            conn.setReadTimeout(30000);

            // 返回字节输入流
            is = conn.getInputStream();
            String type = url.substring(url.lastIndexOf(".") + 1);
            if ("srt".equalsIgnoreCase(type)) {
                secondaryLines = parseSrt(is);
            } else if ("ass".equalsIgnoreCase(type)) {
                secondaryLines = parseAss(is);
            } else {
                return;
            }
            currentIndex = 0;
            if (secondaryLines.size() > 0) {
                itemUpdateHandler.sendEmptyMessage(updateSecondarySubTitle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Lines are kept only when they match a time-line pattern, so cue numbers and blank separators
     * are skipped by the scan. After a time line, exactly the next two lines become text and
     * secondText. A one-line cue therefore gets the empty separator as secondText, a third text
     * line returns to the scan, and at end of stream secondText is null. The stream is not closed
     * here.
     */
    public static List<SubtitleLine> parseSrt(InputStream is) {
        List<SubtitleLine> subtitleLines = new ArrayList<>();
        BufferedReader stInput = null;
        try {
            is = new BufferedInputStream(is);
            stInput = new BufferedReader(new InputStreamReader(is, detectCharset(is)));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String line;

        try {
            while ((line = stInput.readLine()) != null) {
                SubtitleLine subTitle = new SubtitleLine();

                if (Pattern.matches(srtTimeLinePattern, line) || Pattern.matches(srtShortTimeLinePattern, line)) {
                    // For "00:01:02,500 --> 00:01:04,000" the first space is at index 12, so start
                    // is "00:01:02,500" = 62,500 ms.
                    subTitle.start = parseSrtTime(line.substring(0, line.indexOf(" ")));
                    // Skipping the space plus " -->" (five characters) lands on the end time, here
                    // "00:01:04,000" = 64,000 ms.
                    subTitle.end = parseSrtTime(line.substring(line.indexOf(" ") + 5, line.length()));

                    subTitle.text = stInput.readLine();
                    subTitle.secondText = stInput.readLine();

                    // Cue numbers are 1-based and come from the list position, not from the
                    // numbers written in the file.
                    subTitle.index = subtitleLines.size() + 1;
                    subtitleLines.add(subTitle);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return subtitleLines;
    }

    /**
     * millis is the playback position in milliseconds. The search starts at the shared cursor, so
     * a lookup on either list can move the cursor used by the other.
     */
    public static SubtitleLine findPrimaryLine(double millis) {
        if (primaryLines != null && !primaryLines.isEmpty()) {
            return findLine(millis, primaryLines);
        } else {
            return null;
        }
    }

    public static SubtitleLine findSecondaryLine(double millis) {
        if (secondaryLines != null && !secondaryLines.isEmpty()) {
            return findLine(millis, secondaryLines);
        } else {
            return null;
        }
    }

    /**
     * Walks forward from currentIndex and returns the first cue with start <= millis <= end,
     * making it the new cursor. When a cue starts after millis, it scans backward from
     * currentIndex - 1 for a covering cue, and if none is found it goes on forward. Example with
     * cues [1000-2000] and [3000-4000] and cursor 1: millis 1500 is found backward at index 0, and
     * the cursor becomes 0. With cursor 0, millis 2500 falls in the gap, so the result is null and
     * the cursor stays 0.
     */
    public static SubtitleLine findLine(double millis, List<SubtitleLine> subLines) {
        Log.i("TAG", "getSrtgetSrt:;" + millis);
        // 从 currentIndex 向后搜索
        for (int i = currentIndex; i < subLines.size(); i++) {
            SubtitleLine line = subLines.get(i);

            int start = line.getStart();
            int end = line.getEnd();

            if (millis < start) {
                // 向前搜索
                for (int j = currentIndex - 1; j >= 0; j--) {
                    SubtitleLine preLine = subLines.get(j);

                    int preStart = preLine.getStart();
                    int preEnd = preLine.getEnd();

                    if (preStart <= millis && millis <= preEnd) {
                        currentIndex = j;
                        return preLine;
                    }
                }
            } else if (start <= millis && millis <= end) {
                currentIndex = i;
                return line;
            }
        }

        return null;
    }

    /**
     * Cues are read only after a line exactly equal to "[Events]". Because the flag is never
     * cleared, every later line containing a comma becomes a cue, including lines of later
     * sections, unless it starts with Format. A Format line inside the events records the Start,
     * End and Text column positions. Before one is seen, the indexes stay -1 and cues keep their
     * default fields.
     */
    public static List<SubtitleLine> parseAss(InputStream is) {
        List<SubtitleLine> subtitleLines = new ArrayList<>();
        BufferedReader br = null;
        try {
            is = new BufferedInputStream(is);
            br = new BufferedReader(new InputStreamReader(is, detectCharset(is)));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String line;
        boolean readEvents = false;
        int startIdx = -1;
        int endIdx = -1;
        int textIdx = -1;

        try {
            while ((line = br.readLine()) != null) {
                if ("[Events]".equals(line)) {
                    readEvents = true;
                }

                if (readEvents && line != null && line.length() > 0 && line.indexOf(",") > -1) {
                    if (line.startsWith("Format")) {
                        String[] formats = line.split(",");
                        for (int i = 0; i < formats.length; i++) {
                            if ("Start".equals(formats[i].trim())) {
                                startIdx = i;
                            } else if ("End".equals(formats[i].trim())) {
                                endIdx = i;
                            } else if ("Text".equals(formats[i].trim())) {
                                textIdx = i;
                            } else if ("MarginL".equals(formats[i].trim())) {
                            } else if ("MarginR".equals(formats[i].trim())) {
                            } else if ("MarginV".equals(formats[i].trim())) {
                            }
                        }
                        // The Format line only sets column positions and never becomes a cue.
                        continue;
                    }

                    SubtitleLine subLine = new SubtitleLine();

                    // With limit 10, commas after the ninth separator stay inside the last field,
                    // so with a Format of ten columns ending in Text, commas in dialogue text
                    // survive.
                    String[] lineContents = line.split(",", 10);

                    if (startIdx > -1) {
                        // For "0:01:02.50": the dot becomes a comma and a zero is appended, giving
                        // "0:01:02,500". That matches the one-digit-hour form and gets a leading
                        // zero, so "00:01:02,500" parses to 62,500 ms.
                        String timeS = lineContents[startIdx].replace(".", ",") + "0";
                        if (Pattern.matches("\\d:\\d\\d:\\d\\d,\\d\\d\\d", timeS)) {
                            timeS = "0" + timeS;
                        }
                        subLine.start = parseSrtTime(timeS);
                    }
                    if (endIdx > -1) {
                        String timeS = lineContents[endIdx].replace(".", ",") + "0";
                        if (Pattern.matches("\\d:\\d\\d:\\d\\d,\\d\\d\\d", timeS)) {
                            timeS = "0" + timeS;
                        }
                        subLine.end = parseSrtTime(timeS);
                    }
                    if (textIdx > -1) {
                        String text = lineContents[textIdx];
                        // This looks for the two-character sequence backslash-n. Only the first
                        // break splits text from secondText; later breaks stay in secondText as
                        // "@_@". When both forms are present, only the lowercase one is split.
                        if (text.indexOf("\\n") > -1) {
                            String[] textArray = text.replace("\\n", "@_@").split("@_@", 2);
                            subLine.text = textArray[0];
                            subLine.secondText = textArray[1];
                        } else if (text.indexOf("\\N") > -1) {
                            String[] textArray = text.replace("\\N", "@_@").split("@_@", 2);
                            subLine.text = textArray[0];
                            subLine.secondText = textArray[1];
                        } else {
                            subLine.text = text;
                        }
                    }

                    subLine.index = subtitleLines.size() + 1;
                    subtitleLines.add(subLine);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return subtitleLines;
    }

    /**
     * Reads fixed positions HH:MM:SS,mmm, so "01:02:03,004" gives 3,600,000 + 120,000 + 3,000 + 4
     * = 3,723,004. A non-numeric field returns -1, but a string shorter than nine characters
     * throws StringIndexOutOfBoundsException, which is not caught here.
     */
    public static int parseSrtTime(String in) {
        int hours;
        int minutes;
        int seconds;
        int millis;
        try {
            hours = Integer.parseInt(in.substring(0, 2).trim());
            minutes = Integer.parseInt(in.substring(3, 5).trim());
            seconds = Integer.parseInt(in.substring(6, 8).trim());
            millis = Integer.parseInt(in.substring(9, in.length()).trim());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }

        return (hours * millisPerHour)
                + (minutes * millisPerMinute)
                + (seconds * millisPerSecond)
                + millis;
    }

    /**
     * The argument is in seconds and is truncated toward zero once it is in milliseconds: 1.5
     * becomes 1500 and -0.25 becomes -250. Both lists are changed in place and the cursor is kept.
     */
    public static void shiftAll(double millis) {
        int millisInt = (int) (millis * millisPerSecond);
        for (SubtitleLine subLine : primaryLines) {
            subLine.setStart(subLine.getStart() + millisInt);
            subLine.setEnd(subLine.getEnd() + millisInt);
        }
        for (SubtitleLine subLine : secondaryLines) {
            subLine.setStart(subLine.getStart() + millisInt);
            subLine.setEnd(subLine.getEnd() + millisInt);
        }
    }

    /**
     * Files whose extension is neither srt nor ass are left as they are, and false is returned.
     */
    public static boolean shiftSubtitleFile(File srcFile, double shiftInSeconds) {
        long shiftInMillisecond = (long) (shiftInSeconds * millisPerSecond);
        boolean shifted = false;
        String type = srcFile.getPath().substring(srcFile.getPath().lastIndexOf(".") + 1);
        if ("srt".equalsIgnoreCase(type)) {
            shifted = shiftSrtFile(srcFile, shiftInMillisecond);
        } else if ("ass".equalsIgnoreCase(type)) {
            shifted = shiftAssFile(srcFile, shiftInMillisecond);
        }
        return shifted;
    }

    /**
     * Copies every line with CRLF endings and rewrites only full-form time lines; the two-digit
     * short form is copied unchanged. Each time is parsed with SimpleDateFormat, the shift is
     * added and the time is formatted back: a shift of 1500 turns 00:00:01,000 into 00:00:02,500.
     */
    public static boolean shiftSrtFile(File srcFile, long shiftInMillisecond) {
        boolean shifted = false;

        File destFile;
        // The temporary copy sits in the same directory under "new_" plus the original name.
        // createNewFile does nothing if the copy exists, and FileOutputStream then truncates it.
        destFile = new File(srcFile.getParentFile().getAbsolutePath() + "/new_" + srcFile.getName());
        StringBuffer buffer = new StringBuffer();

        InputStream is = null;
        BufferedReader br = null;
        BufferedWriter bw = null;
        OutputStream os = null;
        try {
            destFile.createNewFile();
            is = new BufferedInputStream(new FileInputStream(srcFile));
            os = new FileOutputStream(destFile);
            // The output uses the input's detected charset. A UTF-8 byte order mark, which
            // detectCharset skips, is not written to it.
            String charset = detectCharset(is);
            br = new BufferedReader(new InputStreamReader(is, charset));
            bw = new BufferedWriter(new OutputStreamWriter(os, charset));
            String line;
            while ((line = br.readLine()) != null) {
                if (!Pattern.matches(srtTimeLinePattern, line)) {
                    bw.write(line + "\r\n");
                    bw.flush();
                    continue;
                }

                // In "00:01:02,500 --> 00:01:04,000", indexes 0–12 hold the start and 17–29 the
                // end, fixed by the matched pattern.
                String startOld = line.substring(0, 12);
                String endOld = line.substring(17, 29);
                Date start = parseDate(startOld, "HH:mm:ss,SSS");
                Date end = parseDate(endOld, "HH:mm:ss,SSS");
                start = addMillis(start, shiftInMillisecond);
                end = addMillis(end, shiftInMillisecond);
                String startNew = formatDate(start, "HH:mm:ss,SSS");
                String endNew = formatDate(end, "HH:mm:ss,SSS");

                // The single buffer is reset for each time line instead of allocating a new one.
                buffer.setLength(0);
                buffer.append(startNew + " --> ");
                buffer.append(endNew);
                bw.write(buffer + "\r\n");
                bw.flush();
            }
            // The readers and writers are closed before the delete and rename so that all output
            // is written and the file handles are released. The results of deleteFile and
            // renameFile are ignored, so reaching this point reports success.
            br.close();
            bw.close();
            String oldName = srcFile.getName();
            deleteFile(srcFile.getPath());
            renameFile(destFile.getParentFile().getAbsolutePath(), destFile.getName(), oldName);
            shifted = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the streams a second time, which these java.io classes
            // treat as a no-op once they are closed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return shifted;
    }

    /**
     * Like shiftSrtFile, but for ASS. A Format line is honoured only after "[Events]". Once both
     * Start and End are known, every later line containing a comma is split, its time fields are
     * shifted if they match assTimePattern, and it is rejoined. Lines that are not event rows pass
     * through unchanged, because a positive split limit keeps trailing empty fields.
     */
    public static boolean shiftAssFile(File srcFile, long shiftInMillisecond) {
        boolean shifted = false;

        File destFile;
        destFile = new File(srcFile.getParentFile().getAbsolutePath() + "/new_" + srcFile.getName());
        StringBuffer buffer = new StringBuffer();

        InputStream is = null;
        BufferedReader br = null;
        BufferedWriter bw = null;
        OutputStream os = null;
        try {
            destFile.createNewFile();
            is = new BufferedInputStream(new FileInputStream(srcFile));
            os = new FileOutputStream(destFile);
            String charset = detectCharset(is);
            br = new BufferedReader(new InputStreamReader(is, charset));
            bw = new BufferedWriter(new OutputStreamWriter(os, charset));
            String line;
            boolean readEvents = false;
            int startIdx = -1;
            int endIdx = -1;

            while ((line = br.readLine()) != null) {
                if ("[Events]".equals(line)) {
                    readEvents = true;
                }

                if (line != null && line.length() > 0 && line.indexOf(",") > -1) {
                    if (startIdx > -1 && endIdx > -1) {
                        String[] contents = line.split(",", 10);
                        String startOld = contents[startIdx];
                        if (Pattern.matches(assTimePattern, startOld)) {
                            // The extra zero turns centiseconds into milliseconds for the SSS
                            // pattern, and dropping the last character turns them back. For
                            // example, "0:01:02.50" shifted by 1500 becomes "0:01:04.000", which
                            // is written as "0:01:04.00". Sub-centisecond parts of the shift are
                            // cut off.
                            String startNew = formatDate(addMillis(parseDate(startOld + "0", "H:mm:ss.SSS"), shiftInMillisecond), "H:mm:ss.SSS");
                            contents[startIdx] = startNew.substring(0, startNew.length() - 1);
                        }
                        String endOld = contents[endIdx];
                        if (Pattern.matches(assTimePattern, endOld)) {
                            String endNew = formatDate(addMillis(parseDate(endOld + "0", "H:mm:ss.SSS"), shiftInMillisecond), "H:mm:ss.SSS");
                            contents[endIdx] = endNew.substring(0, endNew.length() - 1);
                        }
                        buffer.setLength(0);
                        for (int i = 0; i < contents.length; i++) {
                            if (i > 0) {
                                buffer.append(",");
                            }
                            buffer.append(contents[i]);
                        }
                        bw.write(buffer.toString() + "\r\n");
                        bw.flush();
                        continue;
                    }

                    // Only reached while Start or End is still unknown; after parsing, the Format
                    // line itself is still copied below.
                    if (readEvents && line.startsWith("Format")) {
                        String[] formats = line.split(",");
                        for (int i = 0; i < formats.length; i++) {
                            if ("Start".equals(formats[i].trim())) {
                                startIdx = i;
                            } else if ("End".equals(formats[i].trim())) {
                                endIdx = i;
                            } else if ("Text".equals(formats[i].trim())) {
                            } else if ("MarginL".equals(formats[i].trim())) {
                            } else if ("MarginR".equals(formats[i].trim())) {
                            } else if ("MarginV".equals(formats[i].trim())) {
                            }
                        }
                    }
                }

                bw.write(line + "\r\n");
                bw.flush();
            }

            br.close();
            bw.close();
            String oldName = srcFile.getName();
            deleteFile(srcFile.getPath());
            renameFile(destFile.getParentFile().getAbsolutePath(), destFile.getName(), oldName);
            shifted = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return shifted;
    }

    /**
     * General Punctuation and Halfwidth and Fullwidth Forms also count, so characters such as an
     * em dash or fullwidth letters return true.
     */
    public static boolean isCjkChar(char c) {
        UnicodeBlock ub = UnicodeBlock.of(c);
        return ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || ub == UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || ub == UnicodeBlock.GENERAL_PUNCTUATION;
    }

    /**
     * Returns true on the first character in any of the blocks checked by isCjkChar; encodeUrl
     * uses it to decide which path segments to percent-encode.
     */
    public static boolean containsChinese(String strName) {
        char[] ch = strName.toCharArray();
        for (int i = 0; i < ch.length; i++) {
            char c = ch[i];
            if (isCjkChar(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads up to three bytes of a stream that supports mark. A UTF-8 byte order mark (EF BB BF,
     * seen here as the signed bytes -17, -69, -65) is skipped, so a reader built on the same
     * stream starts after it. Any other start is put back and reported as GBK.
     */
    public static String detectCharset(InputStream is) {
        byte[] head = new byte[3];
        try {
            is.mark(3);
            // A short read leaves the remaining bytes of head at 0, so a stream of fewer than
            // three bytes is never taken as UTF-8.
            is.read(head);
            if (head[0] == -17 && head[1] == -69 && head[2] == -65) {
                return "UTF-8";
            }
            is.reset();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "GBK";
    }

    /**
     * Both names are relative to path. Equal names return true without touching the disk. A
     * missing source or an existing target returns false. Otherwise true is returned whatever
     * renameTo reports.
     */
    public static boolean renameFile(String path, String oldName, String newName) {
        boolean renamed = false;

        File oldFile = new File(path + "/" + oldName);
        File newFile = new File(path + "/" + newName);
        if (!oldFile.exists()) {
            return renamed;//重命名文件不存在
        }
        if (oldName.equals(newName)) {
            return true;//新文件名和旧文件名相同
        }
        if (newFile.exists()) {
            return renamed;//重命名后的文件已存在
        } else {
            oldFile.renameTo(newFile);
        }

        return true;
    }

    /**
     * Only existing regular files are deleted; directories and missing paths give false.
     */
    public static boolean deleteFile(String filePath) {
        boolean deleted = false;
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            deleted = file.delete();
        }
        return deleted;
    }

    /**
     * A new SimpleDateFormat is built on each call, in the default time zone. An empty string or
     * an unparseable one returns null.
     */
    public static Date parseDate(String date, String customerFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(customerFormat);
        if (date.equals("") || date == null) {
            return null;
        } else {
            try {
                return sdf.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Adds the offset to epoch milliseconds. A time parsed from "HH:mm:ss,SSS" lies on 1 January
     * 1970, local time, so only the time of day changes unless the sum crosses midnight.
     */
    public static Date addMillis(Date currentDate, long millis) {
        Calendar c = Calendar.getInstance();
        c.setTime(currentDate);
        c.setTimeInMillis(c.getTimeInMillis() + millis);
        return c.getTime();
    }

    /**
     * Uses the same default time zone as parseDate, so a parse, add and format round trip keeps
     * the time of day consistent.
     */
    public static String formatDate(Date currentDate, String customerFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(customerFormat);
        return sdf.format(currentDate);
    }

    public static String encodeUrl(String url) {
        String[] paths = url.split("/");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < paths.length; i++) {
            if (paths[i] != null && paths[i].length() > 0) {
                try {
                    if (SubtitleUtils.containsChinese(paths[i])) {
                        sb.append(URLEncoder.encode(paths[i], "utf-8"));
                    } else {
                        sb.append(paths[i]);
                    }
                    if ("http:".equals(paths[i]) || "https:".equals(paths[i])) {
                        sb.append("//");
                    } else if (i < paths.length - 1) {
                        sb.append("/");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }
}
