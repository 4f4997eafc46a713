/*
 * Network probe helpers for the detection report. fetchPublicIp and fetchDnsResult make plain HTTP
 * GET requests and return the response text, or a fixed error string on any failure. runPing runs
 * the system ping command and feeds each output line to the parse methods. Each parser looks for
 * its own marker in a line, writes what it finds into the shared PingEntity and ignores other
 * lines, so the entity fills up as ping output arrives; a parse error is caught and leaves that
 * field unchanged.
 */
package app.download;

import app.config.ServerConfig;
import com.melledor.common.entity.PingEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetTools {

    /**
     * A null buffer makes this a no-op, so callers may pass an entity that has no result buffer.
     */
    public static void appendLine(StringBuffer buffer, String output) {
        if (buffer != null) {
            buffer.append(output);
            buffer.append("\n");
        }
    }

    /**
     * 获取公网IP
     *
     * @return 返回公网IP
     */
    public static String fetchPublicIp() {
        try {
            URL url = new URL(ServerConfig.localize("http://nstool.netease.com/"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            int responseCode = connection.getResponseCode();
            // Only a 200 response is read; any other code, or any exception, falls through to the
            // error string.
            if (responseCode == 200) {
                InputStream inputStream = connection.getInputStream();
                // The page is decoded as gb2312, and its lines are joined with no separator.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "gb2312"));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                }
                inputStream.close();
                String ip = builder.toString().split("http://")[1].split(".com")[0];
                url = new URL(ServerConfig.localize("http://" + ip + ".com"));
                connection = (HttpURLConnection) url.openConnection();
                responseCode = connection.getResponseCode();
                if (responseCode == 200) {
                    inputStream = connection.getInputStream();
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "gb2312"));
                    builder = new StringBuilder();
                    while ((line = bufferedReader.readLine()) != null) {
                        builder.append(line);
                    }
                    inputStream.close();
                    // Returns the second and third "<br>"-separated pieces of the second page,
                    // joined by CRLF; with fewer pieces the indexing throws and the error string
                    // is returned.
                    return builder.toString().split("<br>")[1] + "\r\n" + builder.toString().split("<br>")[2];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "IP获取出错";
    }

    /**
     * 获取dns的返回结果
     *
     * @return 返回包含dns返回结果的字符串
     */
    public static String fetchDnsResult() {
        try {
            // Queries a fixed lookup URL for the API domain and returns the whole body, read in
            // the platform default charset with lines joined.
            URL url = new URL(ServerConfig.localize("http://119.29.29.29/d?dn=api.service.example"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                InputStream inputStream = connection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                }
                inputStream.close();
                return builder.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "DNS获取出错";
    }

    public static void runPing(PingEntity pingEntity) {
        Process p = null;
        // -c sets the number of echo requests and -w the overall deadline in seconds; both values
        // come from the entity.
        String ping = "ping -c " + pingEntity.getPingCount() + " -w " + pingEntity.getPingWtime() + " " + ServerConfig.localize(pingEntity.getIp());
        appendLine(pingEntity.getResultBuffer(), "ping " + pingEntity.getIp());
        BufferedReader reader = null;
        try {
            p = Runtime.getRuntime().exec(ping);
            if (p != null) {
                reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

                String line = null;
                // Every output line goes to all four parsers. Reply lines set per-sequence delays,
                // and the summary lines set the received count, the loss and the rtt figures.
                while ((line = reader.readLine()) != null) {
                    appendLine(pingEntity.getResultBuffer(), line);
                    parseReplyTime(line, pingEntity);
                    parseRttStats(line, pingEntity);
                    parseReceivedCount(line, pingEntity);
                    parsePacketLoss(line, pingEntity);
                }

                // Exit status 0 sets the result to true and any other status sets it to false;
                // pingHost checks this before adding the average and loss to its summary.
                int status = p.waitFor();
                if (status == 0) {
                    pingEntity.setResult(true);
                } else {
                    pingEntity.setResult(false);
                }
                appendLine(pingEntity.getResultBuffer(), "延时：" + pingEntity.getAvgTime());
                appendLine(pingEntity.getResultBuffer(), "丢包率：" + pingEntity.getPacketLoss() + "%");
            } else {
                appendLine(pingEntity.getResultBuffer(), "ping fail:process is null.");
                pingEntity.setResult(false);
            }
        } catch (Exception e) {
        } finally {
            // The process is destroyed and the reader closed on every path. Exceptions are
            // otherwise ignored and leave the entity as parsed so far.
            if (p != null)
                p.destroy();
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
            }
        }
    }

    public static void parseReplyTime(String text, PingEntity pingEntity) {
        // For example, "... icmp_seq=3 ttl=54 time=12.3 ms" stores key "3" with delay "12.3 ms",
        // which keeps its unit text. A line without " ttl=" makes substring throw and is skipped.
        if (text.contains("icmp_seq") && text.contains("time")) {
            try {
                int start = text.indexOf("icmp_seq=") + 9;
                int end = text.indexOf(" ttl=");
                String seq = text.substring(start, end);
                start = text.indexOf("time=") + 5;
                String delay = text.substring(start);
                pingEntity.setPingTime(seq, delay);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 3 packets transmitted, 3 received, 0% packet loss, time 6007ms
    public static void parseReceivedCount(String text, PingEntity pingEntity) {
        // Takes the second comma-separated field and strips its non-digits, so " 3 received" gives
        // 3. A field with no digits makes Integer.valueOf throw and is skipped.
        if (text.contains("received")) {
            try {
                text = text.split(",")[1];
                pingEntity.setGetNum(Integer.valueOf(text.replaceAll("[^0-9]", "")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static String parseLines(String text) {
        String[] delays = text.split("\n");
        for (String line : delays) {

        }
        return null;
    }

    // --- ping statistics ---
    // 5 packets transmitted, 5 packets received, 0% packet loss
    public static void parsePacketLoss(String text, PingEntity pingEntity) {
        if (text.contains("packet loss")) {
            try {
                // The text is cut from "received," first, so a line without that marker throws and
                // is skipped.
                int start = text.indexOf("received,");
                text = text.substring(start);
                // The number after the last comma before "% packet" is taken, so "3 received, 0%
                // packet loss" yields "0". A
                // decimal loss such as 33.3 fails Integer.valueOf and leaves the value unset.
                int end = text.indexOf("% packet");
                start = text.lastIndexOf(",", end) + 1;
                String loss = text.substring(start, end).trim();
                pingEntity.setPacketLoss(Integer.valueOf(loss));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // rtt min/avg/max/mdev = 143.212/143.655/143.914/0.271 ms
    public static void parseRttStats(String text, PingEntity pingEntity) {
        // Splits on newlines, though runPing passes one line at a time. In the example, the part
        // after "=" loses "ms" and its spaces, leaving 143.212/143.655/143.914/0.271, which sets
        // min, avg, max and mdev in that order.
        String[] lines = text.split("\n");
        for (String line : lines) {
            if (line.contains("min/avg/max/mdev")) {
                try {
                    text = line.split("=")[1].replace("ms", "").replaceAll(" ", "");
                    String[] delays = text.split("/");
                    pingEntity.setMinTime(Float.valueOf(delays[0]));
                    pingEntity.setAvgTime(Float.valueOf(delays[1]));
                    pingEntity.setMaxTime(Float.valueOf(delays[2]));
                    pingEntity.setMdevTime(Float.valueOf(delays[3]));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
