package com.seltelix.votingsite;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.util.Objects;

/**
 * One player's vote history.  Immutable; every change produces a new value.
 *
 * <p>{@code streak} is the stored count of the consecutive-day run as of
 * {@code last}.  Use {@link #streakOn(LocalDate)} and {@link #monthOn(LocalDate)}
 * to read values that are correct for a given day.
 */
public final class VoteTally {
    /** What an account that has never voted starts from. */
    public static final VoteTally EMPTY = new VoteTally(0, 0, "", "", 0);

    private final int total;
    private final int month;
    private final String monthKey;
    private final String last;
    private final int streak;

    public VoteTally(int total, int month, String monthKey, String last, int streak) {
        this.total = total;
        this.month = month;
        // Null strings are normalised to "" so equals, hashCode and the date parsing never see
        // null.
        this.monthKey = monthKey == null ? "" : monthKey;
        this.last = last == null ? "" : last;
        this.streak = streak;
    }

    public int total() {
        return total;
    }

    /** Votes in the month we last recorded — possibly not {@code today}'s. */
    public int month() {
        return month;
    }

    public String monthKey() {
        return monthKey;
    }

    /** ISO date of the newest recorded vote, or "" for {@link #EMPTY}. */
    public String last() {
        return last;
    }

    /** The stored run length.  Read it via {@link #streakOn} — see the class doc. */
    public int streak() {
        return streak;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VoteTally)) return false;
        VoteTally t = (VoteTally) o;
        return total == t.total && month == t.month && streak == t.streak
            && monthKey.equals(t.monthKey) && last.equals(t.last);
    }

    @Override
    public int hashCode() {
        return Objects.hash(total, month, monthKey, last, streak);
    }

    @Override
    public String toString() {
        return "VoteTally[total=" + total + ", month=" + month + ", monthKey=" + monthKey
            + ", last=" + last + ", streak=" + streak + "]";
    }

    /**
     * The tally after one vote on {@code today}.  A matching {@code monthKey}
     * extends the month, anything else starts a new one.  A same-day vote keeps
     * the current run (at least 1); a vote the day after extends it; anything
     * else, including an unparseable date, starts a new one.
     */
    public VoteTally next(LocalDate today) {
        String thisMonth = YearMonth.from(today).toString();
        // Months compare as ISO year-month text, for example "2024-03"; an empty monthKey never
        // matches, so the first vote starts at 1.
        int newMonth = thisMonth.equals(monthKey) ? month + 1 : 1;

        LocalDate lastDay = parse(last);
        int newStreak;
        // A same-day repeat never lowers the run and lifts a stored 0 to 1.
        if (lastDay != null && lastDay.equals(today)) newStreak = Math.max(1, streak);
        else if (lastDay != null && lastDay.plusDays(1).equals(today)) newStreak = Math.max(0, streak) + 1;
        else newStreak = 1;

        // total + 1 has no overflow guard and wraps past Integer.MAX_VALUE.
        return new VoteTally(total + 1, newMonth, thisMonth, today.toString(), newStreak);
    }

    /** The month total as of {@code today}: a month that is over counts 0. */
    public int monthOn(LocalDate today) {
        return YearMonth.from(today).toString().equals(monthKey) ? month : 0;
    }

    /** The streak as of {@code today}: a missed day counts 0. */
    public int streakOn(LocalDate today) {
        LocalDate lastDay = parse(last);
        if (lastDay == null) return 0;
        // A run still counts on the day after the last vote, since the player can extend it today;
        // two days later it reads 0.
        if (!lastDay.equals(today) && !lastDay.plusDays(1).equals(today)) return 0;
        return Math.max(0, streak);
    }

    /** Whether this tally's last vote day is set and differs from {@code before}'s. */
    public boolean newDaySince(VoteTally before) {
        // Compares the stored strings, so a vote repeated on the same day reports false.
        return !last.isEmpty() && !last.equals(before.last);
    }

    /** The calendar day, or null for a day that isn't one. */
    static LocalDate parse(String day) {
        if (day == null || day.isEmpty()) return null;
        try {
            return LocalDate.parse(day);
        } catch (DateTimeParseException notADay) {
            return null;
        }
    }
}
