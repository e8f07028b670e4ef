/*
 * Data of the 12306 replacement (Rail12306), also read by AppServers: the stations and the daily trains of
 * stubs/server/stations.txt and trains.txt, and the seats that bookings take, per train date, train and seat class.
 */
package com.bellalio.localserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RailData {
    /** SelectActivity.SeatType codes, with 12306's seat letters and names in the same order. */
    static final String[] SEATS = {"SWZ", "TZ", "ZY", "ZE", "GR", "RW", "YW", "RZ", "YZ", "WZ"};
    static final String LETTERS = "9PMO64321W";
    static final String[] SEAT_NAMES = {"商务座", "特等座", "一等座", "二等座", "高级软卧", "软卧", "硬卧", "软座", "硬座", "无座"};
    private static final List<String[]> STATIONS = new ArrayList<>();
    private static final Map<String, String[]> BY_CODE = new HashMap<>(), BY_NAME = new HashMap<>();
    private static final Map<String, Train> TRAINS = new LinkedHashMap<>();
    /**
     * Seats taken are kept only in this in-memory map, so every booking is lost when the process
     * ends, unlike the real 12306 service, which keeps its bookings.
     */
    private static final Map<String, Integer> SOLD = new HashMap<>(); // date|train|seat -> seats taken
    private static String version;

    static final class Train {
        String code, no;
        final Map<String, double[]> classes = new LinkedHashMap<>(); // seat code -> {seats, yuan per km}
        final List<String[]> stops = new ArrayList<>();              // station name, telecode
        final List<int[]> times = new ArrayList<>();                 // arrival, departure (minutes from the first day's 0:00, -1 none), km
    }

    static {
        try {
            String h = System.getProperty("jdk.net.hosts.file");
            Path dir = h == null ? Paths.get("stubs/server") : Paths.get(h).toAbsolutePath().getParent().resolve("server");
            byte[] st = Files.readAllBytes(dir.resolve("stations.txt"));
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(st);
            version = Long.toHexString(crc.getValue());
            for (String l : new String(st, StandardCharsets.UTF_8).split("\n")) {
                if (l.isBlank() || l.startsWith("#")) continue;
                String[] s = l.trim().split("\\s+");
                STATIONS.add(s);
                BY_CODE.put(s[1], s);
                BY_NAME.put(s[0], s);
            }
            Train t = null;
            int last = 0;
            for (String l : Files.readAllLines(dir.resolve("trains.txt"))) {
                if (l.isBlank() || l.startsWith("#")) continue;
                String[] s = l.trim().split("\\s+");
                if (!l.startsWith(" ")) {
                    t = new Train();
                    t.code = s[0];
                    t.no = s[1];
                    for (int i = 2; i < s.length; i++) {
                        String[] c = s[i].split(":");
                        t.classes.put(c[0], new double[] {Double.parseDouble(c[1]), Double.parseDouble(c[2])});
                    }
                    TRAINS.put(t.code, t);
                    last = 0;
                } else {
                    int[] m = new int[3];
                    for (int i = 0; i < 2; i++) {
                        if (s[i + 1].startsWith("-")) { m[i] = -1; continue; }
                        int v = Integer.parseInt(s[i + 1].substring(0, 2)) * 60 + Integer.parseInt(s[i + 1].substring(3));
                        while (v < last) v += 1440; // past midnight
                        m[i] = last = v;
                    }
                    m[2] = Integer.parseInt(s[3]);
                    t.stops.add(BY_NAME.get(s[0]));
                    t.times.add(m);
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("12306 replacement data (stubs/server/*.txt) not readable", e);
        }
    }

    private RailData() {}

    /** Each {name, telecode, pinyin, initials, city}. */
    public static List<String[]> stations() {
        return STATIONS;
    }

    public static String stationsVersion() {
        return version;
    }

    static String[] station(String telecode) {
        return BY_CODE.get(telecode);
    }

    /** Seats left on that train date (yyyy-MM-dd, the day it leaves its first station); 0 when it doesn't run or lacks the class. */
    public static synchronized int seatsLeft(String date, String stationTrainCode, String seatCode) {
        if (!LocalServers.serving()) return Integer.parseInt(LocalServers.remote("RailData", "seatsLeft", date, stationTrainCode, seatCode));
        Train t = TRAINS.get(stationTrainCode);
        double[] c = t == null ? null : t.classes.get(seatCode);
        if (c == null || !onSale(date)) return 0;
        return (int) c[0] - SOLD.getOrDefault(date + "|" + stationTrainCode + "|" + seatCode, 0);
    }

    /** Takes (n > 0) or gives back (n < 0) seats; false when there are not enough. */
    static synchronized boolean take(String date, String code, String seat, int n) {
        if (n > 0 && seatsLeft(date, code, seat) < n) return false;
        SOLD.merge(date + "|" + code + "|" + seat, n, Integer::sum);
        return true;
    }

    static boolean onSale(String date) {
        try {
            LocalDate d = LocalDate.parse(date), today = LocalDate.now();
            return !d.isBefore(today) && !d.isAfter(today.plusDays(59));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** A seat code from the app's (ZE) or 12306's (O) form, or null. */
    static String seat(String s) {
        for (int i = 0; i < SEATS.length; i++) {
            if (SEATS[i].equals(s) || String.valueOf(LETTERS.charAt(i)).equals(s)) return SEATS[i];
        }
        return null;
    }

    static String seatName(String seat) {
        return SEAT_NAMES[java.util.Arrays.asList(SEATS).indexOf(seat)];
    }

    /** One leg of a train: boarding stop i, alighting stop j, travel date at i. */
    static final class Trip {
        final Train train;
        final int i, j;
        final String date, startDate;

        Trip(Train train, int i, int j, String date) {
            this.train = train;
            this.i = i;
            this.j = j;
            this.date = date;
            startDate = LocalDate.parse(date).minusDays(train.times.get(i)[1] / 1440).toString();
        }

        String[] from() { return train.stops.get(i); }

        String[] to() { return train.stops.get(j); }

        String startTime() { return hm(train.times.get(i)[1]); }

        String arriveTime() { return hm(train.times.get(j)[0]); }

        int minutes() { return train.times.get(j)[0] - train.times.get(i)[1]; }

        int km() { return train.times.get(j)[2] - train.times.get(i)[2]; }

        LocalDateTime departs() { return LocalDate.parse(date).atStartOfDay().plusMinutes(train.times.get(i)[1] % 1440); }

        int left(String seat) { return seatsLeft(startDate, train.code, seat); }

        /** Price in yuan, from the class's rate and the distance, rounded up to half a yuan. */
        double price(String seat) {
            return Math.ceil(train.classes.get(seat)[1] * km() * 2) / 2;
        }

        boolean buyable() {
            return onSale(startDate) && departs().isAfter(LocalDateTime.now());
        }

        String secret() {
            return Base64.getUrlEncoder().withoutPadding().encodeToString((date + "|" + train.code + "|" + from()[1] + "|" + to()[1]).getBytes(StandardCharsets.UTF_8));
        }

        /** The left-ticket row as TicketInfo reads it. */
        Map<String, Object> row() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("train_no", train.no);
            m.put("station_train_code", train.code);
            String[] first = train.stops.get(0), last = train.stops.get(train.stops.size() - 1);
            m.put("start_station_telecode", first[1]);
            m.put("start_station_name", first[0]);
            m.put("end_station_telecode", last[1]);
            m.put("end_station_name", last[0]);
            m.put("from_station_telecode", from()[1]);
            m.put("from_station_name", from()[0]);
            m.put("to_station_telecode", to()[1]);
            m.put("to_station_name", to()[0]);
            m.put("from_station_no", String.format("%02d", i + 1));
            m.put("to_station_no", String.format("%02d", j + 1));
            m.put("start_time", startTime());
            m.put("arrive_time", arriveTime());
            m.put("day_difference", String.valueOf(train.times.get(j)[0] / 1440 - train.times.get(i)[1] / 1440));
            m.put("lishi", hm(minutes()));
            m.put("lishiValue", String.valueOf(minutes()));
            m.put("start_train_date", startDate.replace("-", ""));
            StringBuilder yp = new StringBuilder(), types = new StringBuilder();
            boolean any = false;
            for (int k = 0; k < SEATS.length; k++) {
                String s = SEATS[k];
                if (!train.classes.containsKey(s)) {
                    m.put(s.toLowerCase() + "_num", "--");
                    continue;
                }
                int n = left(s);
                any |= n > 0;
                m.put(s.toLowerCase() + "_num", n == 0 ? "无" : n < 20 ? String.valueOf(n) : "有");
                yp.append(LETTERS.charAt(k)).append(String.format("%05d%04d", Math.round(price(s) * 10), n));
                if (!s.equals("WZ")) types.append(LETTERS.charAt(k));
            }
            m.put("yp_info", yp.toString());
            m.put("seat_types", types.toString());
            m.put("canWebBuy", buyable() && any ? "Y" : "N");
            m.put("note", buyable() ? "" : "列车已发车");
            m.put("control_day", 59);
            m.put("secretStr", secret());
            return m;
        }
    }

    static String hm(int minutes) {
        return String.format("%02d:%02d", minutes / 60 % 24, minutes % 60);
    }

    /** The legs from one city to another on that date, as 12306 matches stations: by city. */
    static List<Trip> query(String date, String fromCode, String toCode) {
        List<Trip> out = new ArrayList<>();
        String[] f = station(fromCode), to = station(toCode);
        for (Train t : TRAINS.values()) {
            for (int i = 0; i < t.stops.size(); i++) {
                if (!t.stops.get(i)[4].equals(f[4])) continue;
                for (int j = i + 1; j < t.stops.size(); j++) {
                    if (t.stops.get(j)[4].equals(to[4])) {
                        out.add(new Trip(t, i, j, date));
                        break;
                    }
                }
                break;
            }
        }
        out.sort(java.util.Comparator.comparing(Trip::startTime));
        return out;
    }

    /** The trains (e.g. G101) from a station of fromCode's city to a later stop in toCode's city on that date. */
    public static List<String> trainCodes(String date, String fromCode, String toCode) {
        List<String> out = new ArrayList<>();
        if (station(fromCode) != null && station(toCode) != null) for (Trip t : query(date, fromCode, toCode)) out.add(t.train.code);
        return out;
    }

    /** That train's leg from a station of fromCode's city to a later stop in toCode's city on that date, or null. */
    static Trip leg(String date, String code, String fromCode, String toCode) {
        if (station(fromCode) != null && station(toCode) != null) for (Trip t : query(date, fromCode, toCode)) if (t.train.code.equals(code)) return t;
        return null;
    }

    /** The leg of that train between those stations, or null. */
    static Trip trip(String date, String code, String fromCode, String toCode) {
        Train t = TRAINS.get(code);
        if (t == null) return null;
        int i = -1;
        for (int k = 0; k < t.stops.size(); k++) {
            String c = t.stops.get(k)[1];
            if (c.equals(fromCode) && i < 0) i = k;
            if (c.equals(toCode) && i >= 0 && k > i) return new Trip(t, i, k, date);
        }
        return null;
    }

    /** A train's stops for czxx/queryByTrainNo, those of the leg enabled. */
    static List<Map<String, Object>> stops(String trainNo, String fromCode, String toCode) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Train t : TRAINS.values()) {
            if (!t.no.equals(trainNo) && !t.code.equals(trainNo)) continue;
            boolean on = false;
            for (int k = 0; k < t.stops.size(); k++) {
                int[] m = t.times.get(k);
                on |= t.stops.get(k)[1].equals(fromCode);
                Map<String, Object> s = new LinkedHashMap<>();
                if (k == 0) s.put("station_train_code", t.code);
                s.put("station_no", String.format("%02d", k + 1));
                s.put("station_name", t.stops.get(k)[0]);
                s.put("arrive_time", m[0] < 0 ? "----" : hm(m[0]));
                s.put("start_time", m[1] < 0 ? hm(m[0]) : hm(m[1]));
                s.put("stopover_time", m[0] < 0 || m[1] < 0 ? "----" : (m[1] - m[0]) + "分钟");
                s.put("isEnabled", on);
                out.add(s);
                if (t.stops.get(k)[1].equals(toCode)) on = false;
            }
        }
        return out;
    }
}
