/*
 * Robolectric tests of the article reader against the SignIn.Server rule. The first opening
 * fetches the article and its audio, then lays the page out as an image followed by paragraphs.
 * Playing marks the sentence being read with a foreground colour span, and it moves on as the
 * audio runs. A pause keeps the current sentence for the next play. The end of the audio clears
 * the mark, and a second opening uses the saved files without starting a service. Other tests
 * cover a saved picture-only article and an article the server does not have.
 */
package com.selvirel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.ServiceHost;
import com.selvirel.SignIn;
import com.selvirel.util.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ReadActivityTest {
    @Rule
    public final SignIn.Server server = new SignIn.Server();

    /**
     * setup drives the screen through create, start and resume. READ_URL is the article path and
     * READ_TITLE the text expected in the header.
     */
    private static ActivityController<ReadActivity> open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadActivity.class)
                .putExtra("READ_URL", url).putExtra("READ_TITLE", "A Morning in the Park");
        return Robolectric.buildActivity(ReadActivity.class, intent).setup();
    }

    /** The words of a paragraph shown in the highlight colour, or null. */
    private static String highlighted(TextView view) {
        // Text with no spans has nothing marked. Only the first foreground span is read, because
        // one sentence is marked at a time.
        if (!(view.getText() instanceof Spanned)) return null;
        Spanned text = (Spanned) view.getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        return spans.length == 0 ? null : text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString();
    }

    @Test
    public void articleIsShownAndReadAloudSentenceBySentence() {
        ReadActivity activity = open("read/A1.xml").get();
        LinearLayout page = activity.findViewById(R.id.read_main_layout);
        // The page is filled only after the article arrives, so the test polls until it has
        // children.
        ServiceHost.await(() -> page.getChildCount() > 0);
        assertEquals("A Morning in the Park", ((TextView) activity.findViewById(R.id.top_center)).getText().toString());
        assertTrue(page.getChildAt(0) instanceof ImageView);
        TextView paragraph = (TextView) page.getChildAt(1);
        assertTrue(paragraph.getText().toString().startsWith("The park is quiet in the morning. An old man is feeding"));
        File wav = new File(FileUtils.getSingleDir() + "/A1.wav");
        // A WAV header alone is 44 bytes, so a longer file holds audio samples.
        assertTrue(wav.length() > 44);

        // ShadowMediaPlayer can prepare a data source only once media info is registered for it,
        // here with 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        TextView button = activity.findViewById(R.id.bottom_center_text);
        activity.findViewById(R.id.bottom_center_view).performClick();
        assertEquals("暂停", button.getText().toString());
        assertEquals("The park is quiet in the morning.", highlighted(paragraph));
        // No click is needed: the mark moves to the next sentence as playback advances.
        ServiceHost.await(() -> "An old man is feeding the birds.".equals(highlighted(paragraph)));
        activity.findViewById(R.id.bottom_center_view).performClick(); // pause
        assertEquals("播放", button.getText().toString());
        // Playing after a pause starts again from the sentence that was marked, not from the
        // first.
        activity.findViewById(R.id.bottom_center_view).performClick(); // go on from the same sentence
        assertEquals("An old man is feeding the birds.", highlighted(paragraph));
        ServiceHost.await(() -> "Children run across the grass.".equals(highlighted(paragraph)));
        ServiceHost.await(() -> "播放".equals(button.getText().toString()));
        // Once the last sentence is done, the button shows its play text again and no span is
        // left.
        assertNull(highlighted(paragraph));

        // A second opening reads the saved article and audio without asking the server.
        LinearLayout again = open("read/A1.xml").get().findViewById(R.id.read_main_layout);
        // The image and the paragraph are there straight away, with no polling, because they come
        // from the saved files.
        assertEquals(2, again.getChildCount());
        // No service start is queued, so the second opening did not ask for anything.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aSavedArticleWithoutSentencesIsShownAndLeft() throws Exception {
        File dir = new File(FileUtils.getSingleDir());
        dir.mkdirs();
        // A hand-written saved article whose only paragraph has an image and no text, saved with a
        // WAV the size of a bare header.
        Files.writeString(new File(dir, "A5.xml").toPath(), "<article><body><metas><title>Pictures</title>"
                + "<description>Only a picture</description></metas><textstream><p img=\"A5.png\"></p></textstream></body></article>");
        Files.write(new File(dir, "A5.wav").toPath(), new byte[44]);
        ActivityController<ReadActivity> controller = open("read/A5.xml");
        // The page still gets two children although no sentence can be marked.
        assertEquals(2, ((LinearLayout) controller.get().findViewById(R.id.read_main_layout)).getChildCount());
        // The remaining lifecycle runs to check that leaving works with nothing to play.
        controller.pause().stop().destroy();
    }

    @Test
    public void anArticleTheServerLacksClosesTheScreen() {
        ActivityController<ReadActivity> controller = open("read/A9.xml");
        // A9 is not on the test server, and the screen must finish itself once the request fails.
        ServiceHost.await(() -> controller.get().isFinishing());
        controller.pause().stop().destroy();
    }
}
