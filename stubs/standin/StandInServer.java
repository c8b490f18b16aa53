/*
 * Stand-in for the outside servers the app reads, which this machine cannot reach:
 *  - news sites: every path that is not an API call below is a file from the folder (RSS feeds, images, favicon.ico);
 *  - the YouTube Data API v3 calls VideoViewModel makes, under /youtube/v3/:
 *      search?channelId=C&maxResults=N (the channel's videos, newest first, at most N; default 5) and channels?id=C[,C2..];
 *  - the Twitter API 1.1 call twitter4j 4.0.7 makes for a user's timeline, under /1.1/:
 *      statuses/user_timeline.json?screen_name=S|user_id=U&count=N (the account's tweets, newest first, at most N; default 20),
 *      statuses in the JSON shape twitter4j parses, with entities (urls, hashtags, media) computed from the text.
 * OAuth headers and the API key are ignored. The data files are read again on every call, tab-separated, one row a line
 * (blank lines and lines starting with '#' are skipped; missing trailing columns are empty):
 *  - videos.tsv:   channelId, videoId, publishedAt (ISO-8601 UTC, e.g. 2026-12-01T10:00:00Z), title, thumbnailUrl
 *  - channels.tsv: channelId, title, iconUrl
 *  - tweets.tsv:   id, screen_name, name, profile_image_url, created_at (ISO-8601 UTC), text, media_url (a photo, or empty),
 *                  then for a retweet only: original_id, original_screen_name, original_name, original_profile_image_url.
 *    A retweet row's text is the original's text; it is served as "RT @original_screen_name: text" with the original
 *    (same text, media and time) in retweeted_status. A user's id is derived from the screen name (see userId).
 * Start: java stubs/standin/StandInServer.java <port> <folder>   (port 0 = any free port; binds 127.0.0.1)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {
  private static final DateTimeFormatter TWITTER_DATE =
      DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).withZone(ZoneOffset.UTC);
  private static final Pattern URL = Pattern.compile("https?://\\S+?(?=[.,;:!?)\\]]*(\\s|$))");
  private static final Pattern HASHTAG = Pattern.compile("(?<!\\w)#(\\w+)", Pattern.UNICODE_CHARACTER_CLASS);

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("Stand-in server on http://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + args[1]);
  }

  public static HttpServer start(int port, File folder) throws IOException {
    // a TLS hello sent to this plain port is dropped within a second or two, as a real server answers it at once
    System.setProperty("sun.net.httpserver.maxReqTime", "1");
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool()); // a stalled client does not hold up the rest
    server.createContext("/", exchange -> {
      try {
        handle(exchange, folder);
      } catch (RuntimeException e) {
        send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
      } finally {
        exchange.close();
      }
    });
    server.start();
    return server;
  }

  private static void handle(HttpExchange exchange, File folder) throws IOException {
    String path = exchange.getRequestURI().getPath();
    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
    String json;
    if (path.equals("/youtube/v3/search")) {
      json = search(folder, query.get("channelId"), limit(query.get("maxResults"), 5));
    } else if (path.equals("/youtube/v3/channels")) {
      json = channels(folder, query.getOrDefault("id", ""));
    } else if (path.equals("/1.1/statuses/user_timeline.json")) {
      json = timeline(folder, query.get("screen_name"), query.get("user_id"), limit(query.get("count"), 20),
          "extended".equals(query.get("tweet_mode")) ? "full_text" : "text");
    } else if (path.startsWith("/youtube/v3/") || path.startsWith("/1.1/")) {
      json = null;
    } else {
      File file = new File(folder, path);
      if (!file.isFile()) {
        send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
      } else {
        send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
      }
      return;
    }
    if (json == null) {
      send(exchange, 404, "application/json", "{\"error\":\"no such call\"}".getBytes(StandardCharsets.UTF_8));
    } else {
      send(exchange, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }
  }

  private static String search(File folder, String channelId, int max) throws IOException {
    Map<String, String> titles = new HashMap<>();
    for (String[] c : rows(folder, "channels.tsv")) titles.put(c[0], c[1]);
    List<String[]> videos = new ArrayList<>();
    for (String[] v : rows(folder, "videos.tsv")) if (v[0].equals(channelId)) videos.add(v);
    videos.sort(Comparator.comparing((String[] v) -> Instant.parse(v[2])).reversed());
    StringBuilder out = new StringBuilder("{\"kind\":\"youtube#searchListResponse\",\"items\":[");
    for (int i = 0; i < Math.min(max, videos.size()); i++) {
      String[] v = videos.get(i);
      String thumb = "{\"url\":" + q(v[4]) + "}";
      out.append(i > 0 ? "," : "").append("{\"kind\":\"youtube#searchResult\",\"id\":{\"kind\":\"youtube#video\",\"videoId\":")
          .append(q(v[1])).append("},\"snippet\":{\"publishedAt\":").append(q(v[2])).append(",\"channelId\":").append(q(v[0]))
          .append(",\"title\":").append(q(v[3])).append(",\"channelTitle\":").append(q(titles.getOrDefault(v[0], "")))
          .append(",\"thumbnails\":{\"default\":").append(thumb).append(",\"medium\":").append(thumb)
          .append(",\"high\":").append(thumb).append("}}}");
    }
    return out.append("]}").toString();
  }

  private static String channels(File folder, String ids) throws IOException {
    List<String> wanted = Arrays.asList(ids.split(","));
    StringBuilder out = new StringBuilder("{\"kind\":\"youtube#channelListResponse\",\"items\":[");
    boolean first = true;
    for (String[] c : rows(folder, "channels.tsv")) {
      if (!wanted.contains(c[0])) continue;
      out.append(first ? "" : ",").append("{\"kind\":\"youtube#channel\",\"id\":").append(q(c[0]))
          .append(",\"snippet\":{\"title\":").append(q(c[1])).append(",\"thumbnails\":{\"default\":{\"url\":")
          .append(q(c[2])).append("}}}}");
      first = false;
    }
    return out.append("]}").toString();
  }

  private static String timeline(File folder, String screenName, String userId, int max, String textKey)
      throws IOException {
    List<String[]> tweets = new ArrayList<>();
    for (String[] t : rows(folder, "tweets.tsv")) {
      if ((screenName == null || screenName.equalsIgnoreCase(t[1]))
          && (userId == null || userId.equals(String.valueOf(userId(t[1]))))) tweets.add(t);
    }
    tweets.sort(Comparator.comparing((String[] t) -> Instant.parse(t[4]))
        .thenComparing(t -> Long.parseLong(t[0])).reversed());
    StringBuilder out = new StringBuilder("[");
    for (int i = 0; i < Math.min(max, tweets.size()); i++) {
      String[] t = tweets.get(i);
      String original = null;
      String text = t[5];
      if (!t[7].isEmpty()) {
        original = status(t[7], t[8], t[9], t[10], t[4], text, t[6], textKey, null);
        text = "RT @" + t[8] + ": " + text;
      }
      out.append(i > 0 ? "," : "").append(status(t[0], t[1], t[2], t[3], t[4], text, t[6], textKey, original));
    }
    return out.append("]").toString();
  }

  /** A status object as the Twitter API 1.1 gives it: the text HTML-escaped, entity indices in code points of it. */
  private static String status(String id, String screenName, String name, String avatar, String createdAt, String text,
      String mediaUrl, String textKey, String retweeted) {
    String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    StringBuilder hashtags = new StringBuilder();
    Matcher m = HASHTAG.matcher(escaped);
    while (m.find()) {
      hashtags.append(hashtags.length() > 0 ? "," : "").append("{\"text\":").append(q(m.group(1)))
          .append(",\"indices\":").append(indices(escaped, m.start(), m.end())).append("}");
    }
    StringBuilder urls = new StringBuilder();
    m = URL.matcher(escaped);
    while (m.find()) {
      String url = m.group().replace("&amp;", "&");
      urls.append(urls.length() > 0 ? "," : "").append("{\"url\":").append(q(url)).append(",\"expanded_url\":")
          .append(q(url)).append(",\"display_url\":").append(q(display(url))).append(",\"indices\":")
          .append(indices(escaped, m.start(), m.end())).append("}");
    }
    String media = "";
    if (!mediaUrl.isEmpty()) {
      String end = indices(escaped, escaped.length(), escaped.length());
      media = ",\"media\":[{\"id\":" + id + ",\"id_str\":" + q(id) + ",\"type\":\"photo\",\"media_url\":" + q(mediaUrl)
          + ",\"media_url_https\":" + q(mediaUrl) + ",\"url\":" + q(mediaUrl) + ",\"expanded_url\":" + q(mediaUrl)
          + ",\"display_url\":" + q(display(mediaUrl)) + ",\"sizes\":{},\"indices\":" + end + "}]";
    }
    long userId = userId(screenName);
    return "{\"id\":" + id + ",\"id_str\":" + q(id) + ",\"created_at\":" + q(TWITTER_DATE.format(Instant.parse(createdAt)))
        + ",\"" + textKey + "\":" + q(escaped) + ",\"truncated\":false,\"user\":{\"id\":" + userId + ",\"id_str\":"
        + q(String.valueOf(userId)) + ",\"name\":" + q(name) + ",\"screen_name\":" + q(screenName)
        + ",\"profile_image_url\":" + q(avatar) + ",\"profile_image_url_https\":" + q(avatar) + "},\"entities\":{"
        + "\"hashtags\":[" + hashtags + "],\"symbols\":[],\"user_mentions\":[],\"urls\":[" + urls + "]" + media + "}"
        + (retweeted == null ? "" : ",\"retweeted_status\":" + retweeted) + "}";
  }

  /** The account's id, derived from its screen name (Twitter ids are not in the data file). */
  static long userId(String screenName) {
    return screenName.toLowerCase(Locale.ROOT).hashCode() & 0x7fffffffL;
  }

  private static String indices(String s, int start, int end) {
    return "[" + s.codePointCount(0, start) + "," + s.codePointCount(0, end) + "]";
  }

  private static String display(String url) {
    return url.replaceFirst("^https?://", "");
  }

  private static int limit(String value, int fallback) {
    return value == null ? fallback : Integer.parseInt(value);
  }

  private static List<String[]> rows(File folder, String name) throws IOException {
    List<String[]> rows = new ArrayList<>();
    File file = new File(folder, name);
    if (!file.isFile()) return rows;
    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
      if (line.isBlank() || line.startsWith("#")) continue;
      rows.add(Arrays.copyOf(line.split("\t", -1), 11));
    }
    for (String[] row : rows) Arrays.setAll(row, i -> row[i] == null ? "" : row[i]);
    return rows;
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> query = new HashMap<>();
    if (raw == null) return query;
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return query;
  }

  /** A JSON string literal. */
  private static String q(String s) {
    StringBuilder out = new StringBuilder("\"");
    for (char c : s.toCharArray()) {
      if (c == '"' || c == '\\') out.append('\\').append(c);
      else if (c < 0x20 || c == '\u2028' || c == '\u2029') out.append(String.format("\\u%04x", (int) c));
      else out.append(c);
    }
    return out.append('"').toString();
  }

  private static String contentType(String name) {
    String lower = name.toLowerCase(Locale.ROOT);
    if (lower.endsWith(".rss")) return "application/rss+xml";
    if (lower.endsWith(".ico")) return "image/x-icon";
    String type = URLConnection.guessContentTypeFromName(name);
    return type != null ? type : "application/octet-stream";
  }

  private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
