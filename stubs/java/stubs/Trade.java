/*
 * Stand-in for the shop's backend, used by the tests (the real server can't be had). Not app code.
 * Started by the tests with ShopServer.start(); by hand (as in the README) with
 *   mvn -q -B test-compile exec:java -Dexec.mainClass=stubs.ShopServer -Dexec.classpathScope=test
 *
 * Trade: goods, search, favourites, bargain tasks (bids, their pushes and results), orders from form to
 * comment, phone top-up and the pay parameters. WeChat Pay and Alipay are billing services this
 * stand-in cannot reach: it hands out their parameters and their queries answer unpaid; only what
 * honey and balance cover is ever paid.
 */
package stubs;

import static stubs.Store.*;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;

public class Trade extends Acts {

    Trade(Store s) { super(s); }

    private static final Map<String, String> STATUS = new HashMap<>();
    static {
        String[] kv = {"bidding", "还价中", "lost", "未成交，已退款", "unpay", "待付款", "unsend", "待发货", "waitget", "待收货",
                "uncomment", "待评价", "done", "已完成", "cancel", "已取消"};
        for (int i = 0; i < kv.length; i += 2) STATUS.put(kv[i], kv[i + 1]);
    }

    // ---------------------------------------------------------------- goods

    private JSONObject goods(String id) {
        JSONObject g = s.goods.get(id);
        if (g == null) throw fail("商品不存在或已下架");
        return g;
    }

    private String shareUrl(JSONObject g) { return s.base + "h5/goods?id=" + g.optString("id"); }

    private String shareTitle(JSONObject g) { return g.optString("title") + " 还价低至" + money(g.optDouble("saleprice")) + "元"; }

    private JSONArray favUsers(JSONObject g, int max) {
        JSONArray a = new JSONArray();
        for (JSONObject f : s.favorites)
            if (f.optString("goodsid").equals(g.optString("id")) && a.length() < max) a.put(photo(s.users.get(f.optString("userid"))));
        return a;
    }

    private double unitPrice(JSONObject g, JSONObject u) {
        return s.isVip(u) && g.optDouble("vipprice") > 0 ? g.optDouble("vipprice") : g.optDouble("saleprice");
    }

    public JSONObject index(Req r) {
        int page = Math.max(1, r.num("page"));
        String catid = r.str("catid"), sort = r.str("sort_name");
        List<JSONObject> l = where(s.goods.values(), g -> (catid.isEmpty() || g.optString("catid").equals(catid))
                && (!sort.equals("ispost") || s.runningTask(g.optString("id")) != null));
        Comparator<JSONObject> by = sort.equals("sale") ? Comparator.comparingInt(g -> g.optInt("dealcount"))
                : sort.equals("price") ? Comparator.comparingDouble(g -> g.optDouble("saleprice"))
                : sort.equals("recent") ? Comparator.comparingLong(g -> num(g.optString("id"))) : null;
        if (by != null) l.sort(r.str("sort_type").equals("asc") ? by : by.reversed());
        int all = Math.max(1, (l.size() + 9) / 10);
        JSONArray grid = new JSONArray(), top = new JSONArray();
        for (JSONObject g : l.subList(Math.min(l.size(), (page - 1) * 10), Math.min(l.size(), page * 10)))
            grid.put(o("id", g.optString("id"), "title", g.optString("title"), "saleprice", money(g.optDouble("saleprice")),
                    "marketprice", money(g.optDouble("marketprice")), "vipprice", money(g.optDouble("vipprice")),
                    "givescore", String.valueOf(g.optInt("givescore")), "score", String.valueOf(g.optInt("scorepay")),
                    "favcount", where(s.favorites, f -> f.optString("goodsid").equals(g.optString("id"))).size(),
                    "priceshowtype", g.optInt("priceshowtype"), "listimage", img(g.optString("image")), "favusr", favUsers(g, 5)));
        if (page == 1)
            for (JSONObject t : where(s.tasks, t -> t.optInt("status") == 1)) {
                JSONObject g = s.goods.get(t.optString("goodsid"));
                JSONArray dealers = new JSONArray();
                for (JSONObject d : s.deals) if (d.optString("goodsid").equals(g.optString("id"))) dealers.put(photo(s.users.get(d.optString("userid"))));
                top.put(o("id", g.optString("id"), "taskid", t.optString("id"), "title", g.optString("title"), "content", g.optString("content"),
                        "saleprice", money(g.optDouble("saleprice")), "avgdealprice", s.avgDeal(g.optString("id")),
                        "givescore", String.valueOf(g.optInt("givescore")), "dealcount", String.valueOf(g.optInt("dealcount")),
                        "photo", g.optString("image"), "stocks", g.optInt("stocks"), "listimage", img(g.optString("image")), "dealusr", dealers));
            }
        JSONObject pg = o("current", page, "all", all);
        JSONObject root = ok("", o("page", pg));
        put(root, "page", pg); put(root, "toplist", top); put(root, "indexlist", grid);
        return root;
    }

    public JSONObject getgoodsinfo(Req r) {
        JSONObject g = goods(r.str("goodsid")), u = r.user;
        String gid = g.optString("id");
        JSONObject t = s.runningTask(gid);
        List<JSONObject> cs = where(s.gcomments, c -> c.optString("goodsid").equals(gid));
        JSONObject top = cs.isEmpty() ? null : cs.get(cs.size() - 1), cu = top == null ? null : s.users.get(top.optString("userid"));
        JSONArray images = new JSONArray(), banners = new JSONArray();
        for (int i = 0; i < g.optJSONArray("images").length(); i++) images.put(img(g.optJSONArray("images").optString(i)));
        for (int i = 0; i < g.optJSONArray("banners").length(); i++) banners.put(img(g.optJSONArray("banners").optString(i)));
        JSONObject red = o("status", 0, "token", "");
        if (g.has("redbag") && (u == null || !s.redgot.contains(u.optString("userid") + ":" + gid))) {
            String token = UUID.randomUUID().toString().replace("-", "");
            s.redbags.put(token, gid);
            red = o("status", 1, "token", token);
        }
        return ok("", o("taskid", t == null ? "" : t.optString("id"),
                "goods", o("id", gid, "catid", g.optString("catid"), "title", g.optString("title"), "score", String.valueOf(g.optInt("scorepay")),
                        "source", g.optString("source"), "indeximage", g.optString("image"), "scoreimage", g.optString("image"),
                        "content", g.optString("content"), "dealcount", String.valueOf(g.optInt("dealcount")), "commentime", String.valueOf(cs.size()),
                        "saleprice", g.optDouble("saleprice"), "marketprice", g.optDouble("marketprice"), "stocks", g.optInt("stocks"),
                        "givescore", g.optInt("givescore"), "givevipscore", g.optInt("givevipscore"),
                        "percent", r2(g.optDouble("saleprice") * 100 / g.optDouble("marketprice")),
                        "canbuy", g.optInt("canbuy"), "ispost", t == null ? 0 : 1, "favusr", favUsers(g, 8)),
                "sharetitle", shareTitle(g), "shareUrl", shareUrl(g), "images", images, "banners", banners,
                "ads", o("vipbanner", s.base + "img/ad-vip-720x160.png", "usrbanner", s.base + "img/ad-usr-720x160.png"),
                "redbag", red,
                "comments", o("job", "", "title", "买家评价", "photo", photo(cu), "usernick", nick(cu), "content", top == null ? "" : top.optString("content"))));
    }

    public JSONObject getgoodsisfavandpost(Req r) {
        JSONObject u = r.p.containsKey("sessioncode") ? r.me() : null;
        String gid = r.str("goodsid"), uid = u == null ? "" : u.optString("userid");
        JSONObject t = num(r.str("taskid")) > 0 ? first(s.tasks, "id", r.str("taskid")) : s.runningTask(gid);
        JSONObject bid = null;
        if (t != null) for (JSONObject b : s.bids) if (b.optString("taskid").equals(t.optString("id")) && b.optString("userid").equals(uid)) bid = b;
        boolean faved = !where(s.favorites, f -> f.optString("goodsid").equals(gid) && f.optString("userid").equals(uid)).isEmpty();
        return ok("", o("isfaved", faved ? 1 : 0, "ispost", bid == null ? 0 : 1, "postprice", bid == null ? 0 : bid.optDouble("price")));
    }

    public JSONObject addtofavorite(Req r) {
        JSONObject u = r.me(), g = goods(r.str("goodsid"));
        List<JSONObject> mine = where(s.favorites, f -> f.optString("goodsid").equals(g.optString("id")) && f.optString("userid").equals(u.optString("userid")));
        if (!mine.isEmpty()) {
            s.favorites.removeAll(mine);
            return ok("已取消收藏", new JSONObject());
        }
        s.favorites.add(o("id", s.id(), "userid", u.optString("userid"), "goodsid", g.optString("id"), "addtime", now()));
        return ok("收藏成功", new JSONObject());
    }

    public JSONObject userfav(Req r) {
        JSONObject u = r.me(), fav = new JSONObject();
        JSONArray a = new JSONArray();
        for (JSONObject f : page(where(s.favorites, f -> f.optString("userid").equals(u.optString("userid"))), r.str("lastupdate"), 10, fav)) {
            JSONObject g = s.goods.get(f.optString("goodsid"));
            a.put(o("id", f.optString("id"), "goodsid", g.optString("id"), "title", g.optString("title"), "saleprice", money(g.optDouble("saleprice")),
                    "source", g.optString("source"), "score", String.valueOf(g.optInt("scorepay")), "addtime", f.optString("addtime"),
                    "listimage", img(g.optString("image"))));
        }
        return ok("", o("favorite", put(fav, "list", a)));
    }

    public JSONObject wantpostgoods(Req r) {
        JSONObject u = r.me(), g = goods(r.str("goodsid"));
        if (s.runningTask(g.optString("id")) != null) throw fail("该商品正在还价中，快去出价吧");
        String key = u.optString("userid") + ":" + g.optString("id");
        if (first(s.wants, "key", key) != null) throw fail("您已经申请过了，请耐心等待");
        s.wants.add(o("key", key, "goodsid", g.optString("id"), "addtime", now()));
        int n = where(s.wants, w -> w.optString("goodsid").equals(g.optString("id"))).size();
        return ok("申请成功，已有" + n + "人想还价，人数够了就开始", new JSONObject());
    }

    public JSONObject getredbag(Req r) {
        JSONObject u = r.me();
        String gid = s.redbags.remove(r.str("token"));
        if (gid == null) throw fail("红包已失效");
        if (!s.redgot.add(u.optString("userid") + ":" + gid)) throw fail("您已经领过这个红包了");
        JSONObject rb = s.goods.get(gid).optJSONObject("redbag");
        double price = rb.optDouble("price");
        s.balance(u, price, "红包", rb.optString("title"));
        return ok("领取成功", o("redbag", o("price", money(price), "title", rb.optString("title"), "vipremark", "开通会员，购物还有返现",
                "remark", "红包已存入余额", "button", s.isVip(u) ? "知道了" : "开通会员")));
    }

    public JSONObject getgoodscomment(Req r) {
        String gid = goods(r.str("goodsid")).optString("id");
        List<JSONObject> cs = where(s.gcomments, c -> c.optString("goodsid").equals(gid));
        double desc = 0, avg = 0;
        for (JSONObject c : cs) { desc += c.optDouble("description"); avg += (c.optDouble("description") + c.optDouble("speed")) / 2; }
        JSONObject d = o("descscore", cs.isEmpty() ? 5 : r2(desc / cs.size()), "averagescore", cs.isEmpty() ? 5 : r2(avg / cs.size()));
        JSONArray a = new JSONArray();
        for (JSONObject c : page(cs, r.str("lastupdate"), 10, d)) {
            JSONObject u = s.users.get(c.optString("userid"));
            JSONArray pics = new JSONArray();
            for (int i = 0; i < c.optJSONArray("pictures").length(); i++) pics.put(o("url", c.optJSONArray("pictures").optJSONObject(i).optString("url")));
            a.put(o("id", c.optString("id"), "content", c.optString("content"), "level", s.level(u), "photo", photo(u), "agent", "",
                    "goodsid", gid, "usernick", nick(u), "levelpic", s.levelpic(u), "addtime", c.optLong("addtime"), "images", pics));
        }
        return ok("", put(d, "comments", a));
    }

    public JSONObject sharegoods(Req r) {
        goods(r.str("goodsid"));
        JSONObject sh = s.cfg.optJSONObject("share");
        return ok("", o("goods", o("prize", sh.optString("prize")), "dayprize", sh.optJSONObject("dayprize"),
                "today", o("count", 0, "prizerule", sh.optJSONArray("prizerule"))));
    }

    public JSONObject pkprice(Req r) {
        JSONObject g = goods(r.str("goodsid"));
        Map<String, double[]> byDay = new TreeMap<>();
        for (JSONObject d : s.deals)
            if (d.optString("goodsid").equals(g.optString("id"))) {
                double[] sum = byDay.computeIfAbsent(day(d.optLong("dealtime")), k -> new double[2]);
                sum[0] += d.optDouble("price"); sum[1]++;
            }
        JSONArray k = new JSONArray();
        for (Map.Entry<String, double[]> e : byDay.entrySet()) k.put(o("day", e.getKey(), "avgprice", r2(e.getValue()[0] / e.getValue()[1])));
        JSONArray prices = new JSONArray()
                .put(o("pricename", "市场价", "icon", s.base + "img/pk-market-40x40.png", "price", money(g.optDouble("marketprice"))))
                .put(o("pricename", "成交均价", "icon", s.base + "img/pk-deal-40x40.png", "price", s.avgDeal(g.optString("id"))));
        return ok("", o("pricelist", prices, "klist", k));
    }

    public JSONObject search(Req r) {
        JSONArray words = new JSONArray(), list = new JSONArray();
        List<String> hot = new ArrayList<>(s.hotwords);
        List<String> asked = new ArrayList<>(s.searches.keySet());
        asked.sort((a, b) -> s.searches.get(b) - s.searches.get(a));
        for (String w : asked) if (!hot.contains(w) && hot.size() < 8) hot.add(w);
        for (String w : hot) words.put(o("keyword", w));
        for (JSONObject g : s.goods.values())
            if (g.optInt("hot") == 1) list.put(o("id", g.optString("id"), "goodsid", g.optString("id"), "listimage", g.optString("image"),
                    "title", g.optString("title"), "hot", 1, "allsavedpeople", String.valueOf(s.dealPrices(g.optString("id")).size()),
                    "allsavedmoney", money(saved(g))));
        JSONObject root = ok("", new JSONObject());
        put(root, "keywordslist", words); put(root, "goodslist", list);
        return root;
    }

    private double saved(JSONObject g) {
        double sum = 0;
        for (double p : s.dealPrices(g.optString("id"))) sum += g.optDouble("marketprice") - p;
        return sum;
    }

    public JSONObject searchrequest(Req r) {
        String key = r.need("keywords", "请输入关键词");
        s.searches.merge(key, 1, Integer::sum);
        JSONArray a = new JSONArray();
        for (JSONObject g : s.goods.values()) {
            if (!g.optString("title").contains(key) && !g.optString("content").contains(key)) continue;
            JSONObject t = s.runningTask(g.optString("id"));
            a.put(o("id", g.optString("id"), "goodsid", g.optString("id"), "searchimage", g.optString("image"), "title", g.optString("title"),
                    "source", g.optString("source"), "score", String.valueOf(g.optInt("scorepay")),
                    "needuser", t == null ? "0" : String.valueOf(t.optInt("needuser")),
                    "postuser", t == null ? "0" : String.valueOf(s.bidsOf(t.optString("id")).size()),
                    "allsavedpeople", String.valueOf(s.dealPrices(g.optString("id")).size()), "allsavedmoney", money(saved(g))));
        }
        return ok("", o("goodslist", a));
    }

    public JSONObject iwant(Req r) {
        JSONObject u = r.me();
        String key = r.need("keywords", "请输入关键词");
        s.wants.add(o("key", u.optString("userid") + ":" + key, "keywords", key, "addtime", now()));
        return ok("卑职会尽快让库房总管上架该商品", new JSONObject());
    }

    public JSONObject telcharge(Req r) {
        JSONObject u = r.me(), g = goods(r.str("goodsid"));
        return ok("", o("usrinfo", o("tel", u.optString("tel"), "balance", u.optDouble("balance"), "score", u.optInt("score")),
                "ad", o("image", s.base + "img/ad-tel-720x160.png", "url", s.base + "h5/specialright"),
                "pricelist", g.optJSONArray("pricelist")));
    }

    // ---------------------------------------------------------------- bargain tasks

    private JSONObject task(String id) {
        JSONObject t = first(s.tasks, "id", id);
        if (t == null) throw fail("还价活动不存在");
        return t;
    }

    private JSONObject taskOut(JSONObject t) {
        JSONObject g = s.goods.get(t.optString("goodsid"));
        JSONObject cat = first(s.cats, "id", g.optString("catid"));
        List<JSONObject> bs = s.bidsOf(t.optString("id"));
        double sum = 0;
        for (JSONObject b : bs) sum += b.optDouble("price");
        return o("id", t.optString("id"), "catid", g.optString("catid"), "catname", cat == null ? "" : cat.optString("catname"),
                "taskno", t.optString("taskno"), "goodsid", g.optString("id"), "content", g.optString("content"), "source", g.optString("source"),
                "status", String.valueOf(t.optInt("status")), "title", g.optString("title"), "addtime", t.optString("addtime"),
                "endtime", t.optString("endtime"), "listimage", g.optString("image"), "marketprice", g.optDouble("marketprice"),
                "averageprice", bs.isEmpty() ? "" : money(sum / bs.size()), "avgdealprice", s.avgDeal(g.optString("id")),
                "sharetitle", shareTitle(g), "shareUrl", shareUrl(g));
    }

    public JSONObject recgoods(Req r) {
        List<JSONObject> l = where(s.tasks, t -> t.optInt("status") == 1);
        int all = Math.max(1, (l.size() + 4) / 5), page = Math.min(all, Math.max(1, r.num("page")));
        JSONArray a = new JSONArray();
        for (JSONObject t : l.subList(Math.min(l.size(), (page - 1) * 5), Math.min(l.size(), page * 5))) a.put(taskOut(t));
        JSONObject root = ok("", o("page", o("all", all, "next", page >= all ? 1 : page + 1, "current", page)));
        return put(root, "goodslist", a);
    }

    public JSONObject gettaskinfo(Req r) {
        JSONObject t = task(r.str("taskid")), g = s.goods.get(t.optString("goodsid"));
        return ok("", o("taskinfo", taskOut(t), "sharetitle", shareTitle(g), "shareUrl", shareUrl(g)));
    }

    public JSONObject getpostinfo(Req r) {
        JSONObject t = task(r.str("taskid"));
        JSONArray a = new JSONArray();
        List<JSONObject> bs = s.bidsOf(t.optString("id"));
        for (JSONObject b : bs) {
            JSONObject u = s.users.get(b.optString("userid"));
            a.put(o("id", u.optString("userid"), "photo", photo(u), "nickname", nick(u)));
        }
        long left = t.optInt("status") == 1 ? Math.max(0, t.optLong("endtime") - now()) : 0;
        return ok("", o("taskinfo", o("postuser", bs.size(), "needuser", t.optInt("needuser"), "endtime", (int) left), "postlist", a));
    }

    public JSONObject getpostlist(Req r) {
        JSONObject t = task(r.str("taskid"));
        JSONArray a = new JSONArray();
        List<JSONObject> bs = s.bidsOf(t.optString("id"));
        for (int i = 0; i < bs.size(); i++) {
            JSONObject b = bs.get(i), u = s.users.get(b.optString("userid"));
            a.put(o("id", b.optString("id"), "price", b.optDouble("price"), "addtime", b.optString("addtime"), "isget", b.optInt("isget"),
                    "rank", i + 1, "nickname", nick(u), "userid", u.optString("userid"), "photo", photo(u)));
        }
        return ok("", a);
    }

    public JSONObject getlastdeal(Req r) {
        JSONObject g = goods(r.str("goodsid"));
        JSONObject last = null;
        for (JSONObject d : s.deals) if (d.optString("goodsid").equals(g.optString("id"))) last = d;
        JSONObject u = last == null ? null : s.users.get(last.optString("userid"));
        JSONObject rate = s.cfg.optJSONObject("successrate");
        String avg = s.avgDeal(g.optString("id"));
        JSONObject root = ok("", o("hasTrade", last == null ? 0 : 1, "usernick", nick(u), "photo", photo(u),
                "price", last == null ? "" : money(last.optDouble("price")), "dealtime", last == null ? 0 : last.optLong("dealtime"), "goodsid", g.optString("id")));
        return put(root, "successrate", o("saleprice", g.optDouble("saleprice"), "avgdealprice", avg.isEmpty() ? money(g.optDouble("saleprice")) : avg,
                "ltavgdealprice", rate.optDouble("ltavgdealprice"), "egtavgdealprice", rate.optDouble("egtavgdealprice"),
                "eqsaleprice", rate.optDouble("eqsaleprice")));
    }

    /** A bid holds its price from the balance (4009 when the balance falls short) until the task ends. */
    public JSONObject postprice(Req r) {
        JSONObject u = r.me(), t = task(r.str("taskid")), g = s.goods.get(t.optString("goodsid"));
        double price = cents(r.dbl("price"));
        String tid = t.optString("id"), uid = u.optString("userid");
        if (t.optInt("status") != 1) throw fail("本期还价已结束");
        if (price <= 0) throw fail("金额不能小于0");
        if (price > g.optDouble("marketprice")) throw fail("你的还价不能超过" + money(g.optDouble("marketprice")) + "元");
        if (!where(s.bids, b -> b.optString("taskid").equals(tid) && b.optString("userid").equals(uid)).isEmpty()) throw fail("您已经出过价了");
        if (s.postsLeft(u) <= 0) throw fail("今天的还价次数已用完");
        if (u.optDouble("balance") < price) throw new Fail(4009, "余额不足，请先充值");
        s.balance(u, -price, "还价", "还价冻结（" + g.optString("title") + " 第" + t.optString("taskno") + "期）");
        JSONObject ord = newOrder(u, g, "task");
        put(ord, "taskid", tid); put(ord, "unit", price); put(ord, "total", price); put(ord, "balanceused", price);
        put(ord, "ispay", 1); put(ord, "status", "bidding");
        JSONObject def = first(where(s.addresses, a -> a.optString("userid").equals(uid)), "isdefault", "1");
        if (def != null) setAddress(ord, def);
        s.bids.add(o("id", s.id(), "taskid", tid, "userid", uid, "price", price, "addtime", now(), "orderid", ord.optString("id"), "isget", 0));
        int n = s.bidsOf(tid).size();
        if (n >= t.optInt("needuser")) s.end(t);
        s.pushes.toAll(o("type", "user_postprice", "datas", o("taskid", tid, "needuser", t.optInt("needuser"), "postuser", n,
                "isend", t.optInt("status") == 1 ? 0 : 1, "userid", uid, "usernick", nick(u), "photo", photo(u), "price", price,
                "goodstitle", g.optString("title"), "taskno", t.optString("taskno"))));
        return ok("出价成功", new JSONObject());
    }

    // ---------------------------------------------------------------- orders

    static boolean inList(String list, JSONObject o) {
        String st = o.optString("status");
        boolean task = num(o.optString("taskid")) > 0;
        switch (list) {
            case "allorders": return true;
            case "posted": return task;
            case "postunget": return task && (st.equals("bidding") || st.equals("lost"));
            case "postget": return task && !st.equals("bidding") && !st.equals("lost");
            case "serviceorder": return o.optInt("isreback") == 1;
            case "unpayorder": return st.equals("unpay");
            default: return st.equals(list);
        }
    }

    private JSONObject newOrder(JSONObject u, JSONObject g, String kind) {
        String id = s.id();
        JSONObject ord = o("id", id, "orderno", "S" + day(now()).replace("-", "") + id, "userid", u.optString("userid"), "goodsid", g.optString("id"),
                "kind", kind, "taskid", "0", "count", 1, "title", g.optString("title"), "unit", g.optDouble("saleprice"), "transfee", 0.0,
                "total", 0.0, "scoreused", 0, "scorevalue", 0.0, "balanceused", 0.0, "unpay", 0.0, "ispay", 0, "paytype", "",
                "addrid", "", "addtime", now(), "isreback", 0);
        s.orders.add(ord);
        return ord;
    }

    private JSONObject order(Req r) {
        JSONObject u = r.me(), ord = first(s.orders, "id", r.str("orderid"));
        if (ord == null || !ord.optString("userid").equals(u.optString("userid"))) throw fail("订单不存在");
        return ord;
    }

    private void setAddress(JSONObject ord, JSONObject a) {
        for (String k : new String[]{"username", "tel", "province", "addr"}) put(ord, k, a.optString(k));
        put(ord, "addrid", a.optString("id"));
    }

    private boolean needsAddr(JSONObject ord) {
        return ord.optString("addrid").isEmpty() && ord.optString("accountno").isEmpty() && !ord.optString("kind").equals("phone");
    }

    private JSONObject buttons(JSONObject ord) {
        String st = ord.optString("status");
        boolean task = num(ord.optString("taskid")) > 0, noaddr = needsAddr(ord);
        return o("showPostprice", st.equals("bidding") ? 1 : 0, "showAccountlog", st.equals("lost") ? 1 : 0,
                "showSetaddr", (st.equals("unsend") || st.equals("bidding")) && noaddr ? 1 : 0, "showConfirm", st.equals("waitget") ? 1 : 0,
                "showCancel", st.equals("unpay") || st.equals("unsend") && !task ? 1 : 0, "showMention", st.equals("unsend") && !noaddr ? 1 : 0,
                "showPay", st.equals("unpay") ? 1 : 0, "showCommnet", st.equals("uncomment") ? 1 : 0,
                "showService", Arrays.asList("unsend", "waitget", "uncomment", "done").contains(st) ? 1 : 0, "showDetail", 1);
    }

    private JSONObject buttonSet(JSONObject ord, String msg) {
        return ok(msg, o("status", STATUS.get(ord.optString("status")), "buttons", buttons(ord)));
    }

    /** The task fields of an order row or detail (empty for a plain order). */
    private JSONObject withTask(JSONObject ord, JSONObject out) {
        JSONObject t = first(s.tasks, "id", ord.optString("taskid")), b = first(s.bids, "orderid", ord.optString("id"));
        put(out, "taskno", t == null ? "" : t.optString("taskno"));
        put(out, "taskstatus", t == null ? "" : t.optInt("status") == 1 ? "还价中" : "已开奖");
        put(out, "taskneeduser", t == null ? "" : String.valueOf(t.optInt("needuser")));
        put(out, "taskpostuser", t == null ? "" : String.valueOf(s.bidsOf(t.optString("id")).size()));
        put(out, "taskisget", b == null ? "" : String.valueOf(b.optInt("isget")));
        return out;
    }

    private JSONObject row(JSONObject ord) {
        JSONObject g = s.goods.get(ord.optString("goodsid"));
        return withTask(ord, o("id", ord.optString("id"), "orderno", ord.optString("orderno"), "source", g.optString("source"),
                "goodsid", g.optString("id"), "image", g.optString("image"), "title", ord.optString("title"), "count", String.valueOf(ord.optInt("count")),
                "allprice", money(ord.optDouble("total")), "score", String.valueOf(ord.optInt("scoreused")),
                "unpayedprice", money(ord.optDouble("unpay")), "addtime", ord.optString("addtime"), "addrid", ord.optString("addrid"),
                "taskid", (int) num(ord.optString("taskid")), "taskprice", num(ord.optString("taskid")) > 0 ? money(ord.optDouble("unit")) : "",
                "status", STATUS.get(ord.optString("status")), "transcompany", ord.optString("transcompany"), "transid", ord.optString("transid"),
                "tasknoimage", s.base + "img/taskno-60x60.png", "sourceimage", g.optString("sourcelogo"), "buttons", buttons(ord)));
    }

    private JSONObject orders(Req r, String list) {
        JSONObject u = r.me(), d = new JSONObject();
        JSONArray a = new JSONArray();
        for (JSONObject ord : page(where(s.orders, x -> x.optString("userid").equals(u.optString("userid")) && inList(list, x)), r.str("lastupdate"), 10, d))
            a.put(row(ord));
        return ok("", put(d, "orderlist", a));
    }

    public JSONObject allorders(Req r) { return orders(r, "allorders"); }
    public JSONObject posted(Req r) { return orders(r, "posted"); }
    public JSONObject postunget(Req r) { return orders(r, "postunget"); }
    public JSONObject postget(Req r) { return orders(r, "postget"); }
    public JSONObject unsend(Req r) { return orders(r, "unsend"); }
    public JSONObject waitget(Req r) { return orders(r, "waitget"); }
    public JSONObject uncomment(Req r) { return orders(r, "uncomment"); }
    public JSONObject serviceorder(Req r) { return orders(r, "serviceorder"); }
    public JSONObject unpayorder(Req r) { return orders(r, "unpayorder"); }

    public JSONObject orderdetail(Req r) {
        JSONObject ord = order(r), g = s.goods.get(ord.optString("goodsid"));
        String st = ord.optString("status");
        JSONObject info = withTask(ord, o("id", ord.optString("id"), "orderid", ord.optString("id"), "orderno", ord.optString("orderno"),
                "goodsid", g.optString("id"), "source", g.optString("source"), "sourcelogo", g.optString("sourcelogo"),
                "count", String.valueOf(ord.optInt("count")), "image", g.optString("image"), "title", ord.optString("title"),
                "status", STATUS.get(st), "transcompany", ord.optString("transcompany"), "transid", ord.optString("transid"),
                "username", ord.optString("username"), "tel", ord.optString("tel"), "province", ord.optString("province"), "addr", ord.optString("addr"),
                "paytype", ord.optString("paytype"), "isreback", String.valueOf(ord.optInt("isreback")),
                "rebackmoney", ord.has("rebackmoney") ? money(ord.optDouble("rebackmoney")) : "", "rebacktime", ord.optString("rebacktime"),
                "wechatparam", "", "alipayparam", "", "color", ord.optString("color"), "statusimg", s.base + "img/status-" + st + "-60x60.png",
                "statuscode", st, "score", String.valueOf(ord.optInt("scoreused")),
                "finallyPay", money(ord.optInt("ispay") == 1 ? ord.optDouble("total") - ord.optDouble("scorevalue") : ord.optDouble("balanceused")),
                "unpayedprice", money(ord.optDouble("unpay")), "ispay", String.valueOf(ord.optInt("ispay")),
                "transtime", ord.optLong("transtime"), "addtime", ord.optLong("addtime"), "lasturge", ord.optLong("lasturge"),
                "taskprice", num(ord.optString("taskid")) > 0 ? ord.optDouble("unit") : 0, "marketprice", g.optDouble("marketprice"),
                "transfee", ord.optDouble("transfee"), "discount", ord.optDouble("scorevalue"), "goodsprice", ord.optDouble("unit")));
        return ok("", o("buttons", buttons(ord), "orderinfo", info));
    }

    public JSONObject usersuborder(Req r) {
        JSONObject u = r.me(), g = goods(r.str("goodsid"));
        JSONObject d = o("userinfo", o("balance", u.optDouble("balance"), "score", u.optInt("score"), "levelpic", s.levelpic(u)),
                "goods", o("id", g.optString("id"), "listimage", g.optString("image"), "title", g.optString("title"), "stocks", g.optInt("stocks"),
                        "saleprice", unitPrice(g, u), "source", g.optString("source"), "sourcelogo", g.optString("sourcelogo"),
                        "scorepay", g.optInt("scorepay"), "transfee", g.optDouble("transfee"), "isvirtual", g.optInt("isvirtual"),
                        "colors", g.optJSONArray("colors")),
                "rates", s.cfg.optDouble("honeyrate"));
        JSONObject a = first(where(s.addresses, x -> x.optString("userid").equals(u.optString("userid"))), "isdefault", "1");
        if (a != null) put(d, "addr", o("id", a.optString("id"), "username", a.optString("username"), "province", a.optString("province"),
                "addr", a.optString("addr"), "tel", a.optString("tel")));
        return ok("", d);
    }

    /** How much of total honey (first) and then balance cover: {scoreused, scorevalue, balanceused, unpay}. */
    private double[] cover(double total, long honey, double balance, boolean usescore, boolean usebalance) {
        double rate = s.cfg.optDouble("honeyrate");
        long used = usescore ? Math.max(0, Math.min(honey, (long) Math.ceil(r2(total) / rate - 1e-9))) : 0;
        double value = Math.min(r2(total), r2(used * rate)), rest = r2(total - value);
        double bal = usebalance ? Math.max(0, Math.min(r2(balance), rest)) : 0;
        return new double[]{used, value, bal, r2(rest - bal)};
    }

    public JSONObject ordercaculator(Req r) {
        JSONObject u = r.me();
        double total = r.dbl("saleprice") * Math.max(1, r.num("count")) + r.dbl("transfee");
        double[] c = cover(total, u.optLong("score"), u.optDouble("balance"), r.bool("usescore"), r.bool("usebalance"));
        return ok("", o("scoreused", (int) c[0], "balanceused", c[2], "unpay", c[3]));
    }

    /** Takes honey and balance at once; an order they fully cover is paid, any other waits for WeChat Pay/Alipay. */
    public JSONObject usersubordersave(Req r) {
        JSONObject u = r.me(), g = goods(r.str("goodsid"));
        boolean phone = g.has("pricelist");
        JSONObject ord;
        double total;
        if (phone) {
            JSONObject item = first(list(g, "pricelist"), "id", r.str("subgoodsid"));
            if (item == null) throw fail("请选择充值金额");
            if (!isTel(u.optString("tel"))) throw fail("请先绑定手机号");
            total = Double.parseDouble(item.optString(s.isVip(u) ? "vipprice" : "payprice"));
            ord = newOrder(u, g, "phone");
            put(ord, "title", g.optString("title") + item.optString("name") + "（" + u.optString("tel") + "）");
            put(ord, "accountno", u.optString("tel"));
            put(ord, "unit", total);
        } else {
            int count = Math.max(1, r.num("count"));
            if (g.optInt("canbuy") != 1) throw fail("该商品暂不支持购买");
            if (g.optInt("stocks") < count) throw fail("宝贝已售空");
            JSONObject a = null;
            if (g.optInt("isvirtual") == 1) r.need("accountno", "请填写充值号码");
            else {
                a = first(where(s.addresses, x -> x.optString("userid").equals(u.optString("userid"))), "id", r.str("addrid"));
                if (a == null) throw fail("为保证及时收货,请填写收货地址");
            }
            double unit = unitPrice(g, u);
            total = r2(unit * count + g.optDouble("transfee"));
            ord = newOrder(u, g, "goods");
            put(ord, "count", count); put(ord, "unit", unit); put(ord, "transfee", g.optDouble("transfee"));
            put(ord, "color", r.str("color")); put(ord, "remark", r.str("remark")); put(ord, "accountno", r.str("accountno"));
            if (a != null) setAddress(ord, a); else put(ord, "title", g.optString("title") + "（" + r.str("accountno") + "）");
            put(g, "stocks", g.optInt("stocks") - count);
        }
        double[] c = cover(total, u.optLong("score"), u.optDouble("balance"), r.bool("usescore"), r.bool("usebalance"));
        put(ord, "total", total); put(ord, "scoreused", (int) c[0]); put(ord, "scorevalue", c[1]); put(ord, "balanceused", c[2]); put(ord, "unpay", c[3]);
        put(ord, "paytype", phone ? "" : r.str("paytype").isEmpty() ? "支付宝" : r.str("paytype"));
        s.honey(u, -c[0], "购物", "订单" + ord.optString("orderno") + "使用蜂蜜");
        s.balance(u, -c[2], "购物", "订单" + ord.optString("orderno") + "使用余额");
        if (c[3] <= 0) {
            paid(u, g, ord);
            return ok(phone ? "充值成功，话费稍后到账" : "下单成功，已用蜂蜜和余额支付", o("id", ord.optString("id"), "orderid", ord.optString("id"), "price", 0));
        }
        put(ord, "status", "unpay");
        boolean ali = phone || ord.optString("paytype").equals("支付宝");
        return ok("订单已提交，请完成支付", o("id", ord.optString("id"), "orderid", ord.optString("id"), "price", c[3],
                "alipay", ali ? alipay(s, ord, ord.optString("title")) : "", "wechatpay", wxpay(s, ord)));
    }

    /** An order that is paid: a phone top-up is done, goods wait to be sent; it enters the week draw; a VIP gets cash back. */
    private void paid(JSONObject u, JSONObject g, JSONObject ord) {
        put(ord, "ispay", 1);
        put(ord, "status", ord.optString("kind").equals("phone") ? "done" : "unsend");
        put(g, "dealcount", g.optInt("dealcount") + ord.optInt("count"));
        s.ticket(u, ord);
        if (s.isVip(u) && !ord.optString("kind").equals("phone")) {
            int n = ord.optInt("count");
            put(u, "savedmoney", r2(u.optDouble("savedmoney", 0) + (g.optDouble("saleprice") - ord.optDouble("unit")) * n));
            double cash = r2(g.optDouble("vipcash") * n);
            if (cash > 0) {
                put(u, "mycash", r2(u.optDouble("mycash", 0) + cash));
                put(u, "allcash", r2(u.optDouble("allcash", 0) + cash));
                s.message(u, "cashback", cash, "会员购物返现", 1);
            }
        }
    }

    public JSONObject setaddr(Req r) {
        JSONObject ord = order(r), u = r.me();
        JSONObject a = first(where(s.addresses, x -> x.optString("userid").equals(u.optString("userid"))), "id", r.str("addrid"));
        if (a == null) throw fail("地址不存在");
        if (!Arrays.asList("bidding", "unsend", "unpay").contains(ord.optString("status"))) throw fail("订单已发货，不能修改地址");
        setAddress(ord, a);
        return buttonSet(ord, "收货地址已设置");
    }

    public JSONObject ordercancel(Req r) {
        JSONObject ord = order(r), u = r.me();
        String st = ord.optString("status");
        if (!st.equals("unpay") && !(st.equals("unsend") && num(ord.optString("taskid")) == 0)) throw fail("该订单不能取消");
        s.honey(u, ord.optInt("scoreused"), "订单取消", "订单" + ord.optString("orderno") + "取消，退回蜂蜜");
        s.balance(u, ord.optDouble("balanceused"), "订单取消", "订单" + ord.optString("orderno") + "取消，退回余额");
        JSONObject g = s.goods.get(ord.optString("goodsid"));
        if (!ord.optString("kind").equals("phone")) put(g, "stocks", g.optInt("stocks") + ord.optInt("count"));
        put(ord, "status", "cancel");
        if (ord.optDouble("balanceused") > 0 || ord.optInt("scoreused") > 0) {
            put(ord, "isreback", 1); put(ord, "rebackmoney", ord.optDouble("balanceused")); put(ord, "rebacktime", String.valueOf(now()));
        }
        return buttonSet(ord, "订单已取消");
    }

    public JSONObject orderconfirm(Req r) {
        JSONObject ord = order(r), u = r.me();
        if (!ord.optString("status").equals("waitget")) throw fail("订单尚未发货");
        JSONObject g = s.goods.get(ord.optString("goodsid"));
        int honey = g.optInt(s.isVip(u) ? "givevipscore" : "givescore") * ord.optInt("count");
        s.honey(u, honey, "购物赠送", "确认收货赠送蜂蜜（" + ord.optString("title") + "）");
        put(u, "exp", u.optInt("exp") + honey);
        put(ord, "status", "uncomment");
        return buttonSet(ord, honey > 0 ? "已确认收货，获得" + honey + "滴蜂蜜" : "已确认收货");
    }

    /** The stand-in's warehouse answers an urge by sending the order at once. */
    public JSONObject orderurgent(Req r) {
        JSONObject ord = order(r);
        if (!ord.optString("status").equals("unsend")) throw fail("该订单无需催发货");
        if (needsAddr(ord)) throw fail("请先设置收货地址");
        put(ord, "lasturge", now());
        put(ord, "status", "waitget");
        put(ord, "transcompany", "顺丰速运"); put(ord, "transid", "SF" + s.digits(12)); put(ord, "transtime", now());
        return buttonSet(ord, "已提醒卖家，商品已发货");
    }

    public JSONObject orderconsumepay(Req r) {
        JSONObject ord = order(r);
        if (!ord.optString("status").equals("unpay")) throw fail("该订单无需支付");
        boolean ali = !ord.optString("paytype").equals("微信");
        return ok("", o("paytype", ali ? "alipay" : "wechat", "payparam", ali ? alipay(s, ord, ord.optString("title")) : wxpay(s, ord)));
    }

    private JSONObject payQuery(Req r) {
        JSONObject u = r.me(), ord = first(s.orders, "orderno", r.str("orderno"));
        if (ord == null || !ord.optString("userid").equals(u.optString("userid"))) throw fail("订单不存在");
        JSONObject ans = buttonSet(ord, ord.optInt("ispay") == 1 ? "已成功支付" : "尚未收到付款");
        put(ans.optJSONObject("datas"), "ispay", ord.optInt("ispay"));
        return ans;
    }

    public JSONObject wechatorderquery(Req r) { return payQuery(r); }

    public JSONObject alipayorderquery(Req r) { return payQuery(r); }

    public JSONObject addgoodscomment(Req r) {
        JSONObject ord = order(r), u = r.me();
        if (!ord.optString("status").equals("uncomment")) throw fail("该订单不能评价");
        String content = r.need("content", "请输入评价内容");
        if (r.dbl("description") <= 0 || r.dbl("speed") <= 0) throw fail("请为商品打分");
        JSONArray pics = r.str("pictures").isEmpty() ? new JSONArray() : parseArray(r.str("pictures"));
        s.gcomments.add(o("id", s.id(), "goodsid", ord.optString("goodsid"), "userid", u.optString("userid"), "orderid", ord.optString("id"),
                "content", content, "description", r.dbl("description"), "speed", r.dbl("speed"), "pictures", pics, "addtime", now()));
        put(ord, "status", "done");
        return ok("发布评论成功", new JSONObject());
    }

    // ---------------------------------------------------------------- pay parameters (WeChat Pay / Alipay)

    /** A record of money asked from WeChat Pay/Alipay that is not an order (recharge, VIP). It stays unpaid here. */
    static JSONObject payOrder(Store s, JSONObject u, String kind, double price, String paytype, String title) {
        String id = s.id();
        JSONObject p = o("id", id, "orderno", "P" + day(now()).replace("-", "") + id, "userid", u.optString("userid"), "kind", kind,
                "price", price, "unpay", price, "paytype", paytype, "title", title, "ispay", 0, "addtime", now());
        s.payorders.add(p);
        return p;
    }

    static JSONObject wxpay(Store s, JSONObject ord) {
        JSONObject w = s.cfg.optJSONObject("wechat");
        // The prepay_id is made up here from "wx" and 28 random digits, and WeChat Pay is never
        // called. With the real service, a prepay_id is issued by WeChat Pay's unified-order
        // request, so the one handed out here is unknown to WeChat Pay.
        String nonce = UUID.randomUUID().toString().replace("-", ""), prepay = "wx" + s.digits(28), ts = String.valueOf(now());
        String sign = md5("appid=" + w.optString("appid") + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + w.optString("mch_id")
                + "&prepayid=" + prepay + "&timestamp=" + ts + "&key=" + w.optString("key")).toUpperCase(Locale.ROOT);
        put(ord, "prepay_id", prepay);
        return o("appid", w.optString("appid"), "device_info", "APP", "mch_id", w.optString("mch_id"), "nonce_str", nonce, "prepay_id", prepay,
                "result_code", "SUCCESS", "return_code", "SUCCESS", "return_msg", "OK", "sign", sign, "trade_type", "APP",
                "packageValue", "Sign=WXPay", "timeStamp", ts);
    }

    static String alipay(Store s, JSONObject ord, String subject) {
        String biz = o("out_trade_no", ord.optString("orderno"), "total_amount", money(ord.optDouble("unpay")), "subject", subject,
                "product_code", "QUICK_MSECURITY_PAY").toString();
        // The timestamp sent to Alipay is fixed at midnight of today's date. Real Alipay requests
        // carry the actual time of the call in the same "yyyy-MM-dd HH:mm:ss" form.
        String q = "app_id=" + s.cfg.optJSONObject("alipay").optString("app_id") + "&biz_content=" + enc(biz)
                + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp=" + enc(day(now()) + " 00:00:00") + "&version=1.0";
        // The parameters are declared as sign_type=RSA2, but the sign is only a hex MD5 of the
        // whole query string. Real Alipay expects an SHA256withRSA signature, base64-encoded and
        // made with the app's private key over the sorted parameters, so it would reject this
        // sign.
        return q + "&sign=" + enc(md5(q));
    }

    private static String enc(String v) { return URLEncoder.encode(v, StandardCharsets.UTF_8); }

    static String md5(String v) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(v.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
