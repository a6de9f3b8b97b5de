/*
 * Part of the replacement for the app's backend (a stand-in used by tests and the app's start; not the real
 * service). Reads stubs/backend/data.json and computes the programme guide from its day templates: every day
 * from today-8 to today+1 (Europe/Sofia) repeats the channel's schedule, each programme ending where the next
 * begins and the last one at 24:00.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

final class Guide {
    static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");

    /** One programme. Its id packs the day, the channel's place in the data and the slot, so it can be decoded. */
    record Prog(int id, JsonObject ch, LocalDate day, int slot, int startS, int endS, String title, String description) {
        int chId() { return ch.get("id").getAsInt(); }
        Instant start() { return instant(day, startS); }
        Instant end() { return instant(day, endS); }
        String startHm() { return hm(startS); }
        String endHm() { return hm(endS); }
    }

    final JsonObject data;
    final List<JsonObject> channels = new ArrayList<>();

    Guide(Path file) throws IOException {
        data = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("channels")) channels.add(e.getAsJsonObject());
    }

    static LocalDate today() { return LocalDate.now(SOFIA); }

    static Instant instant(LocalDate day, int secs) {
        return day.atStartOfDay().plusSeconds(secs).atZone(SOFIA).toInstant();
    }

    static int secs(String hm) {
        String[] p = hm.split(":");
        return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60;
    }

    static String hm(int secs) {
        return String.format("%02d:%02d", secs / 3600 % 24, secs / 60 % 60);
    }

    JsonObject channel(int id) {
        for (JsonObject c : channels) if (c.get("id").getAsInt() == id) return c;
        return null;
    }

    static boolean inWindow(LocalDate day) {
        return !day.isBefore(today().minusDays(8)) && !day.isAfter(today().plusDays(1));
    }

    /** The channel's programmes of one day; empty outside today-8 … today+1. */
    List<Prog> day(JsonObject ch, LocalDate day) {
        List<Prog> out = new ArrayList<>();
        if (ch == null || !inWindow(day)) return out;
        JsonArray tpl = data.getAsJsonObject("schedules").getAsJsonArray(ch.get("schedule").getAsString());
        int chIdx = channels.indexOf(ch);
        for (int i = 0; i < tpl.size(); i++) {
            JsonObject t = tpl.get(i).getAsJsonObject();
            int start = secs(t.get("at").getAsString());
            int end = i + 1 < tpl.size() ? secs(tpl.get(i + 1).getAsJsonObject().get("at").getAsString()) : 86400;
            int id = (int) (day.toEpochDay() * 10000 + chIdx * 100 + i);
            out.add(new Prog(id, ch, day, i, start, end, t.get("title").getAsString(), t.get("description").getAsString()));
        }
        return out;
    }

    Prog byId(long id) {
        int chIdx = (int) (id % 10000 / 100), slot = (int) (id % 100);
        if (id <= 0 || chIdx >= channels.size()) return null;
        List<Prog> list = day(channels.get(chIdx), LocalDate.ofEpochDay(id / 10000));
        return slot < list.size() ? list.get(slot) : null;
    }

    Prog previous(Prog p) {
        if (p == null) return null;
        if (p.slot > 0) return day(p.ch, p.day).get(p.slot - 1);
        List<Prog> before = day(p.ch, p.day.minusDays(1));
        return before.isEmpty() ? null : before.get(before.size() - 1);
    }

    Prog next(Prog p) {
        if (p == null) return null;
        List<Prog> same = day(p.ch, p.day);
        if (p.slot + 1 < same.size()) return same.get(p.slot + 1);
        List<Prog> after = day(p.ch, p.day.plusDays(1));
        return after.isEmpty() ? null : after.get(0);
    }

    /** The programme airing on the channel at the given moment. */
    Prog at(JsonObject ch, Instant t) {
        ZonedDateTime z = t.atZone(SOFIA);
        int s = z.toLocalTime().toSecondOfDay();
        for (Prog p : day(ch, z.toLocalDate())) if (p.startS <= s && s < p.endS) return p;
        return null;
    }

    /** A catalog reference {channel_id, day (offset from today), at} resolved to its programme. */
    Prog ref(JsonObject r) {
        LocalDate d = today().plusDays(r.get("day").getAsInt());
        int s = secs(r.get("at").getAsString());
        for (Prog p : day(channel(r.get("channel_id").getAsInt()), d)) if (p.startS == s) return p;
        return null;
    }
}
