/*
 * Shared link movement method that intercepts taps on verse links in a TextView. On finger release
 * it maps the touch point to a character offset and looks for a URLSpan there. A URL starting with
 * "B" is parsed into book, chapter and verse. It then looks up the book's name, number and chapter
 * count in BibleDatabase, remembers the chapter in preferences and opens ChapterActivity. Every
 * other touch or link goes to the default LinkMovementMethod handling.
 */
package daily.bible;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class VerseLinkMovementMethod extends LinkMovementMethod
{
	private static VerseLinkMovementMethod instance;

	private final AppHelper appHelper = AppHelper.INSTANCE;

	public static VerseLinkMovementMethod getInstance()
	{
		if (instance == null) instance = new VerseLinkMovementMethod();
		return instance;
	}

	@Override
	public boolean onTouchEvent(TextView view, Spannable buffer, MotionEvent event)
	{
		Context context = BibleApplication.getContext();
		SharedPreferences prefs = this.appHelper.getPreferences(context);
		// A database object is built for every touch event, but it is opened only when a verse
		// link is handled.
		BibleDatabase database = new BibleDatabase(context);
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			int x = (int) event.getX();
			int y = (int) event.getY();
			// Converts view coordinates to layout coordinates by removing padding and adding
			// scroll; for example, a tap at y = 120 with top padding 20 and scrollY 300 gives
			// layout y = 400.
			x -= view.getTotalPaddingLeft();
			y -= view.getTotalPaddingTop();
			x += view.getScrollX();
			y += view.getScrollY();
			Layout layout = view.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);
			URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
			if (link.length != 0)
			{
				String url = link[0].getURL();
				// Verse links look like "B...:<book> <chapter>:<verse>[-<verse>]"
				if (url.startsWith("B"))
				{
					// For "B:43 3:16-18", book[1] is "43", the chapter is 3 and the verse is 16;
					// the end of a range is ignored.
					String[] urlParts = url.split(" ");
					String[] book = urlParts[0].split(":");
					String[] chapter = urlParts[1].split(":");
					int chapterNumber = Integer.parseInt(chapter[0]);
					int verse = Integer.parseInt(chapter[1].split("-")[0]);
					database.open();
					String bookName = database.getBookName(Integer.parseInt(book[1]));

					bookName = this.appHelper.getLocalizedBookName(bookName,
						appHelper.getLanguage(context));

					int bookNumber = database.getBookNumber(Integer.parseInt(book[1]));

					int lastChap = database.getChapterCount(bookNumber);
					// Closed before the preference writes and activity launch, so the database is
					// not held open while the next screen starts.
					database.close();
					SharedPreferences.Editor editor = prefs.edit();
					// The chapter is saved as a string under a key built from the localized book
					// name, and the book number is saved under "lastBook".
					editor.putString("last" + bookName, String.valueOf(chapterNumber));
					editor.putInt("lastBook", bookNumber);
					editor.apply();
					Intent intent = new Intent(context, ChapterActivity.class);
					// Needed because the activity is started from the application context rather
					// than an activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("Book", bookNumber);
					intent.putExtra("Chap", chapterNumber);
					intent.putExtra("Ver", verse);
					intent.putExtra("ChapQuant", lastChap);
					intent.putExtra("BookName", bookName);
					context.startActivity(intent);

					// Consuming the tap stops the default handling from also opening the URL.
					return true;
				}
			}
		}
		return super.onTouchEvent(view, buffer, event);
	}
}
