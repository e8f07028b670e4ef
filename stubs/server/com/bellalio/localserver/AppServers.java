/*
 * Stand-in for the app's own servers (the *.example hosts): accounts and their 12306 accounts, points,
 * feedback, search records, the grab-ticket server and the data sources (AppSources). Answered by path,
 * whichever host is called, from state held in memory; every call's token/check pair is verified.
 */
package com.bellalio.localserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * handle runs each request under one class-wide lock and turns any RuntimeException into a 500
 * JSON reply. route normalises the path (optional /index.php/home prefix, trailing slashes, lower
 * case), answers OPTIONS and stored uploads first, parses the input into a Req, then dispatches.
 * Account handlers reply as {status, info, data} through ok/fail, and grab-ticket handlers as
 * {success, code, msg, data} through tok/tfail. No timer advances a grab order: each list, detail,
 * cancel or resubmit call runs one advance round, so repeated queries drive the search. All state
 * sits in static fields and lasts only as long as the process.
 */
public class AppServers {
    static final Gson GSON = new Gson();
    static final SecureRandom RND = new SecureRandom();
    static final String JSON = "application/json; charset=utf-8";
    static final String[] SEATS = {"SWZ", "商务座", "TZ", "特等座", "ZY", "一等座", "ZE", "二等座", "GR", "高级软卧",
            "RW", "软卧", "YW", "硬卧", "RZ", "软座", "YZ", "硬座", "WZ", "无座"};
    static final Map<String, String> CODES = new HashMap<>(); // SMS codes by mobile

    static final class User {
        String id, mobile, password, nickname, gender = "", headIcon = "", token, loginDay;
        int integral = 100; // 注册赠送
        final List<String[]> accounts = new ArrayList<>(); // {username, password}; the first is the default
        final Map<String, JsonObject> passengers = new LinkedHashMap<>();
        final List<JsonElement> orders = new ArrayList<>();
    }

    static final class Grab {
        long id;
        String uid, username, password, mobile;
        JsonObject ticket, order;
        List<String> seats = new ArrayList<>();
        int checks;
    }

    static final class Req {
        HttpExchange ex;
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final Map<String, String> names = new HashMap<>();
        JsonObject data;
    }

    static final Map<String, User> USERS = new LinkedHashMap<>();
    static final List<Grab> GRABS = new ArrayList<>();
    static final Map<String, byte[]> FILES = new HashMap<>();
    static final List<JsonObject> FEEDBACK = new ArrayList<>(), SEARCHES = new ArrayList<>(), LOGINS = new ArrayList<>();
    static int userSeq = 10000, grabSeq, fileSeq;

    /** Test-only: the SMS code that api/sendRandCode made for this mobile (null if none is pending). */
    public static String randCodeFor(String mobile) {
        if (!LocalServers.serving()) {
            String code = LocalServers.remote("AppServers", "randCodeFor", mobile);
            return code.matches("\\d{6}") ? code : null;
        }
        synchronized (AppServers.class) {
            return CODES.get(mobile);
        }
    }

    public static void handle(HttpExchange ex) throws IOException {
        try {
            synchronized (AppServers.class) {
                route(ex);
            }
        } catch (RuntimeException e) {
            send(ex, 500, JSON, obj("status", false, "success", false, "info", String.valueOf(e)).toString());
        } finally {
            ex.close();
        }
    }

    static void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("(?i)^/index\\.php/home", "")
                .replaceAll("/+$", "").toLowerCase(Locale.ROOT);
        if ("OPTIONS".equals(ex.getRequestMethod())) {
            send(ex, 204, "text/plain", new byte[0]);
            return;
        }
        if (FILES.containsKey(path)) {
            send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", FILES.get(path));
            return;
        }
        Req r = read(ex);
        if (!checked(r)) {
            send(ex, 200, JSON, obj("status", false, "success", false, "message", "校验失败", "info", "校验失败",
                    "msg", "校验失败").toString());
            return;
        }
        Object out;
        switch (path) {
            case "/api/sendrandcode": out = sendRandCode(r); break;
            case "/api/loginorregister": out = loginOrRegister(r); break;
            case "/api/checklogin": out = checkLogin(r); break;
            case "/api/logout": out = logout(r); break;
            case "/api/updateuserinfo": out = updateUserInfo(r); break;
            case "/api/updateheadicon": out = updateHeadIcon(r); break;
            case "/api/bindaccount": out = bindAccount(r); break;
            case "/api/unbindaccount": out = unbindAccount(r); break;
            case "/getappinfo/getuserjifen": out = jifen(r); break;
            case "/getappinfo/logininfo": out = loginInfo(r); break;
            case "/getappinfo/soso": out = soso(r); break;
            case "/jifen/index": out = mall(r); break;
            case "/api/savefeedback": out = feedback(r); break;
            case "/api/user": out = passwordLogin(r); break;
            case "/api/register": out = register(r); break;
            case "/api/reset": out = reset(r); break;
            case "/api/getpassengercount": out = passengerCount(r); break;
            case "/api/passenger": out = passenger(r); break;
            case "/api/order": out = order(r); break;
            case "/api/bind": out = bind(r); break;
            case "/api/getqiangpiao": out = grab(r); break;
            case "/api/getorderlist": out = orderList(r); break;
            case "/api/getorderdetail": out = orderDetail(r); break;
            case "/api/removeorder": out = removeOrder(r); break;
            case "/api/getresubmit": out = resubmit(r); break;
            case "/api/delorder": out = delOrder(r); break;
            case "/api/travelroute/index": out = travelRoute(); break;
            default:
                if (path.startsWith("/source/")) {
                    AppSources.handle(ex, path.substring(8), r.p);
                    return;
                }
                send(ex, 404, JSON, obj("status", false, "success", false, "info", "接口不存在").toString());
                return;
        }
        send(ex, 200, out instanceof JsonElement ? JSON : "text/html; charset=utf-8", out.toString());
    }

    // ---- users ----

    static Object sendRandCode(Req r) {
        String m = r.p.get("mobile");
        if (m == null || !m.matches("1\\d{10}")) return fail("您的手机号码填写有误");
        String code = String.format("%06d", RND.nextInt(1000000));
        CODES.put(m, code);
        return ok(obj("mobile", m, "randCode", code));
    }

    static Object loginOrRegister(Req r) {
        String m = r.p.get("username"), code = r.p.get("password");
        if (m == null || CODES.get(m) == null) return fail("请先获取验证码");
        if (!CODES.get(m).equals(code)) return fail("验证码错误");
        CODES.remove(m);
        User u = byMobile(m, true);
        u.token = hex(16);
        return ok(userJson(u));
    }

    static Object checkLogin(Req r) {
        User u = byToken(r);
        return u == null ? fail("登录已失效，请重新登录") : ok(userJson(u));
    }

    static Object logout(Req r) {
        User u = byToken(r);
        if (u == null) return fail("登录已失效");
        u.token = null;
        return ok(null);
    }

    static Object updateUserInfo(Req r) {
        User u = byToken(r);
        if (u == null) return fail("请先登录");
        String nick = str(r.data, "nickname"), gender = str(r.data, "gender");
        if (nick != null) {
            if (nick.trim().isEmpty()) return fail("昵称不能为空");
            u.nickname = nick.trim();
        }
        if (gender != null) {
            if (!gender.equals("男") && !gender.equals("女")) return fail("性别填写有误");
            u.gender = gender;
        }
        return ok(userJson(u));
    }

    static Object updateHeadIcon(Req r) {
        User u = byToken(r);
        if (u == null) return fail("请先登录");
        byte[] img = r.files.get("head_icon");
        if (img == null || img.length == 0) return fail("请选择头像");
        String path = keep("head", u.id, r.names.get("head_icon"), img);
        u.headIcon = (r.ex instanceof HttpsExchange ? "https://" : "http://") + r.ex.getRequestHeaders().getFirst("Host") + path;
        return obj("status", true, "info", "头像已更新", "url", u.headIcon);
    }

    static Object bindAccount(Req r) {
        User u = byToken(r);
        if (u == null) return fail("请先登录");
        return addAccount(u, str(r.data, "username"), str(r.data, "password"));
    }

    static Object unbindAccount(Req r) {
        User u = byToken(r);
        if (u == null) return fail("请先登录");
        String name = str(r.data, "username");
        if (!u.accounts.removeIf(a -> a[0].equals(name))) return fail("该12306账号未绑定");
        return ok(userJson(u));
    }

    static Object jifen(Req r) {
        User u = USERS.get(r.p.get("id"));
        return u == null ? fail("用户不存在") : ok(obj("id", u.id, "total_jifen", String.valueOf(u.integral)));
    }

    static Object loginInfo(Req r) {
        LOGINS.add(GSON.toJsonTree(r.p).getAsJsonObject());
        User u = USERS.get(r.p.get("id"));
        if (u == null) return ok(null);
        String today = LocalDate.now().toString();
        if (!today.equals(u.loginDay)) { // 每日登录 +5
            u.loginDay = today;
            u.integral += 5;
        }
        return ok(obj("id", u.id, "total_jifen", String.valueOf(u.integral)));
    }

    static Object soso(Req r) {
        SEARCHES.add(obj("id", r.p.get("id"), "no", r.p.get("no"), "fromname", r.p.get("fromname"),
                "toname", r.p.get("toname"), "date", r.p.get("date"), "type", r.p.get("type")));
        return ok(obj("count", SEARCHES.size()));
    }

    static Object mall(Req r) {
        User u = USERS.values().stream().filter(x -> x.token != null && x.token.equals(unb64(r.p.get("u"))))
                .findFirst().orElse(null);
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>积分商城</title></head><body>");
        if (u == null) {
            b.append("<p>登录后查看您的积分</p><button onclick=\"window.native&&native.showLogin()\">登录</button>");
        } else {
            b.append("<p>").append(esc(u.nickname)).append("，我的积分：<b id=\"jifen\">").append(u.integral).append("</b></p>");
        }
        String[] gifts = {"火车票代金券5元", "200", "火车票代金券10元", "380", "旅行颈枕", "800", "移动电源", "2000"};
        b.append("<ul>");
        for (int i = 0; i < gifts.length; i += 2) {
            int need = Integer.parseInt(gifts[i + 1]);
            b.append("<li>").append(gifts[i]).append(" · ").append(need).append("积分 ")
                    .append(u == null ? "" : u.integral >= need ? "(可兑换)" : "(积分不足)").append("</li>");
        }
        return b.append("</ul></body></html>").toString();
    }

    static Object feedback(Req r) {
        String content = r.p.get("content");
        if (content == null || content.trim().isEmpty()) return fail("反馈内容不能为空");
        if (r.files.size() > 3) return fail("最多上传三张图片");
        JsonArray urls = new JsonArray();
        String id = String.valueOf(FEEDBACK.size() + 1);
        r.files.forEach((k, v) -> urls.add(keep("feedback", id, r.names.get(k), v)));
        FEEDBACK.add(obj("id", id, "content", content, "attachments", urls));
        return ok(obj("id", id));
    }

    static Object passwordLogin(Req r) {
        User u = byMobile(r.p.get("username"), false);
        if (u == null || u.password == null || !u.password.equals(r.p.get("password"))) return fail("手机号或密码错误");
        String[] a = u.accounts.isEmpty() ? new String[]{"", ""} : u.accounts.get(0);
        return ok(obj("id", u.id, "mobile", u.mobile, "bind_12306", !u.accounts.isEmpty(), "bind_mobile", true,
                "bind_qq", false, "bind_wechat", false, "username_12306", a[0], "password_12306", a[1] == null ? "" : a[1]));
    }

    static Object register(Req r) {
        String m = r.p.get("mobile"), pw = r.p.get("password");
        if (m == null || m.isEmpty() || pw == null || pw.isEmpty()) return fail("手机号和密码不能为空");
        User u = byMobile(m, false);
        if (u != null && u.password != null) return fail("该手机号已注册");
        u = byMobile(m, true);
        u.password = pw;
        return ok(obj("id", u.id));
    }

    static Object reset(Req r) {
        User u = byMobile(r.p.get("username"), false);
        String pw = r.p.get("password");
        if (u == null) return fail("该手机号未注册");
        if (pw == null || pw.isEmpty()) return fail("密码不能为空");
        u.password = pw;
        return ok(obj("id", u.id));
    }

    static Object passengerCount(Req r) {
        User u = USERS.get(r.p.get("id"));
        return u == null ? fail("用户不存在") : ok(String.valueOf(u.passengers.size()));
    }

    static Object passenger(Req r) {
        User u = USERS.get(r.p.get("id"));
        if (u == null) return fail("用户不存在");
        JsonElement d = parse(r.p.get("data"));
        JsonArray list = d.isJsonArray() ? d.getAsJsonArray() : new JsonArray();
        if (d.isJsonObject()) list.add(d);
        for (JsonElement e : list) {
            if (!e.isJsonObject()) continue;
            JsonObject p = e.getAsJsonObject();
            String key = str(p, "passenger_id_no") != null ? str(p, "passenger_id_no") : str(p, "id") != null ? str(p, "id") : p.toString();
            u.passengers.put(key, p);
        }
        return ok(String.valueOf(u.passengers.size()));
    }

    static Object order(Req r) {
        User u = USERS.get(r.p.get("id"));
        if (u == null) return fail("用户不存在");
        if (r.p.get("data") == null || r.p.get("data").isEmpty()) return fail("订单为空");
        JsonElement d = parse(r.p.get("data"));
        u.orders.add(d.isJsonNull() ? GSON.toJsonTree(r.p.get("data")) : d);
        return ok(String.valueOf(u.orders.size()));
    }

    static Object bind(Req r) {
        User u = USERS.get(r.p.get("id"));
        if (u == null) return fail("用户不存在");
        String name = r.p.get("username") != null ? r.p.get("username") : str(r.data, "username");
        return addAccount(u, name, r.p.get("password") != null ? r.p.get("password") : str(r.data, "password"));
    }

    static Object addAccount(User u, String name, String pw) {
        if (name == null || name.isEmpty()) return fail("12306账号不能为空");
        for (String[] a : u.accounts) {
            if (a[0].equals(name)) {
                a[1] = pw;
                return ok(userJson(u));
            }
        }
        u.accounts.add(new String[]{name, pw});
        return ok(userJson(u));
    }

    static User byMobile(String m, boolean create) {
        for (User u : USERS.values()) if (u.mobile.equals(m)) return u;
        if (!create) return null;
        User u = new User();
        u.id = String.valueOf(++userSeq);
        u.mobile = m;
        u.nickname = m.length() == 11 ? m.substring(0, 3) + "****" + m.substring(7) : m;
        USERS.put(u.id, u);
        return u;
    }

    /** The signed-in user whose token the call's data JSON carries. */
    static User byToken(Req r) {
        String t = str(r.data, "token");
        for (User u : USERS.values()) if (t != null && t.equals(u.token)) return u;
        return null;
    }

    static JsonObject userJson(User u) {
        JsonArray acc = new JsonArray();
        for (int i = 0; i < u.accounts.size(); i++) {
            acc.add(obj("username", u.accounts.get(i)[0], "password", u.accounts.get(i)[1], "isDefault", i == 0));
        }
        return obj("id", u.id, "mobile", u.mobile, "nickname", u.nickname, "gender", u.gender, "head_icon", u.headIcon,
                "integral", u.integral, "token", u.token, "account_12306", acc);
    }

    static String keep(String dir, String owner, String name, byte[] b) {
        String ext = name != null && name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')).toLowerCase(Locale.ROOT) : ".jpg";
        String path = "/uploads/" + dir + "/" + owner + "-" + (++fileSeq) + (ext.matches("\\.[a-z]{2,4}") ? ext : ".jpg");
        FILES.put(path, b);
        return path;
    }

    // ---- ticket grabbing ----

    static Object grab(Req r) {
        if (USERS.get(r.p.get("uid")) == null) return tfail("请先登录");
        String name = r.p.get("username");
        if (name == null || name.isEmpty()) return tfail("请先绑定12306账号");
        Object g = newGrab(parse(r.p.get("ticket")), r.p.get("uid"), name, r.p.get("password"), r.p.get("mobile"));
        return g instanceof Grab ? tok(((Grab) g).id, "提交成功，正在为您抢票") : tfail((String) g);
    }

    /** A new grab order, or the reason why none can be made. */
    static Object newGrab(JsonElement t, String uid, String name, String pw, String mobile) {
        if (!t.isJsonObject()) return "抢票信息有误";
        JsonObject tk = t.getAsJsonObject(), from = objOf(tk, "fromStation"), to = objOf(tk, "toStation");
        LocalDate date;
        try {
            date = LocalDate.parse(str(tk, "date"));
        } catch (RuntimeException e) {
            return "出发日期有误";
        }
        if (date.isBefore(LocalDate.now())) return "出发日期已过";
        JsonArray ps = tk.has("passengers") && tk.get("passengers").isJsonArray() ? tk.getAsJsonArray("passengers").deepCopy() : new JsonArray();
        if (ps.size() == 0) return "请选择乘车人";
        Grab g = new Grab();
        JsonArray seatNames = new JsonArray();
        for (JsonElement s : array(tk, "seatType")) {
            String seatLabel = seatName(s.getAsString());
            if (seatLabel != null && !g.seats.contains(s.getAsString())) {
                g.seats.add(s.getAsString());
                seatNames.add(seatLabel);
            }
        }
        if (g.seats.isEmpty()) return "请选择座席";
        JsonArray trains = array(tk, "trainNumber"), contact = array(tk, "contact");
        for (JsonElement p : ps) {
            JsonObject po = p.getAsJsonObject();
            if (contact.size() < ps.size()) contact.add(str(po, "name") + ("2".equals(str(po, "type")) ? "(儿童)" : ""));
            if (str(po, "seatType") == null) po.addProperty("seatType", seatNames.get(0).getAsString());
            if (str(po, "ticketPrice") == null) {
                RailData.Trip leg = RailData.leg(date.toString(), trains.size() > 0 ? trains.get(0).getAsString() : null, str(from, "code"), str(to, "code"));
                po.addProperty("ticketPrice", leg == null || !leg.train.classes.containsKey(g.seats.get(0)) ? "" : Rail12306.price(Rail12306.fen(leg, g.seats.get(0), String.valueOf(str(po, "type")))));
            }
        }
        g.id = ++grabSeq;
        g.uid = uid;
        g.username = name;
        g.password = pw;
        g.mobile = mobile;
        g.ticket = tk;
        String now = now();
        g.order = obj("id", String.valueOf(g.id), "username", name, "ticketId", "", "start", str(from, "name"),
                "startCode", str(from, "code"), "end", str(to, "name"), "endCode", str(to, "code"), "date", date.toString(),
                "trainNo", trains.size() > 0 ? trains.get(0).getAsString() : "", "passengers", ps, "contact", contact,
                "state", 2, "state1", 2, "state2", 1, "state2_status", 1, "state2_msg", "正在查询余票", "state3", 0,
                "status", 1, "created_time", System.currentTimeMillis() / 1000, "state_time", now, "state1_time", now,
                "state2_time", now, "state3_time", "", "auto_seats", seatNames, "auto_trainNum", trains, "trainCode", "");
        GRABS.add(g);
        return g;
    }

    /** One round of the grab: success when a chosen train has a chosen class free for all passengers, failure once the date has passed. */
    static void advance(Grab g) {
        JsonObject o = g.order;
        if (o.get("status").getAsInt() != 1) return;
        String date = str(o, "date");
        if (LocalDate.parse(date).isBefore(LocalDate.now())) {
            o.addProperty("state2", 2);
            o.addProperty("state2_status", 2);
            o.addProperty("state2_msg", "出发日期已过，抢票结束");
            finish(o, 3);
            return;
        }
        g.checks++;
        int need = o.getAsJsonArray("passengers").size();
        List<String> trains = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("auto_trainNum")) trains.add(e.getAsString());
        if (trains.isEmpty()) trains = RailData.trainCodes(date, str(o, "startCode"), str(o, "endCode"));
        String refused = null;
        List<String[]> people = new ArrayList<>(); // whom the grab books for with the order's 12306 account
        for (JsonElement p : o.getAsJsonArray("passengers")) {
            JsonObject po = p.getAsJsonObject();
            people.add(new String[] {String.valueOf(str(po, "type")), str(po, "name"), str(po, "id")});
        }
        for (String train : trains) {
            for (String seat : g.seats) {
                if (RailData.seatsLeft(date, train, seat) >= need) {
                    Object booked = Rail12306.book(g.username, date, train, str(o, "startCode"), str(o, "endCode"), seat, people);
                    if (booked instanceof String) {
                        refused = (String) booked;
                        continue;
                    }
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> tickets = (List<Map<String, Object>>) ((Map<String, Object>) booked).get("tickets");
                    o.addProperty("ticketId", (String) ((Map<String, Object>) booked).get("sequence_no"));
                    o.addProperty("state2", 2);
                    o.addProperty("state2_status", 2);
                    o.addProperty("state2_msg", "发现余票：" + train + " " + seatName(seat));
                    o.addProperty("trainCode", train);
                    o.addProperty("trainNo", train);
                    for (int i = 0; i < need; i++) {
                        JsonObject po = o.getAsJsonArray("passengers").get(i).getAsJsonObject();
                        po.addProperty("seatType", seatName(seat));
                        po.addProperty("ticketPrice", (String) tickets.get(i).get("str_ticket_price_page"));
                    }
                    finish(o, 2);
                    return;
                }
            }
        }
        o.addProperty("state2_msg", refused != null ? refused : "已查询" + g.checks + "次，暂无余票");
    }

    static void finish(JsonObject o, int state) {
        o.addProperty("state3", state);
        o.addProperty("state3_time", now());
        o.addProperty("status", state);
    }

    static Object orderList(Req r) {
        String uid = r.p.get("uid");
        if (USERS.get(uid) == null) return tfail("请先登录");
        JsonArray a = new JsonArray();
        for (int i = GRABS.size() - 1; i >= 0; i--) {
            if (!GRABS.get(i).uid.equals(uid)) continue;
            advance(GRABS.get(i));
            a.add(GRABS.get(i).order);
        }
        return tok(a, "成功");
    }

    static Object orderDetail(Req r) {
        Grab g = find(r);
        if (g == null) return tfail("抢票订单不存在");
        advance(g);
        return tok(g.order, "成功");
    }

    static Object removeOrder(Req r) {
        Grab g = find(r);
        if (g == null) return tfail("抢票订单不存在");
        advance(g);
        if (g.order.get("status").getAsInt() > 1) return tfail("抢票已结束，无法取消");
        g.order.addProperty("status", 4);
        g.order.addProperty("state2_status", 2);
        g.order.addProperty("state2_msg", "已取消抢票");
        return tok(null, "已取消抢票");
    }

    static Object resubmit(Req r) {
        Grab g = find(r);
        if (g == null) return tfail("抢票订单不存在");
        advance(g);
        if (g.order.get("status").getAsInt() <= 1) return tfail("该订单正在抢票");
        Object n = newGrab(g.ticket, g.uid, g.username, g.password, g.mobile);
        return n instanceof Grab ? tok(String.valueOf(((Grab) n).id), "已重新开始抢票") : tfail((String) n);
    }

    static Object delOrder(Req r) {
        Grab g = find(r);
        if (g == null) return tfail("抢票订单不存在");
        String uid = r.p.get("uid");
        if (uid != null && !uid.equals(g.uid)) return tfail("无权删除该抢票订单");
        GRABS.remove(g);
        return tok(null, "删除成功");
    }

    static Grab find(Req r) {
        for (Grab g : GRABS) if (String.valueOf(g.id).equals(r.p.get("id"))) return g;
        return null;
    }

    static Object travelRoute() {
        JsonArray a = new JsonArray();
        for (int i = SEARCHES.size() - 1; i >= 0 && a.size() < 20; i--) {
            JsonObject s = SEARCHES.get(i);
            a.add(obj("from", str(s, "fromname"), "to", str(s, "toname"), "date", str(s, "date")));
        }
        return tok(a, "成功");
    }

    static String seatName(String code) {
        for (int i = 0; i < SEATS.length; i += 2) if (SEATS[i].equals(code)) return SEATS[i + 1];
        return null;
    }

    // ---- requests and answers ----

    static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        form(r.p, ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.ROOT);
        if (ct.startsWith("multipart/")) {
            multipart(r, body, ex.getRequestHeaders().getFirst("Content-Type"));
        } else if (ct.contains("json")) {
            JsonElement j = parse(new String(body, StandardCharsets.UTF_8));
            if (j.isJsonObject()) j.getAsJsonObject().entrySet().forEach(e -> r.p.put(e.getKey(),
                    e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()));
        } else {
            form(r.p, new String(body, StandardCharsets.UTF_8));
        }
        JsonElement d = parse(r.p.get("data"));
        r.data = d.isJsonObject() ? d.getAsJsonObject() : new JsonObject();
        return r;
    }

    static void form(Map<String, String> p, String q) {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)"), NAME = Pattern.compile("[; ]name=\"([^\"]*)\""),
            FILE = Pattern.compile("filename=\"([^\"]*)\"");

    static void multipart(Req r, byte[] body, String ct) {
        Matcher bm = BOUNDARY.matcher(ct);
        if (!bm.find()) return;
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(bm.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), val = part.substring(h + 4);
            if (val.endsWith("\r\n")) val = val.substring(0, val.length() - 2);
            Matcher n = NAME.matcher(head), f = FILE.matcher(head);
            if (!n.find()) continue;
            byte[] bytes = val.getBytes(StandardCharsets.ISO_8859_1);
            if (f.find()) {
                r.files.put(n.group(1), bytes);
                r.names.put(n.group(1), f.group(1));
            } else {
                r.p.put(n.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * The token/check pair: check = MD5(token) as lower-case hex, sent raw or Base64 as param check, Base64 in the
     * Authorization header, or (points mall link) sk = Base64(token), ck = Base64(check). A call that carries no
     * check is answered; one whose check does not match its token is refused.
     */
    static boolean checked(Req r) {
        String token = r.p.get("token");
        List<String> checks = new ArrayList<>();
        if (r.p.containsKey("check")) checks.add(r.p.get("check"));
        String auth = r.ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null) checks.add(unb64(auth));
        if (r.p.containsKey("sk") || r.p.containsKey("ck")) {
            token = unb64(r.p.get("sk"));
            checks.add(unb64(r.p.get("ck")));
        }
        if (checks.isEmpty()) return true;
        if (token == null) return false;
        String want = md5(token);
        for (String c : checks) if (!want.equals(c) && !want.equals(unb64(c))) return false;
        return true;
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", type);
        if (!h.containsKey("Access-Control-Allow-Origin")) { // LocalServers sets CORS for every host; this serves a bare use
            h.set("Access-Control-Allow-Origin", "*");
            h.set("Access-Control-Allow-Headers", "Authorization, Content-Type");
            h.set("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        }
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    /** A JSON object from key/value pairs. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static JsonObject ok(Object data) {
        return obj("status", true, "info", "成功", "data", data);
    }

    static JsonObject fail(String info) {
        return obj("status", false, "info", info, "data", null);
    }

    static JsonObject tok(Object data, String msg) {
        return obj("success", true, "code", 0, "msg", msg, "data", data);
    }

    static JsonObject tfail(String msg) {
        return obj("success", false, "code", 1, "msg", msg, "data", null);
    }

    static JsonElement parse(String s) {
        try {
            return s == null ? com.google.gson.JsonNull.INSTANCE : JsonParser.parseString(s);
        } catch (RuntimeException e) {
            return com.google.gson.JsonNull.INSTANCE;
        }
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonObject objOf(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject();
    }

    static JsonArray array(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k).deepCopy() : new JsonArray();
    }

    static String unb64(String s) {
        try {
            return s == null ? null : new String(Base64.getMimeDecoder().decode(s.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(int bytes) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < bytes; i++) b.append(String.format("%02x", RND.nextInt(256)));
        return b.toString();
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
