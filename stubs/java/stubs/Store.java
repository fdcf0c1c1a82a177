/*
 * Stand-in for the shop's backend, used by the tests (the real server can't be had). Not app code.
 * Started by the tests with ShopServer.start(); by hand (as in the README) with
 *   mvn -q -B test-compile exec:java -Dexec.mainClass=stubs.ShopServer -Dexec.classpathScope=test
 *
 * Store: the server's whole state, in memory, seeded from stubs/data/seed.json, plus the helpers the
 * actions share (sessions, money and honey changes with their account log, images, paging).
 */
package stubs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Store {

    /** An answer that is not a success: its result_code and result_msg. */
    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    static final int OK = 1000, EXPIRED = 2222, ERR = 2000;

    final String base;          // http://127.0.0.1:PORT/
    final Pushes pushes;
    final Random rnd = new Random();

    JSONObject cfg, vip;
    final Map<String, JSONObject> users = new LinkedHashMap<>(), goods = new LinkedHashMap<>();
    List<JSONObject> cats, foundcats, levels, prizes, tasks, bids, deals, addresses, favorites, gcomments, found,
            fcomments, orders, payorders, logs, msgs, weeks, tickets, prizelog, feedback, wants;
    List<String> hotwords;
    final Map<String, String> sessions = new HashMap<>(), sms = new HashMap<>(), redbags = new HashMap<>(),
            wechat = new HashMap<>();
    final Map<String, Integer> searches = new HashMap<>();
    final Set<String> redgot = new HashSet<>();
    long nextdraw;
    int seq;

    Store(String base, Pushes pushes) {
        this.base = base;
        this.pushes = pushes;
    }

    // ---------------------------------------------------------------- seed

    synchronized void load(String seedText) {
        JSONObject s = parse(seedText.replace("@/", base));
        long now = now();
        relTimes(s, now);
        cfg = s.optJSONObject("config");
        vip = s.optJSONObject("vip");
        cats = list(s, "goodscats");
        foundcats = list(s, "foundcats");
        levels = list(s, "levels");
        prizes = list(s, "prizes");
        deals = list(s, "deals");
        addresses = list(s, "addresses");
        favorites = list(s, "favorites");
        gcomments = list(s, "goodscomments");
        found = list(s, "found");
        weeks = list(s, "weeks");
        tickets = list(s, "weektickets");
        hotwords = new ArrayList<>();
        JSONArray hw = s.optJSONArray("hotwords");
        for (int i = 0; hw != null && i < hw.length(); i++) hotwords.add(hw.optString(i));
        tasks = new ArrayList<>(); bids = new ArrayList<>(); orders = new ArrayList<>(); payorders = new ArrayList<>();
        logs = new ArrayList<>(); msgs = new ArrayList<>(); prizelog = new ArrayList<>(); feedback = new ArrayList<>();
        wants = new ArrayList<>(); fcomments = new ArrayList<>();
        users.clear(); goods.clear(); sessions.clear(); sms.clear(); redbags.clear(); wechat.clear(); searches.clear(); redgot.clear();
        seq = 2000;
        for (JSONObject g : list(s, "goods")) goods.put(g.optString("id"), g);
        for (JSONObject u : list(s, "users")) {
            String id = u.optString("userid");
            users.put(id, u);
            if (u.has("sessioncode")) sessions.put(u.optString("sessioncode"), id);
            if (u.optInt("vipdays") > 0) put(u, "vipendtime", now + u.optInt("vipdays") * 86400L);
        }
        for (JSONObject f : found) {
            for (JSONObject c : list(f, "comments")) fcomments.add(put(c, "foundid", f.optString("id")));
            f.remove("comments");
        }
        for (JSONObject t : list(s, "tasks")) newTask(t.optString("goodsid"), t.optInt("needuser"), t.optInt("winners"), t.optInt("duration"));
        String last = weeks.get(weeks.size() - 1).optString("number");
        for (JSONObject t : tickets) {
            put(t, "id", id());
            boolean won = t.optString("weeknumber").equals(weekNumber(t.optString("weekno")));
            put(t, "result", won ? 1 : 2);
            put(t, "scoreget", won ? String.valueOf(cfg.optInt("weekscore")) : "0");
        }
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0);
        if (c.getTimeInMillis() / 1000 <= now) c.add(Calendar.DATE, 7);
        nextdraw = c.getTimeInMillis() / 1000;
        System.out.println("[shop] seeded: " + users.size() + " users, " + goods.size() + " goods, " + tasks.size()
                + " bargain tasks; last week number " + last);
    }

    /** Seed times given as 0 or negative are seconds before the start. */
    private static void relTimes(Object node, long now) {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                Object v = o.opt(k);
                if ((k.equals("addtime") || k.equals("dealtime")) && v instanceof Number && ((Number) v).longValue() <= 0)
                    put(o, k, now + ((Number) v).longValue());
                else relTimes(v, now);
            }
        } else if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) relTimes(a.opt(i), now);
        }
    }

    // ---------------------------------------------------------------- JSON helpers

    static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new Fail(ERR, "数据格式错误");
        }
    }

    static JSONArray parseArray(String text) {
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            throw new Fail(ERR, "数据格式错误");
        }
    }

    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(j, (String) kv[i], kv[i + 1]);
        return j;
    }

    static JSONObject put(JSONObject j, String k, Object v) {
        try {
            j.put(k, v instanceof Collection ? new JSONArray((Collection<?>) v) : v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(k, e);
        }
        return j;
    }

    static List<JSONObject> list(JSONObject j, String k) {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = j.optJSONArray(k);
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    static <T> List<T> where(Collection<T> c, Predicate<T> p) {
        List<T> l = new ArrayList<>();
        for (T t : c) if (p.test(t)) l.add(t);
        return l;
    }

    static JSONObject first(Collection<JSONObject> c, String k, String v) {
        for (JSONObject j : c) if (j.optString(k).equals(v)) return j;
        return null;
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    static double r2(double v) { return Math.round(v * 100) / 100.0; }

    /** v cut (not rounded) to two decimals: 12.345 gives 12.34, 33.3 stays 33.3. */
    static double cents(double v) { return BigDecimal.valueOf(v).setScale(2, RoundingMode.DOWN).doubleValue(); }

    static String money(double v) { return String.format(Locale.US, "%.2f", v); }

    static String day(long unix) { return new SimpleDateFormat("yyyy-MM-dd").format(new Date(unix * 1000)); }

    String id() { return String.valueOf(++seq); }

    String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(rnd.nextInt(10));
        return b.toString();
    }

    /**
     * A page of a list sorted newest first by numeric id: the items after the one whose id is lastupdate.
     * Puts lastupdate and islast into datas and returns the page.
     */
    static List<JSONObject> page(List<JSONObject> all, String lastupdate, int size, JSONObject datas) {
        all.sort((a, b) -> Long.compare(num(b.optString("id")), num(a.optString("id"))));
        long after = lastupdate.isEmpty() ? Long.MAX_VALUE : num(lastupdate);
        List<JSONObject> l = new ArrayList<>();
        int rest = 0;
        for (JSONObject j : all) if (num(j.optString("id")) < after) { if (l.size() < size) l.add(j); else rest++; }
        put(datas, "lastupdate", l.isEmpty() ? lastupdate : l.get(l.size() - 1).optString("id"));
        put(datas, "islast", rest == 0 ? 1 : 0);
        return l;
    }

    static long num(String s) {
        try { return Long.parseLong(s); } catch (NumberFormatException e) { return 0; }
    }

    /** {url, width, height}; the size is read from a "-WxH." part of the name (the server draws such images). */
    static JSONObject img(String url) {
        int w = 0, h = 0;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("-(\\d+)x(\\d+)\\.").matcher(url);
        if (m.find()) { w = Integer.parseInt(m.group(1)); h = Integer.parseInt(m.group(2)); }
        return o("url", url, "width", w, "height", h);
    }

    // ---------------------------------------------------------------- users, sessions, money

    JSONObject byTel(String tel) { return first(users.values(), "tel", tel); }

    String login(JSONObject u) {
        String code = UUID.randomUUID().toString().replace("-", "");
        sessions.put(code, u.optString("userid"));
        return code;
    }

    String level(JSONObject u) {
        String l = "1";
        for (JSONObject lv : levels) if (u.optInt("exp") >= lv.optInt("exp")) l = lv.optString("level");
        return l;
    }

    String levelpic(JSONObject u) { return base + "img/level" + level(u) + "-40x40.png"; }

    static String photo(JSONObject u) { return u == null ? "" : u.optString("photo"); }

    static String nick(JSONObject u) { return u == null ? "" : u.optString("nickname"); }

    boolean isVip(JSONObject u) { return u != null && u.optInt("isvip") == 1 && u.optLong("vipendtime") > now(); }

    /** Bids left today (VIPs have more). */
    int postsLeft(JSONObject u) {
        String today = day(now());
        int used = where(bids, b -> b.optString("userid").equals(u.optString("userid")) && day(b.optLong("addtime")).equals(today)).size();
        return Math.max(0, cfg.optInt(isVip(u) ? "vippostlimit" : "postlimit") - used);
    }

    long trialLeft(JSONObject u) { return isVip(u) ? 0 : Math.max(0, u.optLong("trialend") - now()); }

    /** Changes the balance (type 1) or honey (type 2) and writes the account log entry. */
    void change(JSONObject u, int type, double delta, String typename, String remark) {
        String key = type == 1 ? "balance" : "score";
        double old = u.optDouble(key, 0), left = type == 1 ? r2(old + delta) : Math.round(old + delta);
        if (left < 0) throw new Fail(ERR, type == 1 ? "余额不足" : "蜂蜜不足");
        if (type == 1) put(u, key, left); else put(u, key, (long) left);
        String d = type == 1 ? money(Math.abs(delta)) : String.valueOf(Math.round(Math.abs(delta)));
        String was = type == 1 ? money(old) : String.valueOf(Math.round(old)), is = type == 1 ? money(left) : String.valueOf((long) left);
        logs.add(o("id", id(), "userid", u.optString("userid"), "type", type, "oldprice", was,
                "price", (delta < 0 ? "-" : "+") + d, "balance", is, "remark", remark,
                "icon", base + "img/log" + type + "-60x60.png", "addtime", now(), "typename", typename));
    }

    void balance(JSONObject u, double delta, String typename, String remark) { if (delta != 0) change(u, 1, delta, typename, remark); }

    void honey(JSONObject u, double delta, String typename, String remark) { if (delta != 0) change(u, 2, delta, typename, remark); }

    /** A message push to one user ("msg"), kept until socket_msg_deal acknowledges it. */
    void message(JSONObject u, String type, double price, String title, int isvip) {
        JSONObject m = o("msgid", id(), "userid", u.optString("userid"), "type", type, "price", money(price),
                "title", title, "url", base + "h5/specialright", "isvip", isvip, "dealt", 0);
        msgs.add(m);
        pushes.toUser(u.optString("userid"), o("type", "msg", "datas", msgDatas(m)));
    }

    static JSONObject msgDatas(JSONObject m) {
        return o("type", m.optString("type"), "price", m.optString("price"), "title", m.optString("title"),
                "url", m.optString("url"), "msgid", m.optString("msgid"), "isvip", m.optInt("isvip"));
    }

    // ---------------------------------------------------------------- bargain tasks

    JSONObject newTask(String goodsid, int needuser, int winners, int duration) {
        int round = where(tasks, t -> t.optString("goodsid").equals(goodsid)).size() + 1;
        long now = now();
        JSONObject t = o("id", id(), "taskno", String.format("%s%04d", goodsid, round), "goodsid", goodsid,
                "needuser", needuser, "winners", winners, "duration", duration, "addtime", now,
                "endtime", now + duration, "status", 1);
        tasks.add(t);
        return t;
    }

    JSONObject runningTask(String goodsid) {
        for (JSONObject t : tasks) if (t.optString("goodsid").equals(goodsid) && t.optInt("status") == 1) return t;
        return null;
    }

    List<JSONObject> bidsOf(String taskid) {
        List<JSONObject> l = where(bids, b -> b.optString("taskid").equals(taskid));
        l.sort((a, b) -> a.optDouble("price") != b.optDouble("price") ? Double.compare(b.optDouble("price"), a.optDouble("price"))
                : Long.compare(num(a.optString("id")), num(b.optString("id"))));
        return l;
    }

    List<Double> dealPrices(String goodsid) {
        List<Double> l = new ArrayList<>();
        for (JSONObject d : deals) if (d.optString("goodsid").equals(goodsid)) l.add(d.optDouble("price"));
        return l;
    }

    String avgDeal(String goodsid) {
        List<Double> l = dealPrices(goodsid);
        return l.isEmpty() ? "" : money(l.stream().mapToDouble(Double::doubleValue).average().orElse(0));
    }

    /** Ends the tasks whose time ran out (those that filled end at the bid that filled them). */
    void settle() {
        for (JSONObject t : new ArrayList<>(tasks)) {
            if (t.optInt("status") == 1 && t.optLong("endtime") <= now()) {
                end(t);
                pushes.toAll(o("type", "user_postprice", "datas", o("taskid", t.optString("id"), "needuser", t.optInt("needuser"),
                        "postuser", bidsOf(t.optString("id")).size(), "isend", 1, "userid", "", "usernick", "", "photo", "",
                        "price", 0, "goodstitle", goods.get(t.optString("goodsid")).optString("title"), "taskno", t.optString("taskno"))));
            }
        }
    }

    /** The highest bids win the goods at their price; the others get their bid back. A new round starts. */
    void end(JSONObject t) {
        put(t, "status", 2);
        JSONObject g = goods.get(t.optString("goodsid"));
        List<JSONObject> l = bidsOf(t.optString("id"));
        for (int i = 0; i < l.size(); i++) {
            JSONObject b = l.get(i), u = users.get(b.optString("userid"));
            JSONObject ord = first(orders, "id", b.optString("orderid"));
            boolean won = i < t.optInt("winners") && g.optInt("stocks") > 0;
            put(b, "isget", won ? 1 : 0);
            put(b, "rank", i + 1);
            if (won) {
                put(g, "stocks", g.optInt("stocks") - 1);
                put(g, "dealcount", g.optInt("dealcount") + 1);
                deals.add(o("goodsid", g.optString("id"), "userid", u.optString("userid"), "price", b.optDouble("price"), "dealtime", now()));
                put(ord, "status", "unsend");
                ticket(u, ord);
                pushes.toAll(o("type", "notice", "datas", o("noticeid", id(), "photo", photo(u),
                        "remark", nick(u) + " 以¥" + money(b.optDouble("price")) + "还价成功，拍得" + g.optString("title"))));
            } else {
                balance(u, b.optDouble("price"), "还价退款", "还价未成功，退回还价款（" + g.optString("title") + "）");
                put(ord, "status", "lost");
                put(ord, "isreback", 1);
                put(ord, "rebackmoney", b.optDouble("price"));
                put(ord, "rebacktime", now());
            }
        }
        if (g.optInt("stocks") > 0) newTask(g.optString("id"), t.optInt("needuser"), t.optInt("winners"), t.optInt("duration"));
    }

    // ---------------------------------------------------------------- week draw

    String weekNumber(String weekno) {
        JSONObject w = first(weeks, "weekno", weekno);
        return w == null ? "" : w.optString("number");
    }

    String currentWeek() { return String.valueOf(num(weeks.get(weeks.size() - 1).optString("weekno")) + 1); }

    /** Each paid order takes part in this week's draw with a 4-digit number. */
    void ticket(JSONObject u, JSONObject order) {
        tickets.add(o("id", id(), "userid", u.optString("userid"), "weekno", currentWeek(), "orderno", order.optString("orderno"),
                "weeknumber", digits(4), "addtime", now(), "result", 0, "scoreget", "0"));
    }

    /** When the draw time has come: a new winning number; tickets with that number win the week's honey. */
    void drawIfDue() {
        while (nextdraw <= now()) {
            String weekno = currentWeek(), number = digits(4);
            weeks.add(o("weekno", weekno, "number", number));
            for (JSONObject t : tickets) {
                if (!t.optString("weekno").equals(weekno)) continue;
                boolean won = t.optString("weeknumber").equals(number);
                put(t, "result", won ? 1 : 2);
                put(t, "scoreget", won ? String.valueOf(cfg.optInt("weekscore")) : "0");
                if (won) honey(users.get(t.optString("userid")), cfg.optInt("weekscore"), "周周乐", "周周乐第" + weekno + "期中奖");
            }
            System.out.println("[shop] week " + weekno + " drawn: " + number);
            nextdraw += 7 * 86400;
        }
    }
}
