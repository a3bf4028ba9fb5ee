// Stand-in for the app's servers, for the tests and the start command: the timetable and term-date answers of
// StandInServer, computed for the current date from data/timetables/<username>.json and data/termdates.json.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import static standin.StandInServer.arr;
import static standin.StandInServer.obj;
import static standin.StandInServer.str;

final class Timetable {
    private static final DateTimeFormatter WEEK_COMMENCING = DateTimeFormatter.ofPattern("d/M/yyyy");
    private static final DateTimeFormatter DAY_DESCRIPTION = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.ENGLISH);
    private static final String[] ITEM_TEXTS = {"activityDescription", "activityId", "activityName", "activityType",
            "departmentHostKey", "departmentName", "endTime", "moduleDescription", "moduleId", "moduleUrl", "startTime", "streamId"};
    private static final String[] LOCATION_TEXTS = {"locationDesc", "catalogueUrl", "buildingCode", "virtualText"};

    private Timetable() {
    }

    /**
     * The TimetableData answer: each event of {@code data} falls on today plus its "day"; its Item is the Item-named keys
     * it gives, over its module's fields from data.modules, over empty defaults; duration, uniqueId and
     * deliveryType are worked out.
     */
    static JsonObject timetableData(JsonObject user, String userKey, JsonObject data, JsonObject terms) {
        LocalDate today = LocalDate.now();
        JsonObject modules = data.has("modules") ? data.getAsJsonObject("modules") : new JsonObject();
        TreeMap<LocalDate, TreeMap<String, JsonObject>> days = new TreeMap<>();
        for (JsonElement e : data.has("events") ? data.getAsJsonArray("events") : new JsonArray()) {
            JsonObject event = e.getAsJsonObject(), item = new JsonObject();
            LocalDate date = today.plusDays(event.get("day").getAsLong());
            for (String f : ITEM_TEXTS) item.addProperty(f, "");
            item.addProperty("allDayActivity", "false");
            item.add("academics", new JsonArray());
            item.add("locations", new JsonArray());
            item.addProperty("isRemote", false);
            for (String f : new String[]{"remoteType", "remoteText1", "auth", "remoteUrl"}) item.add(f, null);
            JsonObject module = modules.getAsJsonObject(str(event, "moduleId"));
            if (module != null) module.entrySet().forEach(m -> item.add(m.getKey(), m.getValue()));
            event.entrySet().forEach(m -> item.add(m.getKey(), m.getValue()));
            item.remove("day");
            LocalTime start = LocalTime.parse(str(item, "startTime")), end = LocalTime.parse(str(item, "endTime"));
            item.addProperty("activityDurationMins", String.valueOf(Duration.between(start, end).toMinutes()));
            item.addProperty("uniqueId", str(item, "activityId") + "-" + date.format(DateTimeFormatter.BASIC_ISO_DATE));
            boolean online = item.get("isRemote").getAsBoolean(), campus = false;
            JsonArray locations = new JsonArray();
            for (JsonElement l : item.getAsJsonArray("locations")) {
                JsonObject location = new JsonObject();
                for (String f : LOCATION_TEXTS) location.addProperty(f, "");
                location.addProperty("isVirtual", false);
                l.getAsJsonObject().entrySet().forEach(m -> location.add(m.getKey(), m.getValue()));
                if (location.get("isVirtual").getAsBoolean()) online = true;
                else campus = true;
                locations.add(location);
            }
            item.add("locations", locations);
            // 1 online, 2 on campus, 3 both, as the event list shows them.
            if (!item.has("deliveryType")) item.addProperty("deliveryType", (online ? 1 : 0) + (campus ? 2 : 0));
            days.computeIfAbsent(date, d -> new TreeMap<>()).put(str(item, "startTime") + str(item, "uniqueId"), item);
        }
        JsonArray schedule = new JsonArray();
        days.forEach((date, items) -> {
            schedule.add(obj("date", date.toString(), "week", weekLabel(terms, date),
                    "dateDescription", date.format(DAY_DESCRIPTION), "items", arr(items.values().toArray(new JsonElement[0]))));
        });
        return obj("schedule", schedule, userKey, obj("name", str(user, "name"), "id", str(user, "userId")), "status", "OK",
                "timePeriod", obj("endDate", (days.isEmpty() ? today : days.lastKey()).toString(),
                        "startDate", (days.isEmpty() ? today : days.firstKey()).toString()));
    }

    /** The weekLabel of the term week holding {@code date}; "" outside every listed week. */
    private static String weekLabel(JsonObject terms, LocalDate date) {
        int year = date.isBefore(yearStart(terms, date.getYear())) ? date.getYear() - 1 : date.getYear();
        for (JsonElement w : termWeeks(terms, year)) {
            LocalDate monday = LocalDate.parse(str(w.getAsJsonObject(), "wkCommencingDate"), WEEK_COMMENCING);
            if (!date.isBefore(monday) && date.isBefore(monday.plusWeeks(1))) return str(w.getAsJsonObject(), "weekLabel");
        }
        return "";
    }

    /** The year starts on the first Monday on or after firstMondayOnOrAfter ("MM-dd") of {@code year}. */
    private static LocalDate yearStart(JsonObject terms, int year) {
        String[] md = str(terms, "firstMondayOnOrAfter").split("-");
        return LocalDate.of(year, Integer.parseInt(md[0]), Integer.parseInt(md[1]))
                .with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY));
    }

    /**
     * The TermDatesRaw weeks of the academic year starting in {@code year}: terms.periods in order, each lasting its
     * "weeks" (a period without "weeks" lasts until the next year starts). Teaching weeks are numbered per
     * semester and labelled "Week N"; other weeks are labelled with their description.
     */
    static JsonArray termWeeks(JsonObject terms, int year) {
        LocalDate week = yearStart(terms, year), next = yearStart(terms, year + 1);
        Map<String, Integer> taught = new HashMap<>();
        JsonArray out = new JsonArray();
        int number = 0;
        for (JsonElement e : terms.getAsJsonArray("periods")) {
            JsonObject p = e.getAsJsonObject();
            long weeks = p.has("weeks") ? p.get("weeks").getAsLong() : ChronoUnit.WEEKS.between(week, next);
            boolean teaching = p.has("teaching") && p.get("teaching").getAsBoolean();
            for (long i = 0; i < weeks; i++, week = week.plusWeeks(1)) {
                String t = teaching ? String.valueOf(taught.merge(str(p, "semester"), 1, Integer::sum)) : "";
                out.add(obj("description", str(p, "description"), "semesterNumber", str(p, "semester"), "teachingWeekNumber", t,
                        "weekLabel", teaching ? "Week " + t : str(p, "description"), "weekNumber", ++number,
                        "wkCommencingDate", week.format(WEEK_COMMENCING)));
            }
        }
        return out;
    }
}
