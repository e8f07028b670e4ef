/*
 * Stand-in for 12306 (kyfw.12306.cn/otn/...), the railway's ticket site: sign-in (plain captcha stand-in), train queries,
 * passengers, booking, orders and the start of paying, in 12306's JSON envelope. A small working replacement: state in
 * memory, stations and trains from RailData. Seeded account test12306 / test1234; tests add others with addAccount.
 */
package com.bellalio.localserver;

import com.bellalio.localserver.LocalServers.Req;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * An in-memory imitation of 12306, where every static map is shared by the synchronized entry
 * points handle, book, order and paid. A session is a map keyed by the JSESSIONID cookie, and a
 * new one is issued when the cookie is missing or unknown. Booking needs a fixed order of calls.
 * autoSubmitOrderRequest (or book) checks the trip and stores "pending". confirmSingleForQueueAsys
 * consumes "pending", takes the seats, makes the unpaid order and records its number as
 * "waitOrder". The order actions store "payOrder" or "resign" in the session. paid closes the
 * order, and the old order becomes changed and returns its seats.
 */
public final class Rail12306 {
    static final String UNPAID = "待支付", PAID = "已支付", CANCELLED = "已取消", CHANGED = "已改签";
    static final String UNPAID_REFUSAL = "您还有未处理的订单，请您到[未完成订单]进行处理!";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Map<String, Map<String, Object>> ACCOUNTS = new HashMap<>(); // user -> password, passengers
    private static final Map<String, Map<String, Object>> SESSIONS = new HashMap<>();
    private static final Map<String, Map<String, Object>> ORDERS = new LinkedHashMap<>(); // sequence_no -> order (+ user, trip)
    private static final Map<String, String> ID_TYPES = Map.of("1", "二代身份证", "C", "港澳居民来往内地通行证", "G", "台湾居民来往大陆通行证", "B", "护照");
    private static final Map<String, String> TICKET_TYPES = Map.of("1", "成人票", "2", "儿童票", "3", "学生票", "4", "残军票");
    private static final List<String> OPEN = List.of("leftTicket/init", "login/init", "login/checkUser", "login/loginOut",
            "login/loginAysnSuggest", "passcodeNew/getPassCodeNew", "passcodeNew/checkRandCodeAnsyn", "leftTicket/query",
            "lcxxcx/query", "leftTicket/log", "czxx/queryByTrainNo", "forgetPassword/findPasswordByEmail");

    static {
        account("test12306", "test1234", "王小明", "110101199003070011", "13800138000");
    }

    private Rail12306() {}

    /** Test-only: an account that can sign in, with its holder as its one passenger. */
    public static void addAccount(String user, String password) {
        if (!LocalServers.serving()) LocalServers.remote("Rail12306", "addAccount", user, password);
        else account(user, password, "李华", "310104198506120027", "13900139000");
    }

    private static synchronized void account(String user, String password, String name, String id, String mobile) {
        Map<String, Object> self = passenger(Map.of("passenger_name", name, "passenger_id_no", id, "mobile_no", mobile, "isUserSelf", "Y",
                "sex_code", id.charAt(16) % 2 == 1 ? "M" : "F", "born_date", id.substring(6, 10) + "-" + id.substring(10, 12) + "-" + id.substring(12, 14)), null);
        ACCOUNTS.put(user, map("password", password, "passengers", new ArrayList<>(List.of(self))));
    }

    /** The envelope TicketData reads. */
    static Map<String, Object> env(boolean status, Object data, String... messages) {
        Map<String, Object> m = map("validateMessagesShowId", "_validatorMessage", "status", status, "httpstatus", 200);
        if (data != null) m.put("data", data);
        m.put("messages", messages);
        m.put("validateMessages", Map.of());
        return m;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> result(String flag, String err, String msg) {
        return env(true, msg == null ? map(flag, flag.equals("existError") ? "N" : true) : map(flag, flag.equals("existError") ? "Y" : false, err, msg));
    }

    @SuppressWarnings("unchecked")
    static synchronized void handle(Req r) throws IOException {
        expire();
        String sid = r.cookie("JSESSIONID");
        Map<String, Object> s = sid == null ? null : SESSIONS.get(sid);
        if (s == null) {
            sid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            SESSIONS.put(sid, s = new HashMap<>());
            r.ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sid + "; Path=/; Secure; SameSite=None");
        }
        String user = (String) s.get("user"), path = r.path.replaceFirst("^/otn/", "");
        Map<String, Object> acc = user == null ? null : ACCOUNTS.get(user);
        List<Map<String, Object>> passengers = acc == null ? null : (List<Map<String, Object>>) acc.get("passengers");
        Map<String, Object> o = mine(r.get("sequence_no", "orderSequence_no", "sequenceNo"), user);
        String login = "<a href=\"/otn/login/init\">登录</a>";
        if (path.equals("leftTicket/init")) {
            r.html("车票预订 | 铁路客户服务中心", "<h3>车票查询</h3><p>今天 " + LocalDate.now() + "，可预订至 " + LocalDate.now().plusDays(59)
                    + "，车站 " + RailData.stations().size() + " 个。</p>" + (user == null ? login : "<p>您好，" + user + "</p>"));
        } else if (path.equals("login/init")) {
            r.html("登录 | 铁路客户服务中心", "<p>用户名 <input id=\"u\"> 密码 <input id=\"p\" type=\"password\"></p><img src=\"/otn/passcodeNew/"
                    + "getPassCodeNew?module=login&rand=sjrand\"> <a href=\"/otn/forgetPassword/findPasswordByEmail\">忘记密码？</a>");
        } else if (path.equals("forgetPassword/findPasswordByEmail")) {
            r.html("找回密码 | 铁路客户服务中心", "<p>请输入注册时填写的电子邮箱：<input id=\"email\"></p>");
        } else if (path.equals("login/loginOut")) {
            s.clear();
            r.html("登录 | 铁路客户服务中心", "<p>您已安全退出。</p>" + login);
        } else if (path.equals("passcodeNew/getPassCodeNew")) {
            s.remove("randOk");
            byte[] png = captcha();
            r.ex.getResponseHeaders().set("Content-Type", "image/png");
            r.ex.sendResponseHeaders(200, png.length);
            r.ex.getResponseBody().write(png);
        } else if (acc == null && !OPEN.contains(path)) {
            Map<String, Object> m = env(false, null, "用户未登录");
            m.put("url", "/leftTicket/init");
            r.json(m);
        } else {
            Object out = switch (path) {
                case "passcodeNew/checkRandCodeAnsyn" -> {
                    boolean ok = !r.get("randCode").isEmpty();
                    if (ok) s.put("randOk", true);
                    yield env(true, map("result", ok ? "1" : "0", "msg", ok ? "TRUE" : "FALSE"));
                }
                case "login/loginAysnSuggest" -> {
                    String name = r.get("loginUserDTO.user_name", "username");
                    Map<String, Object> a = ACCOUNTS.get(name);
                    // Sign-in passes the captcha step after a successful check or whenever the
                    // request carries any non-empty randCode. 12306 checks the answer against the
                    // image. Wrong passwords are never counted, so no account is ever locked here,
                    // even though the message says the account is locked after more than 4 errors.
                    String msg = s.remove("randOk") == null && r.get("randCode").isEmpty() ? "验证码不正确！" : a == null ? "登录名不存在。"
                            : !a.get("password").equals(r.get("userDTO.password", "password")) ? "密码输入错误。如果输错次数超过4次，用户将被锁定。" : null;
                    if (msg == null) s.put("user", name);
                    yield msg == null ? env(true, map("loginCheck", "Y")) : env(true, map(), msg);
                }
                case "login/checkUser" -> env(true, map("flag", acc != null));
                case "leftTicket/log" -> env(true, null);
                case "leftTicket/query", "lcxxcx/query" -> query(r);
                case "czxx/queryByTrainNo" ->
                    env(true, map("data", RailData.stops(r.get("train_no", "station_train_code"), r.get("from_station_telecode"), r.get("to_station_telecode"))));
                case "passengers/query" -> env(true, map("datas", passengers, "flag", true, "pageTotal", 1));
                case "passengers/add", "passengers/edit" -> {
                    String msg = savePassenger(r, passengers, path.endsWith("edit"));
                    yield env(true, map("flag", msg == null, "message", msg == null ? "" : msg));
                }
                case "confirmPassenger/autoSubmitOrderRequest" -> submit(r, s, user);
                case "confirmPassenger/getQueueCountAsync" -> {
                    Map<String, Object> p = (Map<String, Object>) s.get("pending");
                    yield p == null ? env(false, null, "请重新查询车票") : env(true, map("count", "0", "op_1", "false", "op_2", "false", "countT", "0",
                            "ticket", String.valueOf(((RailData.Trip) p.get("trip")).left(((List<String[]>) p.get("tickets")).get(0)[0]))));
                }
                case "confirmPassenger/confirmSingleForQueueAsys" -> result("submitStatus", "errMsg", confirm(s, user));
                case "confirmPassenger/queryOrderWaitTime" -> {
                    Object id = s.get("waitOrder");
                    // The queue always reports zero waiting, because the order already exists once
                    // confirmSingleForQueueAsys has answered. 12306 can keep a booking in its
                    // queue and report a waiting time before it gives an order id.
                    yield env(true, map("queryOrderWaitTimeStatus", true, "count", 0, "waitCount", 0, "tourFlag", "dc",
                            "waitTime", id == null ? -2 : -1, "orderId", id, "msg", id == null ? "没有排队中的订单" : ""));
                }
                case "confirmPassenger/resultOrderForDcQueue" -> result("submitStatus", "errMsg", o != null && o.get("order_status").equals(UNPAID) ? null : "订单不存在");
                case "queryOrder/queryMyOrderNoComplete", "queryOrder/queryMyOrder" -> {
                    boolean open = path.endsWith("NoComplete");
                    String where = r.get("query_where"), today = LocalDate.now().toString();
                    List<Object> list = new ArrayList<>();
                    for (Map<String, Object> k : ORDERS.values()) {
                        boolean past = ((String) k.get("train_date")).compareTo(today) < 0;
                        if (k.get("user").equals(user) && open == k.get("order_status").equals(UNPAID)
                                && !(where.equals("G") && past) && !(where.equals("H") && !past)) list.add(view(k));
                    }
                    yield env(true, open ? map("orderDBList", list, "to_page", "db") : map("OrderDTODataList", list, "order_total_number", list.size()));
                }
                case "orderdetail/queryOrderDetail" -> o == null ? env(false, null, "订单不存在") : env(true, view(o));
                case "queryOrder/cancelNoCompleteMyOrder", "queryOrder/continuePayNoCompleteMyOrder", "queryOrder/resginTicket" -> {
                    boolean resign = path.endsWith("resginTicket");
                    String err = o == null ? "订单不存在" : resign ? (!o.get("order_status").equals(PAID) ? "该订单不能改签"
                            : !((RailData.Trip) o.get("trip")).buyable() ? "列车已发车，不能改签" : null)
                            : !o.get("order_status").equals(UNPAID) ? "该订单" + o.get("order_status") : null;
                    if (err == null && path.contains("cancel")) close(o, CANCELLED);
                    else if (err == null) s.put(resign ? "resign" : "payOrder", o.get("sequence_no"));
                    yield result("existError", "errorMsg", err);
                }
                case "payOrder/paycheck" -> {
                    Map<String, Object> k = mine((String) s.get("payOrder"), user);
                    yield k == null || !k.get("order_status").equals(UNPAID) ? env(false, null, "您没有待支付的订单")
                            : env(true, map("flag", true, "payForm", PayStandIn.payForm(k)));
                }
                default -> null;
            };
            if (out == null) r.send(404, "text/html", "<html><body>网络可能存在问题，请您重试一下！</body></html>");
            else r.json(out);
        }
    }

    private static Map<String, Object> query(Req r) {
        String date = r.get("leftTicketDTO.train_date", "queryDate", "train_date");
        String[] from = RailData.station(r.get("leftTicketDTO.from_station", "from_station"));
        String[] to = RailData.station(r.get("leftTicketDTO.to_station", "to_station"));
        if (from == null || to == null) return env(false, null, "出发地或目的地不存在，请重新选择");
        if (!RailData.onSale(date)) return env(false, null, "您选择的日期不在预售期范围内！");
        List<Object> rows = new ArrayList<>();
        for (RailData.Trip t : RailData.query(date, from[1], to[1])) rows.add(t.row());
        return env(true, map("datas", rows, "flag", !rows.isEmpty(), "searchDate", date,
                "message", rows.isEmpty() ? "很抱歉，按您的查询条件，当前未找到从" + from[0] + "到" + to[0] + "的列车。" : ""));
    }

    /** passengers/add and passengers/edit (the one with old_passenger_id_no); the refusal message, or null. */
    private static String savePassenger(Req r, List<Map<String, Object>> list, boolean edit) {
        String name = r.get("passenger_name"), id = r.get("passenger_id_no");
        if (name.isEmpty() || id.isEmpty()) return "请填写乘客姓名和证件号码！";
        if (r.get("passenger_id_type_code").matches("1?")) {
            int sum = 0;
            for (int i = 0; i < 17 && id.length() == 18; i++) sum += (id.charAt(i) - '0') * ((1 << (17 - i)) % 11);
            if (!id.matches("\\d{17}[\\dX]") || "10X98765432".charAt(sum % 11) != id.charAt(17)) return "请正确输入18位的身份证号！";
        }
        Map<String, Object> old = null;
        for (Map<String, Object> p : list) if (edit && p.get("passenger_id_no").equals(r.get("old_passenger_id_no"))) old = p;
        for (Map<String, Object> p : list) if (p != old && p.get("passenger_id_no").equals(id)) return "乘客" + p.get("passenger_name") + "已存在！";
        if (edit && old == null) return "乘客不存在！";
        Map<String, String> f = new HashMap<>(r.p);
        f.keySet().removeIf(k -> k.startsWith("old_") || k.startsWith("_"));
        Map<String, Object> p = passenger(f, old);
        if (old == null) list.add(p);
        return null;
    }

    private static Map<String, Object> passenger(Map<String, String> f, Map<String, Object> into) {
        Map<String, Object> p = into == null ? new LinkedHashMap<>() : into;
        p.putAll(f);
        p.putIfAbsent("passenger_id_type_code", "1");
        p.putIfAbsent("passenger_type", "1");
        p.putIfAbsent("isUserSelf", "N");
        p.put("passenger_id_type_name", ID_TYPES.getOrDefault((String) p.get("passenger_id_type_code"), "二代身份证"));
        p.put("passenger_type_name", TICKET_TYPES.getOrDefault((String) p.get("passenger_type"), "成人票").replace("票", ""));
        p.put("sex_name", "F".equals(p.get("sex_code")) ? "女" : "男");
        return p;
    }

    /** autoSubmitOrderRequest: checks the train, seats and passengers and keeps them in the session for the queue. */
    private static Map<String, Object> submit(Req r, Map<String, Object> s, String user) {
        String[] k = {r.get("train_date"), r.get("station_train_code"), r.get("from_station_telecode"), r.get("to_station_telecode")};
        RailData.Trip t;
        try {
            if (!r.get("secretStr").isEmpty()) k = new String(java.util.Base64.getUrlDecoder().decode(r.get("secretStr")), StandardCharsets.UTF_8).split("\\|");
            t = RailData.trip(k[0], k[1], k[2], k[3]);
        } catch (RuntimeException e) {
            t = null;
        }
        if (t == null) return env(false, null, "车票信息已过期，请重新查询最新车票信息");
        if (!t.buyable()) return env(false, null, "当前车次已停止售票");
        if (unpaid(user)) return env(false, null, UNPAID_REFUSAL);
        List<String[]> tickets = new ArrayList<>(); // seat, ticket type, name, id type, id no
        for (String p : r.get("passengerTicketStr").split("_")) {
            String[] f = p.split(",", -1); // seat,0,ticket type,name,id type,id no,mobile,N
            if (f.length < 6 || f[3].isEmpty() || f[5].isEmpty()) continue;
            String seat = RailData.seat(f[0]);
            if (seat == null || !t.train.classes.containsKey(seat)) return env(false, null, "所选席别在该车次中不存在");
            tickets.add(new String[] {seat, TICKET_TYPES.containsKey(f[2]) ? f[2] : "1", f[3], f[4].isEmpty() ? "1" : f[4], f[5]});
        }
        if (tickets.isEmpty() || tickets.size() > 5) return env(false, null, "请选择乘车人（最多5人）");
        s.put("pending", map("trip", t, "tickets", tickets));
        s.remove("waitOrder");
        return env(true, map("submitStatus", true, "result", t.train.code + "#" + t.secret() + "#" + tickets.size(), "ifShowPassCode", "N",
                "canChooseSeats", "N", "isCanChooseBed", "N"));
    }

    /** confirmSingleForQueueAsys: takes the seats and makes the unpaid order; the refusal message, or null. */
    @SuppressWarnings("unchecked")
    private static String confirm(Map<String, Object> s, String user) {
        Map<String, Object> pend = (Map<String, Object>) s.remove("pending");
        if (pend == null) return "请重新查询车票";
        Object o = make((RailData.Trip) pend.get("trip"), (List<String[]>) pend.get("tickets"), user, s.get("resign"));
        if (o instanceof String) return (String) o;
        s.remove("resign");
        s.put("waitOrder", ((Map<String, Object>) o).get("sequence_no"));
        return null;
    }

    private static boolean unpaid(String user) {
        for (Map<String, Object> o : ORDERS.values()) if (o.get("user").equals(user) && o.get("order_status").equals(UNPAID)) return true;
        return false;
    }

    /**
     * A booking by the grab server (AppServers) for the account: that train between stations of the two cities, one seat
     * of the class for each passenger {ticket type, name, id no}; the new unpaid order, or the refusal message.
     */
    static synchronized Object book(String user, String date, String train, String from, String to, String seat, List<String[]> people) {
        expire();
        RailData.Trip t = RailData.leg(date, train, from, to);
        if (!ACCOUNTS.containsKey(user)) return "登录名不存在。";
        if (t == null || !t.train.classes.containsKey(seat)) return "所选席别在该车次中不存在";
        if (!t.buyable()) return "当前车次已停止售票";
        if (unpaid(user)) return UNPAID_REFUSAL;
        List<String[]> tickets = new ArrayList<>();
        for (String[] p : people) tickets.add(new String[] {seat, TICKET_TYPES.containsKey(p[0]) ? p[0] : "1", p[1], "1", p[2]});
        return make(t, tickets, user, null);
    }

    /** What 12306 charges in fen for a ticket of that class and ticket type (children half, students three quarters). */
    static long fen(RailData.Trip t, String seat, String type) {
        return Math.round(t.price(seat) * 100 * (type.equals("2") ? 0.5 : type.equals("3") ? 0.75 : 1));
    }

    /** Fen as 12306's pages show yuan ("553.5"). */
    static String price(long fen) {
        return String.format("%.1f", fen / 100.0);
    }

    /** Takes the seats and makes the unpaid order (the one it changes: resignFrom); the order, or the refusal message. */
    private static Object make(RailData.Trip t, List<String[]> tickets, String user, Object resignFrom) {
        Map<String, Integer> need = new HashMap<>();
        for (String[] k : tickets) need.merge(k[0], 1, Integer::sum);
        for (Map.Entry<String, Integer> e : need.entrySet()) {
            if (t.left(e.getKey()) < e.getValue()) return "很抱歉，" + RailData.seatName(e.getKey()) + "余票不足！";
        }
        String seq = String.format("E%09d", ThreadLocalRandom.current().nextInt(1_000_000_000));
        LocalDateTime now = LocalDateTime.now();
        List<Object> list = new ArrayList<>();
        List<String> names = new ArrayList<>();
        long all = 0;
        for (String[] k : tickets) {
            int sold = (int) t.train.classes.get(k[0])[0] - t.left(k[0]);
            RailData.take(t.startDate, t.train.code, k[0], 1);
            long fen = fen(t, k[0], k[1]);
            all += fen;
            names.add(k[2]);
            list.add(map("sequence_no", seq, "train_date", t.date, "coach_no", String.format("%02d", sold / 80 + 1),
                    "seat_name", String.format("%02d%c号", sold % 80 / 5 + 1, "ABCDF".charAt(sold % 5)), "seat_type_code", k[0],
                    "seat_type_name", RailData.seatName(k[0]), "ticket_type_code", k[1], "ticket_type_name", TICKET_TYPES.get(k[1]),
                    "ticket_price", fen, "str_ticket_price_page", price(fen), "ticket_status_name", UNPAID,
                    "pay_limit_time", now.plusMinutes(30).format(TIME), "passengerDTO", map("passenger_name", k[2],
                            "passenger_id_type_code", k[3], "passenger_id_type_name", ID_TYPES.getOrDefault(k[3], "二代身份证"), "passenger_id_no", k[4]),
                    "stationTrainDTO", map("station_train_code", t.train.code, "from_station_telecode", t.from()[1], "from_station_name", t.from()[0],
                            "start_time", t.startTime(), "to_station_telecode", t.to()[1], "to_station_name", t.to()[0], "arrive_time", t.arriveTime())));
        }
        Map<String, Object> o = map("sequence_no", seq, "order_date", now.format(TIME), "order_status", UNPAID, "ticket_totalnum", tickets.size(),
                "ticket_price_all", all, "ticket_total_price_page", price(all), "train_code_page", t.train.code,
                "train_date", t.date, "start_train_date_page", t.date + " " + t.startTime(), "arrive_time_page", t.arriveTime(),
                "from_station_name_page", List.of(t.from()[0]), "to_station_name_page", List.of(t.to()[0]), "array_passser_name_page", names,
                "pay_flag", "Y", "cancel_flag", "Y", "resign_flag", "N", "tickets", list, "user", user, "trip", t);
        if (resignFrom != null) o.put("resign_from", resignFrom);
        ORDERS.put(seq, o);
        return o;
    }

    private static Map<String, Object> mine(String seq, String user) {
        Map<String, Object> o = ORDERS.get(seq);
        return o != null && o.get("user").equals(user) ? o : null;
    }

    /** Ends an order: cancelled or changed orders give their seats back. */
    @SuppressWarnings("unchecked")
    private static void close(Map<String, Object> o, String status) {
        o.put("order_status", status);
        o.put("pay_flag", "N");
        o.put("cancel_flag", "N");
        o.put("resign_flag", status.equals(PAID) ? "Y" : "N");
        RailData.Trip t = (RailData.Trip) o.get("trip");
        for (Map<String, Object> k : (List<Map<String, Object>>) o.get("tickets")) {
            k.put("ticket_status_name", status);
            if (!status.equals(PAID)) RailData.take(t.startDate, t.train.code, (String) k.get("seat_type_code"), -1);
        }
    }

    /** Unpaid orders are cancelled 30 minutes after they were made, as 12306 does. */
    private static void expire() {
        for (Map<String, Object> o : ORDERS.values()) {
            if (o.get("order_status").equals(UNPAID) && LocalDateTime.parse((String) o.get("order_date"), TIME).plusMinutes(30).isBefore(LocalDateTime.now())) {
                close(o, CANCELLED);
            }
        }
    }

    /** The order as the pay pages see it, or null. */
    static synchronized Map<String, Object> order(String seq) {
        Map<String, Object> o = ORDERS.get(seq);
        return o == null ? null : view(o);
    }

    /** An order as 12306 answers it: without the server's own fields (a rebooking keeps resign_from, the order it changes). */
    private static Map<String, Object> view(Map<String, Object> o) {
        Map<String, Object> c = new LinkedHashMap<>(o);
        c.keySet().removeAll(List.of("trip", "user"));
        return c;
    }

    /** Marks an unpaid order paid (PayStandIn.markPaid); a changed ticket's old order then gives its seats back. */
    static synchronized boolean paid(String seq) {
        Map<String, Object> o = ORDERS.get(seq);
        if (o == null || !o.get("order_status").equals(UNPAID)) return false;
        close(o, PAID);
        Map<String, Object> old = ORDERS.get(String.valueOf(o.get("resign_from")));
        if (old != null) close(old, CHANGED);
        return true;
    }

    /** The captcha: a small PNG of eight random grey tiles (checkRandCodeAnsyn takes any non-empty answer). */
    private static byte[] captcha() throws IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 32, java.awt.image.BufferedImage.TYPE_BYTE_GRAY);
        for (int i = 0; i < 8; i++) {
            int[] tile = new int[256];
            java.util.Arrays.fill(tile, ThreadLocalRandom.current().nextInt(40, 230));
            img.getRaster().setPixels(i % 4 * 16, i / 4 * 16, 16, 16, tile);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
