/*
 * Runs memo text through the same two linking passes the viewer uses, then checks the calendar
 * intent that a tapped date link starts. links builds the spans. tapYes taps one span, answers the
 * confirm dialog and reads back the started activity. assertEvent, assertBegins and assertNoLink
 * combine these into single checks. Every relative word and bare time resolves against the fixed
 * update time from setUp. tearDown clears MemoLinkify after each test.
 */
package com.cylazo.penmemo.util;

import static com.cylazo.penmemo.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;

import com.cylazo.penmemo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Dates and times in a memo's text, linked as MemoViewBody.reloadFileInfo links them (Linkify.ALL,
 * then MemoLinkify.addLinks with the memo's update time), tapped, and confirmed with Yes.
 * The memo was last updated on Wednesday 2013/10/02 at 12:00.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class MemoLinkifyTest {

	/**
	 * Gives the spans a Context, and gives Robolectric an activity whose dialogs and started
	 * intents the shadows can record.
	 */
	private Activity activity;
	/**
	 * The memo's update time in milliseconds, in the default time zone; "tomorrow", weekdays and
	 * bare times count from it.
	 */
	private long updated;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Calendar c = Calendar.getInstance();
		// Without clear the current seconds and milliseconds would stay in the calendar, and no
		// expected begin time could match exactly.
		c.clear();
		// Calendar months are zero-based, so the constant is used rather than 10; 2013/10/02 is a
		// Wednesday.
		c.set(2013, Calendar.OCTOBER, 2, 12, 0);
		updated = c.getTimeInMillis();
	}

	@After
	public void tearDown() {
		// Runs after every test, so the next test's links are built without what
		// MemoLinkify.clearInfo clears.
		MemoLinkify.clearInfo();
	}

	/** The memo's text with its links, as the viewer builds it. */
	private Spannable links(String text) {
		SpannableStringBuilder sb = new SpannableStringBuilder(text);
		// Linkify runs first, as in the viewer, so the date spans must coexist with the phone and
		// web spans it adds.
		Linkify.addLinks(sb, Linkify.ALL);
		MemoLinkify.addLinks(sb, 16, activity, updated);
		return sb;
	}

	/** Taps the span, answers Yes and returns what was started. */
	private Intent tapYes(ClickableSpan span) {
		span.onClick(new View(activity));
		// The dialog opened by the click is the latest one, so each call of tapYes reads its own
		// dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Gives null when nothing was started, which the No-button check relies on.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The text holds one link, over {@code linked}; Yes opens the calendar at {@code begin}. */
	private void assertEvent(String text, String linked, String begin, boolean allDay) throws Exception {
		Spannable sb = links(text);
		ClickableSpan[] spans = sb.getSpans(0, sb.length(), ClickableSpan.class);
		assertEquals(text, 1, spans.length);
		assertEquals(text, linked, sb.subSequence(sb.getSpanStart(spans[0]), sb.getSpanEnd(spans[0])).toString());
		Intent event = tapYes(spans[0]);
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		assertEquals("vnd.android.cursor.item/event", event.getType());
		// SimpleDateFormat and the Calendar in setUp both use the default time zone, so the
		// expected millis and the updated value agree.
		assertEquals(text, new SimpleDateFormat("yyyy/MM/dd HH:mm").parse(begin).getTime(), event.getLongExtra("beginTime", 0));
		// The default is the opposite of the expected value, so a missing allDay extra fails
		// instead of passing.
		assertEquals(text, allDay, event.getBooleanExtra("allDay", !allDay));
		// In this two-argument form text is the expected value, so the event's description must be
		// the whole memo text.
		assertEquals(text, event.getStringExtra("description"));
	}

	/** Yes on each date link of the text, in order, opens the calendar at the next of {@code begins}. */
	private void assertBegins(String text, String... begins) throws Exception {
		Spannable sb = links(text);
		// Only MemoLinkify's own spans are taken, which leaves out Linkify's URLSpans. They are
		// tapped in the order getSpans returns them, and the expected times are listed in text
		// order.
		MemoLinkify.InternalURLSpan[] spans = sb.getSpans(0, sb.length(), MemoLinkify.InternalURLSpan.class);
		assertEquals(text, begins.length, spans.length);
		for (int i = 0; i < begins.length; i++) {
			assertEquals(text, new SimpleDateFormat("yyyy/MM/dd HH:mm").parse(begins[i]).getTime(), tapYes(spans[i]).getLongExtra("beginTime", 0));
		}
	}

	private void assertNoLink(String text) {
		Spannable sb = links(text);
		// Any ClickableSpan counts, including Linkify's, so the text must stay wholly plain.
		assertEquals(text, 0, sb.getSpans(0, sb.length(), ClickableSpan.class).length);
	}

	// K1
	@Test
	public void dateTimeDateWithTimeAndRelativeFormEachOpenTheCalendar() throws Exception {
		// A date with no time becomes an all-day event at midnight of that day.
		assertEvent("Dentist 2013/10/15 then lunch", "2013/10/15", "2013/10/15 00:00", true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.add_to_calendar_title), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.add_to_calendar_message), shadowOf(dialog).getMessage().toString());
		// A bare time takes the update day: 3pm on 2013/10/02 gives 15:00.
		assertEvent("Call at 3pm", "3pm", "2013/10/02 15:00", false);
		assertEvent("Meeting 10/25/2013 13:30 room 4", "10/25/2013 13:30", "2013/10/25 13:30", false);
		// Tomorrow is one day after the update: 10/03.
		assertEvent("Report due tomorrow 10:30", "tomorrow 10:30", "2013/10/03 10:30", false);
		// Tonight gives 20:00 on the update day.
		assertEvent("Dinner tonight", "tonight", "2013/10/02 20:00", false);
		assertBegins("Tomorrow 9am, Tomorrow 6pm, Tonight", "2013/10/03 09:00", "2013/10/03 18:00", "2013/10/02 20:00");

		// Pressing No must start nothing, so the next started activity is null.
		Spannable sb = links("Call at 3pm");
		sb.getSpans(0, sb.length(), ClickableSpan.class)[0].onClick(new View(activity));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void hoursTwentyToTwentyThreeAreTimesAndTwentyFourIsNot() throws Exception {
		assertEvent("Film 20:30", "20:30", "2013/10/02 20:30", false);
		// A span starting at offset 0 would mean 24 was read as an hour; spans that start later
		// are allowed.
		Spannable sb = links("24:10");
		for (ClickableSpan span : sb.getSpans(0, sb.length(), ClickableSpan.class)) {
			assertTrue(sb.getSpanStart(span) > 0);
		}
	}

	@Test
	public void weekdaysMoveToTheirNextDayWithOrWithoutAComma() throws Exception {
		// Counting from Wednesday 10/02, the next Saturday is three days on (10/05) and the next
		// Friday is two days on (10/04).
		assertEvent("Game Saturday 3pm", "Saturday 3pm", "2013/10/05 15:00", false);
		assertEvent("Friday, 3pm review", "Friday, 3pm", "2013/10/04 15:00", false);
		assertEvent("Friday,3pm review", "Friday,3pm", "2013/10/04 15:00", false);
		assertBegins("Saturday 3pm, Friday 3pm", "2013/10/05 15:00", "2013/10/04 15:00");
	}

	@Test
	public void februaryTwentyNinthIsADateInLeapYearsOnly() throws Exception {
		// 2012 is a leap year, so the day is valid; the trailing "!" stays outside the link.
		assertEvent("Leap day Feb 29 2012!", "Feb 29 2012", "2012/02/29 00:00", true);
		assertEvent("Leap day 29 February 2012", "29 February 2012", "2012/02/29 00:00", true);
		assertEvent("Feb 29 2012 3pm", "Feb 29 2012 3pm", "2012/02/29 15:00", false);
		// 2013 has no February 29th, and no other kind of link appears either.
		assertNoLink("Feb 29 2013");
	}

	@Test
	public void aTimeBeforeTheDateTakesTheDayBesideTheMonth() throws Exception {
		// The time comes first and the date after it, and both go into one link with one begin
		// time.
		assertEvent("3pm Oct 2 2013", "3pm Oct 2 2013", "2013/10/02 15:00", false);
		assertEvent("13:00 25 Oct 2013", "13:00 25 Oct 2013", "2013/10/25 13:00", false);
	}

	@Test
	public void twelvePmIsNoonAndTwelveAmIsMidnight() throws Exception {
		assertEvent("Lunch 12pm", "12pm", "2013/10/02 12:00", false);
		// 12:30 am gives 00:30, the half hour after midnight.
		assertEvent("Train 12:30 am", "12:30 am", "2013/10/02 00:30", false);
	}

	@Test
	public void aCommaWithoutASpaceSeparatesTheTimeLikeASpace() throws Exception {
		assertEvent("Oct 2 2013,3pm", "Oct 2 2013,3pm", "2013/10/02 15:00", false);
		assertEvent("3pm,Oct 2 2013", "3pm,Oct 2 2013", "2013/10/02 15:00", false);
		assertEvent("tomorrow,10:30", "tomorrow,10:30", "2013/10/03 10:30", false);
	}

	// K3
	@Test
	public void aDateTakenForAPhoneNumberStaysOneDateLink() throws Exception {
		// Linkify reads the digits as a phone number; the date that follows must not merge into
		// the phone link or split into pieces.
		Spannable sb = links("Call 212-555-1234 about 2013/1/2 9 guests");
		URLSpan[] phones = sb.getSpans(0, sb.length(), URLSpan.class);
		assertEquals(1, phones.length);
		// The tel link keeps only the digits.
		assertEquals("tel:2125551234", phones[0].getURL());
		int date = sb.toString().indexOf("2013/1/2");
		// Only spans that overlap the date are fetched. Linkify's URLSpan is also a ClickableSpan,
		// so a count of one also shows that the phone link doesn't reach the date.
		ClickableSpan[] spans = sb.getSpans(date, date + "2013/1/2".length(), ClickableSpan.class);
		assertEquals(1, spans.length);
		// The span covers exactly "2013/1/2", without the " 9" that follows.
		assertEquals(date, sb.getSpanStart(spans[0]));
		assertEquals(date + "2013/1/2".length(), sb.getSpanEnd(spans[0]));
		Intent event = tapYes(spans[0]);
		assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm").parse("2013/01/02 00:00").getTime(), event.getLongExtra("beginTime", 0));
		assertTrue(event.getBooleanExtra("allDay", false));
	}

	// K2
	@Test
	@Config(qualifiers = "+ko")
	public void koreanDatesTimesAndWeekdays() throws Exception {
		// The +ko qualifier switches the resources to Korean; words such as 내일 (tomorrow) and 월요일
		// (Monday) come from them.
		assertEvent("회의 2013년 10월 15일", "2013년 10월 15일", "2013/10/15 00:00", true);
		assertEvent("2013년 10월 15일 10시 30분 회의", "2013년 10월 15일 10시 30분", "2013/10/15 10:30", false);
		// 3시 has no 오후 (pm) before it, so the hour stays 3 and gives 03:00.
		assertEvent("약속 내일 3시", "내일 3시", "2013/10/03 03:00", false);
		// The next Monday after Wednesday 10/02 is five days on, 10/07; 오후 moves 3 to 15.
		assertEvent("월요일 오후 3시 회의", "월요일 오후 3시", "2013/10/07 15:00", false);
		assertEvent("월요일 13:00 회의", "월요일 13:00", "2013/10/07 13:00", false);
		assertEvent("토요일, 20:30", "토요일, 20:30", "2013/10/05 20:30", false);
		assertBegins("내일 3시, 오늘 18:00", "2013/10/03 03:00", "2013/10/02 18:00");
	}

	@Test
	@Config(qualifiers = "+ko")
	public void koreanHoursAtTheEndBeforeTheMinutesOrAfterAComma() throws Exception {
		assertEvent("회의 2013년 10월 15일 10시", "2013년 10월 15일 10시", "2013/10/15 10:00", false);
		// Hours and minutes written together with no space still count as one time: 03:30.
		assertEvent("약속 내일 3시30분", "내일 3시30분", "2013/10/03 03:30", false);
		assertEvent("약속 내일,3시", "내일,3시", "2013/10/03 03:00", false);
		// two hours after one day: no single time, so the event starts now
		long now = System.currentTimeMillis();
		Spannable sb = links("내일 3시, 5시");
		assertTrue(tapYes(sb.getSpans(0, sb.length(), ClickableSpan.class)[0]).getLongExtra("beginTime", 0) >= now);
	}

	@Test
	@Config(qualifiers = "+fr")
	public void frenchFormsFromTheResources() throws Exception {
		// With French resources, jeudi (Thursday) is the next day, 10/03, and vendredi is 10/04.
		assertEvent("Réunion jeudi 3pm", "jeudi 3pm", "2013/10/03 15:00", false);
		assertEvent("vendredi, 3pm", "vendredi, 3pm", "2013/10/04 15:00", false);
		// Only the time is linked; "à" stays outside the span.
		assertEvent("Rendez-vous à 3pm", "3pm", "2013/10/02 15:00", false);
		assertEvent("3pm 2 octobre 2013", "3pm 2 octobre 2013", "2013/10/02 15:00", false);
		assertEvent("le 29 févr 2012", "29 févr 2012", "2012/02/29 00:00", true);
		// The time after "puis" is a separate link with no day word, so it takes the update day,
		// 10/02, not tomorrow.
		assertBegins("demain 9:30 puis 14:05", "2013/10/03 09:30", "2013/10/02 14:05");
	}
}
