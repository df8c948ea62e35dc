/*
 * Shows a grid of chapter numbers for the book named in the intent, and opens the tapped chapter.
 * The chapter count is read once from BibleDatabase, which is opened and closed again straight
 * away. The last chapter read, stored as a string under "last" plus the book name, is checked and
 * scrolled to. A tap stores that chapter and the book id as "lastBook", then starts
 * ChapterActivity with the book, chapter, chapter count and name.
 */
package daily.bible;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Chapters of one book, started from the home grid with "Book" and "BookName". A tap opens the
 * chapter and records it as the last one read, like the chapter screen's own navigation.
 */
public class BookActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);

        final int bookId = getIntent().getIntExtra("Book", 1);
        final String bookName = getIntent().getStringExtra("BookName");
        setTitle(bookName);

        BibleDatabase database = new BibleDatabase(this);
        database.open();
        // getChapterCount returns 0 for an unknown book, which leaves the grid empty and makes the
        // checked-chapter test below false.
        final int chapterCount = database.getChapterCount(bookId);
        database.close();

        List<String> chapters = new ArrayList<>();
        for (int i = 1; i <= chapterCount; i++) {
            chapters.add(String.valueOf(i));
        }

        final SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(this);
        GridView grid = findViewById(R.id.chapterGrid);
        grid.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1,
                chapters));

        // The chapter stored under "last" + book name is shown checked.
        int lastChapter = Integer.parseInt(prefs.getString("last" + bookName, "0"));
        // The grid position is the chapter minus one. A stored 0 (the default) or a value beyond
        // this book's chapters leaves nothing checked; a stored "3" checks and scrolls to position
        // 2.
        if (lastChapter > 0 && lastChapter <= chapterCount) {
            grid.setItemChecked(lastChapter - 1, true);
            grid.setSelection(lastChapter - 1);
        }

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int chapter = position + 1;
                prefs.edit()
                        .putString("last" + bookName, String.valueOf(chapter))
                        .putInt("lastBook", bookId)
                        .apply();

                Intent intent = new Intent(BookActivity.this, ChapterActivity.class);
                intent.putExtra("Book", bookId);
                intent.putExtra("Chap", chapter);
                intent.putExtra("ChapQuant", chapterCount);
                intent.putExtra("BookName", bookName);
                startActivity(intent);
            }
        });
    }
}
