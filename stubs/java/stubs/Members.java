/*
 * Stand-in for the shop's backend, used by the tests (the real server can't be had). Not app code.
 * Started by the tests with ShopServer.start(); by hand (as in the README) with
 *   mvn -q -B test-compile exec:java -Dexec.mainClass=stubs.ShopServer -Dexec.classpathScope=test
 *
 * Members: boot and socket binding, login and registration, the user centre and wallet, addresses,
 * honey (sign-in wheel, week draw, invites), VIP and the found (community) posts.
 */
package stubs;

import static stubs.Store.*;

import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;

public class Members extends Acts {

    Members(Store s) { super(s); }

    // ---------------------------------------------------------------- system

    public JSONObject systemboot(Req r) {
        JSONObject c = s.cfg, h5 = new JSONObject(), names = c.optJSONObject("h5");
        for (Iterator<String> it = names.keys(); it.hasNext(); ) { String k = it.next(); put(h5, k, s.base + "h5/" + k); }
        return ok("", o("maxscore", c.optInt("maxscore"), "maxdiscount", c.optInt("maxdiscount"), "postremark", c.optString("postremark"),
                "goodscats", s.cats, "foundcats", s.foundcats, "socketurl", "127.0.0.1",
                "socket_msg_need_reback", c.optInt("socket_msg_need_reback"), "button_balance_to_score", c.optInt("button_balance_to_score"),
                "h5links", h5, "androidVersion", c.optInt("androidVersion"), "androidUrl", c.optString("androidUrl"),
                "androidUpdatecon", c.optString("androidUpdatecon"), "timeremark", c.optString("timeremark"),
                "chargepricelist", c.optJSONArray("chargepricelist"), "installbanner", c.optJSONArray("installbanner")));
    }

    public JSONObject bindsocketuid(Req r) {
        String uid = r.me().optString("userid");
        if (!s.pushes.bind(r.str("socketuid"), uid)) throw fail("消息推送程序错误");
        for (JSONObject m : where(s.msgs, m -> m.optString("userid").equals(uid) && m.optInt("dealt") == 0))
            s.pushes.toUser(uid, o("type", "msg", "datas", msgDatas(m)));
        return ok("绑定成功", new JSONObject());
    }

    public JSONObject socket_msg_deal(Req r) {
        JSONObject m = first(s.msgs, "msgid", r.str("msgid"));
        if (m == null || !m.optString("userid").equals(r.me().optString("userid"))) throw fail("消息不存在");
        put(m, "dealt", 1);
        return ok("已处理", new JSONObject());
    }

    // ---------------------------------------------------------------- login and registration

    private String sendCode(String tel) {
        if (!isTel(tel)) throw fail("手机号码格式不正确");
        String code = s.digits(4);
        s.sms.put(tel, code);
        System.out.println("[sms] " + tel + " code " + code);
        return code;
    }

    private void checkCode(String tel, String code) {
        if (code.isEmpty() || !code.equals(s.sms.get(tel))) throw fail("验证码错误");
        s.sms.remove(tel);
    }

    private JSONObject loginAnswer(JSONObject u, String msg) {
        long trial = s.trialLeft(u);
        JSONObject d = o("userid", u.optString("userid"), "sessioncode", s.login(u), "usernick", nick(u), "photo", photo(u),
                "tel", u.optString("tel"), "vipexp", trial > 0 ? 1 : 0, "vipendtime", (int) trial);
        JSONObject root = ok(msg, d);
        for (Iterator<String> it = d.keys(); it.hasNext(); ) { String k = it.next(); put(root, k, d.opt(k)); }
        return root;
    }

    private JSONObject newUser(String tel, String password, String nickname) {
        String id = s.id();
        JSONObject u = o("userid", id, "tel", tel, "password", password.toLowerCase(Locale.ROOT), "nickname", nickname,
                "photo", s.base + "img/u" + id + "-120x120.png", "sex", "", "balance", 0.0, "score", 0, "exp", 0,
                "trialend", now() + s.cfg.optInt("viptrial"), "addtime", now());
        s.users.put(id, u);
        return u;
    }

    public JSONObject checktel(Req r) {
        String tel = r.str("tel");
        if (!isTel(tel)) throw fail("手机号码格式不正确");
        if (s.byTel(tel) != null) throw new Fail(2007, "该手机号已注册，请输入密码");
        sendCode(tel);
        return ok("验证码已发送", new JSONObject());
    }

    public JSONObject regbycode(Req r) {
        String tel = r.str("tel"), password = r.need("password", "请设置密码");
        if (s.byTel(tel) != null) throw new Fail(2007, "该手机号已注册");
        checkCode(tel, r.str("code"));
        JSONObject u = newUser(tel, password, "用户" + tel.substring(tel.length() - 4));
        return loginAnswer(u, "注册成功");
    }

    public JSONObject loginbypassword(Req r) {
        JSONObject u = s.byTel(r.str("userid"));
        if (u == null || !u.optString("password").equalsIgnoreCase(r.str("password"))) throw fail("手机号或密码错误");
        return loginAnswer(u, "登录成功");
    }

    /** The stand-in cannot ask WeChat to swap the code for an account: the code itself names the WeChat account. */
    public JSONObject wechatlogin(Req r) {
        String openid = r.need("code", "微信授权失败");
        JSONObject u = s.users.get(s.wechat.getOrDefault(openid, ""));
        if (u == null) {
            u = newUser("", "", "微信用户");
            s.wechat.put(openid, u.optString("userid"));
        }
        return loginAnswer(u, "登录成功");
    }

    public JSONObject getcode(Req r) {
        sendCode(r.str("tel"));
        return ok("验证码已发送，请注意查收", new JSONObject());
    }

    public JSONObject bindbycode(Req r) {
        JSONObject u = r.me();
        String tel = r.str("tel");
        JSONObject other = s.byTel(tel);
        if (other != null && other != u) throw fail("该手机号已绑定其他账号");
        checkCode(tel, r.str("code"));
        put(u, "tel", tel);
        return ok("绑定成功", new JSONObject());
    }

    // ---------------------------------------------------------------- user centre and wallet

    private int count(JSONObject u, String list) {
        return where(s.orders, x -> x.optString("userid").equals(u.optString("userid")) && Trade.inList(list, x)).size();
    }

    public JSONObject usercenter(Req r) {
        JSONObject u = r.me();
        int won = where(s.bids, b -> b.optString("userid").equals(u.optString("userid")) && b.optInt("isget") == 1).size();
        return ok("", o("scoreremark", s.cfg.optString("scoreremark"), "ad", s.cfg.optJSONObject("ad"),
                "userinfo", o("isvip", s.isVip(u) ? 1 : 0, "vipcode", vipcode(u), "vipno", u.optString("vipno"),
                        "vipendtime", u.optLong("vipendtime"), "todaypostlimit", s.postsLeft(u), "allsavedmoney", money(u.optDouble("savedmoney", 0)),
                        "username", u.optString("username", u.optString("tel")), "level", s.level(u), "photo", photo(u), "nickname", nick(u),
                        "exp", String.valueOf(u.optInt("exp")), "balance", money(u.optDouble("balance")), "score", String.valueOf(u.optLong("score")),
                        "levelpic", s.levelpic(u), "postgettimes", String.valueOf(won),
                        "postget", count(u, "postget"), "unsend", count(u, "unsend"), "unget", count(u, "postunget"),
                        "uncomment", count(u, "uncomment"), "posted", count(u, "posted"), "waitget", count(u, "waitget"),
                        "reback", count(u, "serviceorder"), "unpay", count(u, "unpayorder"))));
    }

    private String vipcode(JSONObject u) { return s.cfg.optString("vipcode") + u.optString("userid"); }

    public JSONObject userinfo(Req r) {
        JSONObject u = r.me();
        int v = u.optInt("isverify");
        return ok("", o("photo", photo(u), "nickname", nick(u), "sex", u.optString("sex"), "username", u.optString("username"),
                "tel", u.optString("tel"), "accountype", u.optString("accountype"), "accountno", u.optString("accountno"),
                "idcard", u.optString("idcard"), "verifystatus", new String[]{"未认证", "已认证", "认证失败", "审核中"}[v], "isverify", v));
    }

    public JSONObject userinfosave(Req r) {
        JSONObject u = r.me();
        if (r.str("savetype").equals("base")) {
            if (r.p.containsKey("nickname")) {
                String n = r.need("nickname", "昵称不能为空");
                if (n.length() > 8) throw fail("昵称不能超过8个字");
                put(u, "nickname", n);
            } else if (r.p.containsKey("sex")) {
                if (!r.str("sex").equals("男") && !r.str("sex").equals("女")) throw fail("性别不正确");
                put(u, "sex", r.str("sex"));
            } else if (r.p.containsKey("tel")) {
                if (!isTel(r.str("tel"))) throw fail("手机号码格式不正确");
                JSONObject other = s.byTel(r.str("tel"));
                if (other != null && other != u) throw fail("该手机号已被使用");
                put(u, "tel", r.str("tel"));
            } else if (r.p.containsKey("photo")) {
                put(u, "photo", r.need("photo", "头像上传失败"));
            } else throw fail("没有要修改的内容");
            return ok("修改成功", new JSONObject());
        }
        if (!r.str("savetype").equals("verify")) throw fail("未知的修改类型");
        if (r.p.containsKey("accountno")) {
            String type = r.str("accountype");
            if (!type.equals("支付宝") && !type.equals("微信")) throw fail("请选择账户类型");
            put(u, "accountno", r.need("accountno", "请输入收款账号"));
            put(u, "accountype", type);
            return ok("收款账户已保存", new JSONObject());
        }
        if (u.optInt("isverify") == 1 || u.optInt("isverify") == 3) throw fail("实名认证已提交，无需重复提交");
        String name = r.need("username", "请输入真实姓名"), card = r.str("idcard");
        if (!card.matches("\\d{17}[\\dXx]")) throw fail("身份证号码不正确");
        put(u, "idcardpic", r.need("idcardpic", "请上传身份证正面照片"));
        put(u, "idcardbackpic", r.need("idcardbackpic", "请上传身份证反面照片"));
        put(u, "username", name);
        put(u, "idcard", card);
        put(u, "isverify", 3);
        return ok("已提交审核", new JSONObject());
    }

    public JSONObject accountlog(Req r) {
        JSONObject u = r.me();
        int type = r.num("type");
        List<JSONObject> l = where(s.logs, x -> x.optString("userid").equals(u.optString("userid")) && (type == 0 || x.optInt("type") == type));
        double all = u.optDouble("balance") + u.optLong("score") * s.cfg.optDouble("honeyrate");
        JSONObject d = o("userinfo", o("balance", money(u.optDouble("balance")), "score", String.valueOf(u.optLong("score")), "all", money(all)));
        put(d, "loglist", page(l, r.str("lastupdate"), 10, d));
        return ok("", d);
    }

    private int cashLeft(JSONObject u) {
        String today = day(now());
        return Math.max(0, s.cfg.optInt("cashperday") - where(s.logs, x -> x.optString("userid").equals(u.optString("userid"))
                && x.optString("typename").equals("提现") && day(x.optLong("addtime")).equals(today)).size());
    }

    public JSONObject getcach(Req r) {
        JSONObject u = r.me();
        if (u.optString("accountno").isEmpty()) throw fail("请先在个人资料中设置收款账户");
        return ok("", o("cashrate", s.cfg.optDouble("cashrate"), "tip", s.cfg.optString("cashtip"), "cashcount", String.valueOf(cashLeft(u)),
                "userinfo", o("username", u.optString("username"), "accountype", u.optString("accountype"),
                        "accountno", u.optString("accountno"), "balance", u.optDouble("balance"))));
    }

    public JSONObject getcachsave(Req r) {
        JSONObject u = r.me();
        double price = cents(r.dbl("price"));
        if (u.optString("accountno").isEmpty()) throw fail("请先在个人资料中设置收款账户");
        if (price <= 0) throw fail("请输入提现金额");
        if (price > u.optDouble("balance")) throw fail("您的余额不足");
        if (cashLeft(u) <= 0) throw fail("今日提现次数已用完");
        double fee = r2(price * s.cfg.optDouble("cashrate"));
        s.balance(u, -price, "提现", "提现到" + u.optString("accountype") + " " + u.optString("accountno") + "，手续费" + money(fee) + "元");
        return ok("提现申请已提交，实际到账" + money(price - fee) + "元", new JSONObject());
    }

    public JSONObject balancetoscore(Req r) {
        JSONObject u = r.me();
        double price = cents(r.dbl("price"));
        if (price < 1) throw fail("金额不能小于1元");
        if (price > u.optDouble("balance")) throw fail("您的余额不足");
        long honey = Math.round(price * s.cfg.optInt("balancetoscore"));
        s.balance(u, -price, "兑换蜂蜜", "余额兑换" + honey + "滴蜂蜜");
        s.honey(u, honey, "兑换蜂蜜", "余额" + money(price) + "元兑换");
        return ok("兑换成功，获得" + honey + "滴蜂蜜", new JSONObject());
    }

    /** Recharge goes through WeChat Pay / Alipay only: the answer hands out pay parameters; nothing is credited here. */
    public JSONObject chargesave(Req r) {
        JSONObject u = r.me();
        double price = cents(r.dbl("price"));
        String paytype = r.str("paytype");
        if (price < 1) throw fail("充值金额不能低于1元");
        if (!paytype.equals("支付宝") && !paytype.equals("微信")) throw fail("请选择支付方式");
        JSONObject p = Trade.payOrder(s, u, "recharge", price, paytype, "余额充值");
        return ok("请完成支付", o("id", p.optString("id"), "orderid", p.optString("id"), "price", price,
                "alipay", paytype.equals("支付宝") ? Trade.alipay(s, p, "余额充值") : "", "wechatpay", Trade.wxpay(s, p)));
    }

    public JSONObject feedback(Req r) {
        JSONObject u = r.me();
        int type = r.num("type");
        String content = r.str("content");
        if (type < 1 || type > 3) throw fail("请选择反馈类型");
        if (content.length() < 8) throw fail("反馈内容不能少于8个字");
        if (type == 3 && r.str("phone").isEmpty()) throw fail("请填写手机型号");
        s.feedback.add(o("id", s.id(), "userid", u.optString("userid"), "type", type, "content", content, "phone", r.str("phone"), "addtime", now()));
        return ok("感谢你的反馈，我们会认真阅读。", new JSONObject());
    }

    // ---------------------------------------------------------------- addresses

    private List<JSONObject> addrs(JSONObject u) { return where(s.addresses, a -> a.optString("userid").equals(u.optString("userid"))); }

    private JSONObject addr(JSONObject u, String id) {
        JSONObject a = first(addrs(u), "id", id);
        if (a == null) throw fail("地址不存在");
        return a;
    }

    private void onlyDefault(JSONObject u, JSONObject a) {
        for (JSONObject x : addrs(u)) put(x, "isdefault", x == a ? 1 : 0);
    }

    public JSONObject useraddr(Req r) {
        JSONArray a = new JSONArray();
        for (JSONObject x : addrs(r.me()))
            a.put(o("id", x.optString("id"), "username", x.optString("username"), "province", x.optString("province"), "addr", x.optString("addr"),
                    "tel", x.optString("tel"), "addtime", x.optString("addtime"), "isdefault", x.optInt("isdefault")));
        return ok("", a);
    }

    public JSONObject useraddredit(Req r) {
        JSONObject u = r.me();
        String name = r.need("username", "请填写收货人"), tel = r.str("tel"), prov = r.need("province", "请选择所在地区"), ad = r.need("addr", "请填写详细地址");
        if (!isTel(tel)) throw fail("手机号码格式不正确");
        boolean edit = !r.str("addrid").isEmpty();
        JSONObject a = edit ? addr(u, r.str("addrid")) : o("id", s.id(), "userid", u.optString("userid"), "addtime", now());
        put(a, "username", name); put(a, "tel", tel); put(a, "province", prov); put(a, "addr", ad);
        if (!edit) { put(a, "isdefault", 0); s.addresses.add(a); }
        if (r.num("isdefault") == 1 || addrs(u).size() == 1) onlyDefault(u, a);
        return ok(edit ? "修改成功" : "添加成功", edit ? new JSONObject() : o("addrid", a.optString("id")));
    }

    public JSONObject useraddrsetdefault(Req r) {
        JSONObject u = r.me();
        onlyDefault(u, addr(u, r.str("id")));
        return ok("设置成功", new JSONObject());
    }

    public JSONObject pubdelete(Req r) {
        JSONObject u = r.me();
        String id = r.str("id"), mdb = r.str("mdb");
        List<JSONObject> table = mdb.equals("favorite") ? s.favorites : mdb.equals("useraddr") ? s.addresses : mdb.equals("found") ? s.found : null;
        if (table == null) throw fail("未知的删除类型");
        JSONObject x = first(table, "id", id);
        if (x == null || !x.optString("userid").equals(u.optString("userid"))) throw fail("记录不存在");
        table.remove(x);
        if (mdb.equals("useraddr") && x.optInt("isdefault") == 1 && !addrs(u).isEmpty()) onlyDefault(u, addrs(u).get(0));
        return ok("删除成功", new JSONObject());
    }

    // ---------------------------------------------------------------- honey: centre, sign-in wheel, week draw, invites

    public JSONObject score(Req r) {
        JSONObject u = r.me();
        JSONArray dyn = new JSONArray(), groups = new JSONArray();
        for (JSONObject p : lastOf(s.prizelog, 5)) dyn.put(o("id", p.optString("id"), "title", p.optString("usernick") + " 抽中" + p.optString("remark")));
        for (JSONObject c : s.cats) {
            JSONArray gl = new JSONArray();
            for (JSONObject g : s.goods.values())
                if (g.optString("catid").equals(c.optString("id")) && g.optInt("isvirtual") == 0)
                    gl.put(o("id", g.optString("id"), "goodsid", g.optString("id"), "title", g.optString("title"),
                            "score", String.valueOf(g.optInt("scorepay")), "scoreimage", g.optString("image")));
            JSONObject ci = img(c.optString("icon"));
            groups.put(o("catid", c.optString("id"), "catname", c.optString("catname"), "catimage", ci.optString("url"),
                    "catimage_width", ci.optInt("width"), "catimage_height", ci.optInt("height"), "goodslist", gl));
        }
        JSONObject home = s.cfg.optJSONObject("scorehome");
        return ok("", o("userinfo", o("nickname", nick(u), "photo", photo(u), "tel", u.optString("tel"), "level", s.level(u),
                "score", String.valueOf(u.optLong("score")), "levelpic", s.levelpic(u)),
                "notice", home.optJSONArray("notice"), "banner", home.optJSONArray("banner"), "dynamic", dyn, "scoregoods", groups));
    }

    private static List<JSONObject> lastOf(List<JSONObject> l, int n) {
        List<JSONObject> c = new ArrayList<>(l.subList(Math.max(0, l.size() - n), l.size()));
        Collections.reverse(c);
        return c;
    }

    public JSONObject scoregoods(Req r) {
        String catid = r.str("catid"), field = r.str("field"), sex = r.str("sex");
        int smin = r.num("score_min"), smax = r.num("score_max"), dmin = r.num("discount_min"), dmax = r.num("discount_max");
        int page = Math.max(1, r.num("page"));
        List<JSONObject> l = where(s.goods.values(), g -> g.optInt("isvirtual") == 0 && (catid.isEmpty() || g.optString("catid").equals(catid))
                && g.optInt("scorepay") >= smin && (smax <= 0 || g.optInt("scorepay") <= smax)
                && discount(g) >= dmin && (dmax <= 0 || discount(g) <= dmax)
                && (sex.isEmpty() || g.optString("sex").isEmpty() || g.optString("sex").equals(sex)));
        Comparator<JSONObject> by = field.equals("price") ? Comparator.comparingDouble(g -> g.optDouble("saleprice"))
                : field.equals("discountscore") ? Comparator.comparingLong(this::discountScore) : Comparator.comparingInt(g -> g.optInt("dealcount"));
        l.sort(r.str("sort").equals("asc") ? by : by.reversed());
        JSONArray out = new JSONArray();
        for (JSONObject g : l.subList(Math.min(l.size(), (page - 1) * 10), Math.min(l.size(), page * 10)))
            out.put(o("id", g.optString("id"), "goodsid", g.optString("id"), "title", g.optString("title"), "score", String.valueOf(g.optInt("scorepay")),
                    "saleprice", money(g.optDouble("saleprice")), "source", g.optString("source"), "discountscore", String.valueOf(discountScore(g)),
                    "scoreimage", img(g.optString("image"))));
        return ok("", o("pages", o("currentpage", page), "goodslist", out));
    }

    /** The discount in percent of the market price (e.g. 67 for 199 of 299). */
    static int discount(JSONObject g) { return (int) (g.optDouble("saleprice") * 100 / g.optDouble("marketprice")); }

    /** The honey worth of what the goods saves against its market price. */
    private long discountScore(JSONObject g) {
        return Math.round((g.optDouble("marketprice") - g.optDouble("saleprice")) / s.cfg.optDouble("honeyrate"));
    }

    /** Opening the sign-in page signs in for today: one more spin, and the run of days goes on or starts again. */
    public JSONObject myprize(Req r) {
        JSONObject u = r.me();
        String today = day(now()), yesterday = day(now() - 86400);
        if (!today.equals(u.optString("signday"))) {
            put(u, "signdays", yesterday.equals(u.optString("signday")) ? u.optInt("signdays") + 1 : 1);
            put(u, "signday", today);
            put(u, "prizetimes", u.optInt("prizetimes") + 1);
        }
        JSONArray log = new JSONArray(), mine = new JSONArray();
        for (JSONObject p : lastOf(s.prizelog, 20)) log.put(p);
        for (JSONObject p : lastOf(where(s.prizelog, p -> p.optString("userid").equals(u.optString("userid"))), 7))
            mine.put(o("rank", p.optString("rank"), "prizeimage", p.optString("prizeimage"), "daystr", day(p.optLong("addtime"))));
        return ok("", o("userinfo", o("prizetimes", u.optInt("prizetimes"), "days", u.optInt("signdays")),
                "config", o("bgimage", o("url", s.base + "img/wheel-bg-720x720.png")), "prizelog", log, "myprizelist", mine));
    }

    public JSONObject getprize(Req r) {
        JSONObject u = r.me();
        if (u.optInt("prizetimes") <= 0) throw fail("今天没有抽奖机会了");
        put(u, "prizetimes", u.optInt("prizetimes") - 1);
        int total = 0;
        for (JSONObject p : s.prizes) total += p.optInt("weight");
        int pick = s.rnd.nextInt(total);
        JSONObject prize = s.prizes.get(0);
        for (JSONObject p : s.prizes) { pick -= p.optInt("weight"); if (pick < 0) { prize = p; break; } }
        int honey = prize.optInt("score");
        String msg = honey > 0 ? "恭喜您获得" + prize.optString("rank") + "：" + honey + "滴蜂蜜" : "谢谢参与，明天再来";
        if (honey > 0) {
            s.honey(u, honey, "签到抽奖", "签到抽奖" + prize.optString("rank"));
            s.prizelog.add(o("id", s.id(), "userid", u.optString("userid"), "photo", photo(u), "usernick", nick(u), "addtime", now(),
                    "remark", honey + "滴蜂蜜", "rank", prize.optString("rank"), "orderrank", String.valueOf(s.prizes.indexOf(prize) + 1),
                    "prizeimage", prize.optString("image")));
        }
        return ok(msg, o("prizeinfo", o("isget", honey > 0 ? 1 : 0, "msg", msg, "degree", prize.optInt("degree")),
                "userinfo", o("prizetimes", u.optInt("prizetimes"))));
    }

    private JSONObject ticketOut(JSONObject t) {
        JSONObject u = s.users.get(t.optString("userid"));
        return o("id", t.optString("id"), "userid", t.optString("userid"), "nickname", nick(u), "orderno", t.optString("orderno"),
                "result", String.valueOf(t.optInt("result")), "scoreget", t.optString("scoreget"), "weeknumber", t.optString("weeknumber"),
                "addtime", t.optLong("addtime"), "weekno", t.optString("weekno"));
    }

    public JSONObject weekprize(Req r) {
        JSONObject u = r.me();
        s.drawIfDue();
        JSONObject last = s.weeks.get(s.weeks.size() - 1);
        JSONArray lucky = new JSONArray(), mine = new JSONArray();
        for (JSONObject t : lastOf(where(s.tickets, t -> t.optInt("result") == 1), 10)) lucky.put(ticketOut(t));
        String week = s.currentWeek();
        for (JSONObject t : where(s.tickets, t -> t.optString("userid").equals(u.optString("userid")) && t.optString("weekno").equals(week)))
            mine.put(ticketOut(t));
        return ok("", o("nexttime", Math.max(1, s.nextdraw - now()),
                "lastweek", o("id", last.optString("weekno"), "weekno", last.optString("weekno"), "number", last.optString("number")),
                "lucker", lucky, "myrecord", mine));
    }

    public JSONObject myweekprize(Req r) {
        JSONObject u = r.me();
        JSONArray a = new JSONArray();
        for (JSONObject t : lastOf(where(s.tickets, t -> t.optString("userid").equals(u.optString("userid"))), 50))
            a.put(o("id", t.optString("id"), "orderno", t.optString("orderno"), "result", t.optInt("result"), "addtime", t.optLong("addtime")));
        return ok("", a);
    }

    private int friends(JSONObject u) { return where(s.users.values(), x -> x.optString("inviter").equals(u.optString("userid"))).size(); }

    private JSONObject inviter(JSONObject u) {
        int f = friends(u);
        return o("id", u.optString("userid"), "photo", photo(u), "nickname", nick(u), "friends", String.valueOf(f),
                "scoreget", String.valueOf(f * s.cfg.optInt("invitescore")));
    }

    public JSONObject inviterank(Req r) {
        List<JSONObject> l = where(s.users.values(), u -> friends(u) > 0);
        l.sort((a, b) -> friends(b) - friends(a));
        JSONArray a = new JSONArray();
        for (int i = 0; i < l.size(); i++) a.put(put(inviter(l.get(i)), "rank", i + 1));
        return ok("", o("ranklist", a));
    }

    public JSONObject myinviterank(Req r) { return ok("", new JSONArray().put(inviter(r.me()))); }

    public JSONObject myinvitelink(Req r) { return ok("", o("link", s.base + "h5/invite?code=" + vipcode(r.me()))); }

    // ---------------------------------------------------------------- VIP

    private JSONArray cardNumbers() {
        JSONArray a = new JSONArray();
        while (a.length() < 6) {
            String no = "88" + s.digits(6);
            if (first(s.users.values(), "vipno", no) == null) a.put(o("id", no, "cardno", no));
        }
        return a;
    }

    public JSONObject buyvip(Req r) {
        return ok("", o("argeement", s.vip.optString("argeement"), "banner", s.vip.optJSONArray("banner"), "icons", s.vip.optJSONArray("icons"),
                "viptype", s.vip.optJSONArray("viptype"), "vipcard", cardNumbers()));
    }

    public JSONObject getvipno(Req r) { return ok("", cardNumbers()); }

    /** VIP is bought from the balance; when the balance falls short, the answer hands out pay parameters instead. */
    public JSONObject buyvipsave(Req r) {
        JSONObject u = r.me(), opt = first(list(s.vip, "viptype"), "id", r.str("vipid"));
        if (opt == null) throw fail("请选择会员类型");
        String card = r.str("cardno");
        if (!card.isEmpty() && (!card.matches("\\d{8}") || first(s.users.values(), "vipno", card) != null && !card.equals(u.optString("vipno"))))
            throw fail("该会员号已被占用，请换一个");
        double price = opt.optDouble("price");
        if (u.optDouble("balance") < price) {
            JSONObject p = Trade.payOrder(s, u, "vip", price, "", "开通" + opt.optString("name"));
            put(p, "vipid", opt.optString("id"));
            return ok("余额不足，请选择支付方式", o("success", 0, "wechatpay", Trade.wxpay(s, p), "alipayparam", Trade.alipay(s, p, "开通" + opt.optString("name"))));
        }
        s.balance(u, -price, "开通会员", "开通" + opt.optString("name"));
        long from = Math.max(now(), s.isVip(u) ? u.optLong("vipendtime") : 0);
        put(u, "isvip", 1);
        put(u, "vipendtime", from + Math.round(opt.optDouble("times") * 365 * 86400));
        put(u, "vipprice", price);
        if (!card.isEmpty() || u.optString("vipno").isEmpty()) put(u, "vipno", card.isEmpty() ? "88" + s.digits(6) : card);
        put(u, "trialend", 0);
        return ok("开通成功，已从余额支付" + money(price) + "元", o("success", 1));
    }

    public JSONObject vipcenter(Req r) {
        JSONObject u = r.me();
        double cheapest = Double.MAX_VALUE;
        for (JSONObject opt : list(s.vip, "viptype")) cheapest = Math.min(cheapest, opt.optDouble("price"));
        double paid = u.optDouble("vipprice", cheapest);
        JSONObject vc = s.cfg.optJSONObject("vipcentre");
        return ok("", o("helpurl", s.base + "h5/viphelp", "inviteurl", s.base + "h5/invite?code=" + vipcode(u),
                "user", o("tel", u.optString("tel"), "vipcode", vipcode(u), "vipendtime", u.optLong("vipendtime"), "vipno", u.optString("vipno"),
                        "savedmoney", u.optDouble("savedmoney", 0), "vipneedprice", paid,
                        "allcash", money(u.optDouble("allcash", 0)), "mycash", money(u.optDouble("mycash", 0))),
                "ad", vc.optJSONArray("ad"), "special", vc.optJSONArray("special")));
    }

    public JSONObject vipgetcash(Req r) {
        JSONObject u = r.me();
        double cash = u.optDouble("mycash", 0);
        if (!s.isVip(u)) throw fail("开通会员后才能兑换返现");
        if (cash <= 0) throw fail("暂无可兑换的返现");
        s.balance(u, cash, "会员返现", "会员返现兑换到余额");
        put(u, "mycash", 0.0);
        return ok("已兑换" + money(cash) + "元到余额", new JSONObject());
    }

    public JSONObject tryvip(Req r) {
        JSONObject u = r.me();
        long left = s.trialLeft(u);
        return ok("", o("user", o("nickname", nick(u), "photo", photo(u),
                        "remark", left > 0 ? "会员体验剩余" + (left + 59) / 60 + "分钟" : "会员体验已结束"),
                "remark", o("title", "会员体验", "shorttitle", "购物返现", "content", "体验期间下单可看到会员能拿到的返现，开通会员即可真正到账。")));
    }

    /** During the trial: shows (by a "msg" push) the cash-back a VIP would get; nothing is credited. At most 7. */
    public JSONObject getexpcash(Req r) {
        JSONObject u = r.me();
        JSONArray amounts = s.cfg.optJSONArray("expcash");
        int n = u.optInt("expcount");
        if (s.trialLeft(u) <= 0 || n >= amounts.length()) throw fail("会员体验已结束");
        put(u, "expcount", n + 1);
        s.message(u, "taste", amounts.optDouble(n), "开通会员可得返现", 0);
        return ok("", new JSONObject());
    }

    // ---------------------------------------------------------------- found posts

    private JSONObject post(String id) {
        JSONObject f = first(s.found, "id", id);
        if (f == null) throw fail("该分享已删除");
        return f;
    }

    private JSONObject comment(JSONObject c, String viewer) {
        JSONObject u = s.users.get(c.optString("userid"));
        JSONArray likes = c.optJSONArray("likes");
        return o("id", c.optString("id"), "foundid", c.optString("foundid"), "nickname", nick(u), "photo", photo(u), "level", s.level(u),
                "content", c.optString("content"), "addtime", c.optLong("addtime"), "isshow", "1", "liketimes", likes.length(),
                "levelpic", s.levelpic(u), "isthumb", has(likes, viewer) ? 1 : 0);
    }

    private static boolean has(JSONArray a, String v) {
        for (int i = 0; a != null && i < a.length(); i++) if (a.optString(i).equals(v)) return true;
        return false;
    }

    private JSONObject comments(Req r, String foundid) {
        JSONObject d = new JSONObject();
        JSONArray a = new JSONArray();
        for (JSONObject c : page(where(s.fcomments, c -> c.optString("foundid").equals(foundid)), r.str("lastupdate"), 10, d))
            a.put(comment(c, r.uid()));
        return put(d, "list", a);
    }

    public JSONObject getfoundlist(Req r) {
        String catid = r.str("catid");
        JSONObject d = new JSONObject();
        JSONArray a = new JSONArray();
        for (JSONObject f : page(where(s.found, f -> catid.isEmpty() || f.optString("catid").equals(catid)), r.str("lastupdate"), 10, d)) {
            JSONObject u = s.users.get(f.optString("userid"));
            a.put(o("id", f.optString("id"), "title", f.optString("title"), "indeximage", f.optJSONObject("indeximage"), "photo", photo(u),
                    "nickname", nick(u), "readtimes", String.valueOf(f.optInt("readtimes")), "addtime", f.optString("addtime")));
        }
        return ok("", put(d, "foundlist", a));
    }

    public JSONObject userfound(Req r) {
        JSONObject u = r.me(), d = new JSONObject();
        JSONArray a = new JSONArray();
        for (JSONObject f : page(where(s.found, f -> f.optString("userid").equals(u.optString("userid"))), r.str("lastupdate"), 10, d))
            a.put(o("id", f.optString("id"), "title", f.optString("title"), "indeximage", f.optJSONObject("indeximage"),
                    "readtimes", String.valueOf(f.optInt("readtimes")), "liketimes", String.valueOf(f.optJSONArray("likes").length()),
                    "addtime", f.optString("addtime")));
        return ok("", put(d, "foundlist", a));
    }

    public JSONObject getfound(Req r) {
        JSONObject f = post(r.str("foundid")), u = s.users.get(f.optString("userid"));
        put(f, "readtimes", f.optInt("readtimes") + 1);
        JSONObject cat = first(s.foundcats, "id", f.optString("catid"));
        String fid = f.optString("id");
        JSONObject info = o("id", fid, "title", f.optString("title"), "content", f.optString("content"), "addtime", f.optString("addtime"),
                "readtimes", String.valueOf(f.optInt("readtimes")), "nickname", nick(u), "photo", photo(u), "level", s.level(u),
                "levelpic", s.levelpic(u), "catid", f.optString("catid"), "catname", cat == null ? "" : cat.optString("cname"),
                "liketimes", f.optJSONArray("likes").length(), "commenttimes", where(s.fcomments, c -> c.optString("foundid").equals(fid)).size(),
                "isthumb", has(f.optJSONArray("likes"), r.uid()) ? 1 : 0, "indeximage", f.optJSONObject("indeximage"),
                "banners", f.optJSONArray("images"));
        return ok("", o("foundinfo", info, "commentlist", comments(r, fid)));
    }

    public JSONObject getfoundcomment(Req r) {
        return ok("", o("commentlist", comments(r, post(r.str("foundid")).optString("id"))));
    }

    public JSONObject postfoundcomment(Req r) {
        JSONObject u = r.me(), f = post(r.str("foundid"));
        s.fcomments.add(o("id", s.id(), "foundid", f.optString("id"), "userid", u.optString("userid"), "content", r.need("content", "请输入评论内容"),
                "likes", new JSONArray(), "addtime", now()));
        return ok("评论成功", new JSONObject());
    }

    private JSONObject like(JSONObject x, JSONObject u) {
        JSONArray likes = x.optJSONArray("likes");
        if (has(likes, u.optString("userid"))) throw fail("您已经赞过了");
        likes.put(u.optString("userid"));
        return ok("点赞成功", new JSONObject());
    }

    public JSONObject goodtofound(Req r) { return like(post(r.str("id")), r.me()); }

    public JSONObject goodtofoundcomment(Req r) {
        JSONObject c = first(s.fcomments, "id", r.str("id"));
        if (c == null) throw fail("该评论已删除");
        return like(c, r.me());
    }

    public JSONObject userfoundedit(Req r) {
        JSONObject u = r.me();
        String title = r.need("title", "请填写标题"), content = r.need("content", "请填写您的心得");
        JSONObject cover = parse(r.need("indeximage", "请上传封面"));
        JSONArray images = parseArray(r.need("images", "至少选择一张图片"));
        if (images.length() == 0 || cover.optString("url").isEmpty()) throw fail("至少选择一张图片");
        String catid = r.str("catid").isEmpty() ? s.foundcats.get(0).optString("id") : r.str("catid");
        if (first(s.foundcats, "id", catid) == null) throw fail("分类不存在");
        boolean edit = !r.str("foundid").isEmpty();
        JSONObject f = edit ? post(r.str("foundid")) : o("id", s.id(), "userid", u.optString("userid"), "readtimes", 0, "likes", new JSONArray(), "addtime", now());
        if (!f.optString("userid").equals(u.optString("userid"))) throw fail("只能编辑自己的分享");
        put(f, "title", title.length() > 30 ? title.substring(0, 30) : title);
        put(f, "content", content); put(f, "indeximage", cover); put(f, "images", images); put(f, "catid", catid);
        if (!edit) s.found.add(f);
        return ok(edit ? "编辑成功" : "发布成功", new JSONObject());
    }
}
