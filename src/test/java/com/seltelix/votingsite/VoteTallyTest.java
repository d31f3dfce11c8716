/*
 * Checks how VoteTally advances one vote at a time through next(day), and how streakOn and monthOn
 * read a tally back for a given day. By these expectations the constructor takes the total, this
 * month's count, the month key, the last vote day and the streak. The test reuses first for
 * several next calls, so it relies on next returning a new tally and leaving the receiver as it
 * was.
 */
package com.seltelix.votingsite;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/** Streak and month rules behind %votingsite_streak% and the month counts. */
class VoteTallyTest {

    /**
     * 30 March, so DAY.plusDays(2) is 1 April and one more step crosses a month boundary.
     */
    private static final LocalDate DAY = LocalDate.of(2024, 3, 30);

    @Test
    void streakGrowsOnlyOnConsecutiveDays() {
        VoteTally first = VoteTally.EMPTY.next(DAY);
        assertEquals(new VoteTally(1, 1, "2024-03", "2024-03-30", 1), first);
        assertEquals(1, first.next(DAY).streak(), "same day");
        // A same-day vote still adds to the total even though the streak holds at 1.
        assertEquals(2, first.next(DAY).total());
        VoteTally second = first.next(DAY.plusDays(1));
        assertEquals(2, second.streak(), "next day");
        assertEquals(1, first.next(DAY.plusDays(2)).streak(), "a missed day");
        // A last day that does not parse as a date cannot be followed by DAY, so the streak starts
        // again at 1.
        assertEquals(1, new VoteTally(4, 1, "2024-03", "not a day", 3).next(DAY).streak());
        // The run goes on across a month change while the month count starts again.
        VoteTally april = second.next(DAY.plusDays(2));
        assertEquals(new VoteTally(3, 1, "2024-04", "2024-04-01", 3), april);
    }

    @Test
    void readsForAGivenDay() {
        VoteTally tally = new VoteTally(9, 4, "2024-03", "2024-03-30", 3);
        assertEquals(3, tally.streakOn(DAY));
        // On 31 March, the day after the last vote, today's vote could still extend the run, so it
        // still reads 3; on 1 April the day between was missed, so it reads 0.
        assertEquals(3, tally.streakOn(DAY.plusDays(1)), "can still be extended today");
        assertEquals(0, tally.streakOn(DAY.plusDays(2)));
        assertEquals(4, tally.monthOn(DAY));
        // The stored month is 2024-03 and DAY.plusDays(2) falls in April, so the month count reads
        // 0.
        assertEquals(0, tally.monthOn(DAY.plusDays(2)), "a month that is over");
    }
}
